package com.calrevex.app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.file_system.ExternalStorageManager;
import com.calrevex.app.utils.models.Contact;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles API calls to the Joomla-based map service web
 */
public class NetworkApi {

    /**
     * LOGGED_OFF is also the fallback for every failed or unparseable status check.
     */
    public static final int LOGGED_OFF = -1;
    /**
     * checkUser compares the response with these values in their string form, "1" and "0".
     */
    public static final int LOGIN_APPROVED = 1;
    public static final int LOGIN_UNAPPROVED = 0;

    /**
     * Every API URL is server + "/index.php?" + task. The server argument is therefore expected to carry no
     * trailing slash and no query string of its own.
     */
    private static final String API_LEFTOVERS = "/index.php?";

    private static final String TASK_LOGIN_USER = "option=com_map&task=user.login";
    private static final String TASK_GET_USER_LOGIN_STATUS = "option=com_map&task=user.loginStatus";
    private static final String TASK_SET_USER_LOCATION = "option=com_map&task=user.setLocation";
    private static final String TASK_SET_USER_ONLINE = "option=com_map&task=user.setOnline";
    private static final String TASK_VIEW_USERS = "option=com_map&tmpl=empty&view=users";
    private static final String TASK_VIEW_USERS_FOR_GROUP = "option=com_map&task=group.getUsers";
    private static final String TASK_VIEW_GROUPS = "option=com_map&tmpl=empty&view=groups";
    private static final String TASK_ADD_USER = "option=com_map&task=user.addUser";
    private static final String TASK_UPLOAD_USER_FILE = "option=com_map&task=user.uploadFile";
    private static final String TASK_UPLOAD_USER_FILE_MULTIPLE = "option=com_map&task=user.uploadFileMultiple";
    private static final String TASK_DELETE_USER_FILE = "option=com_map&task=user.deleteFile";
    private static final String TASK_GET_USER_FILES = "option=com_map&task=user.getFiles";
    private static final String TASK_MESSAGE = "option=com_map&task=user.message";
    private static final String TASK_CHECK_USER = "option=com_map&task=user.checkUser";
    private static final String TASK_CONFERENCE = "option=com_map&task=map.conference";
    private static final String TASK_START_PTT = "option=com_map&task=group.start_ptt";
    private static final String TASK_START_PTV = "option=com_map&task=group.start_ptv";
    private static final String TASK_JOIN_PTT = "option=com_map&task=group.join_ptt";
    private static final String TASK_JOIN_PTV = "option=com_map&task=group.join_ptv";
    private static final String TASK_STOP_PTT = "option=com_map&task=group.stop_ptt";
    private static final String TASK_STOP_PTV = "option=com_map&task=group.stop_ptv";
    private static final String TASK_KEEPALIVE = "option=com_map&task=group.keepalive";

    /**
     * Only Wi-Fi, WiMAX and mobile networks count as a connection. Any other transport makes every
     * API call below a no-op.
     */
    private static boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) CalrevexApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wiMaxNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean hasConnection = (wifiNetwork != null && wifiNetwork.isConnected())||(wiMaxNetwork != null && wiMaxNetwork.isConnected())||(mobileNetwork != null && mobileNetwork.isConnected());
        if (!hasConnection) {
            Log.i(NetworkApi.class.getName(),"Network settings unsupported");
        }
        return hasConnection;
    }

    /**
     * Overwrites Calrevex/token.txt under the app's files directory, using the platform default
     * charset. Failures are only logged.
     */
    private static void trySaveToken(String token){
        try {
            File tokenFile;
            File root = new File(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/");
            root.mkdirs();
            tokenFile = new File(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/", "token.txt");
            OutputStream tokenSaver = new BufferedOutputStream(new FileOutputStream(tokenFile));
            tokenSaver.write(token.getBytes());
            tokenSaver.flush();
            tokenSaver.close();
        } catch (Exception e) {
            Log.e(NetworkApi.class.getName(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Saves the user's cookie to a file, if possible
     * @param defaultHttpClient
     * @throws IndexOutOfBoundsException
     */
    private static void trySaveCookie(DefaultHttpClient defaultHttpClient) throws IndexOutOfBoundsException{
        try {
            CookieHelper cookiehelper = new CookieHelper(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/", "cookies.txt");
            // Only the first cookie in the store is persisted. An empty store throws
            // IndexOutOfBoundsException here, and that is caught and logged rather than
            // propagated.
            Cookie cookie = defaultHttpClient.getCookieStore().getCookies().get(0);
            cookiehelper.writeCookieTofile(cookie);
        } catch (Exception e) {
            Log.e(NetworkApi.class.getName(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds no cookie. Every exception is
     * swallowed and logged.
     */
    private static Cookie tryLoadCookie(){
        Cookie cookie = null;
        try {
            CookieHelper cookiehelper = new CookieHelper(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/", "cookies.txt");
            BasicCookieStore cookieStore = new BasicCookieStore();
            cookiehelper.retrieveCookie(cookieStore);
            cookie = cookieStore.getCookies().get(0);
        } catch (Exception e) {
            Log.e(NetworkApi.class.getName(), e.getLocalizedMessage(), e);
        }
        return cookie;
    }

    /**
     * True only if a cookie can be loaded from the file right now. This reads the file on every
     * call.
     */
    private static boolean hasCookie(){
        boolean hasCookie = true;
        Cookie returnCookie = tryLoadCookie();
        if(returnCookie==null){
            hasCookie=false;
        }
        return hasCookie;
    }

    /**
     * Returns false if there was no cookie file to delete.
     */
    private static boolean tryClearCookies(){
        boolean ret = false;
        try{
            File cookieFile = new File(CalrevexApplication.getAppContext().getFilesDir() + "/Calrevex/", "cookies.txt");
            ret = cookieFile.delete();
        } catch(Exception e){
            Log.e(NetworkApi.class.getName(), e.getLocalizedMessage(), e);
        }
        return ret;
    }

    /**
     * Performs a POST request through Volley and blocks until it completes
     * @param _class expected return type
     * @param url URL to fetch
     * @param params request parameters
     * @param <T> return type
     * @return a parsed object of type <T>
     */
    private static <T> T doFetchRequest(final Class<T> _class, final String url, final HashMap<String, String> params) throws ExecutionException, InterruptedException {
        // Blocks the calling thread in future.get() until a listener sets a result, so call this
        // off the UI thread.
        final VolleyFuture<T> future = new VolleyFuture<T>();

            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(NetworkApi.class.getName(), "Network request " + url + " returned: " + response);
                            // Only String, ByteArrayInputStream and Boolean are mapped to a
                            // result; any other type leaves the future without a result. Types are
                            // compared by canonical name, not by identity.
                            if (_class.getCanonicalName().equals(String.class.getCanonicalName())) {
                                future.setResult((T) response);
                            } else if (_class.getCanonicalName().equals(ByteArrayInputStream.class.getCanonicalName())) {
                                future.setResult((T)new ByteArrayInputStream(response.getBytes()));
                            } else if (_class.getCanonicalName().equals(Boolean.class.getCanonicalName())) {
                                future.setResult((T) Boolean.TRUE);
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(NetworkApi.class.getName(), "Network request failed: ", error);
                            // On failure the caller gets an empty String, an empty stream or
                            // Boolean true instead of an exception. Callers must treat "" or an
                            // empty stream as the failure signal.
                            if (_class.getCanonicalName().equals(String.class.getCanonicalName())) {
                                future.setResult((T) "");
                            } else if (_class.getCanonicalName().equals(ByteArrayInputStream.class.getCanonicalName())) {
                                future.setResult((T)new ByteArrayInputStream("".getBytes()));
                            } else if (_class.getCanonicalName().equals(Boolean.class.getCanonicalName())) {
                                future.setResult((T) Boolean.TRUE);
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Runs on the request queue's thread, not the caller's. It polls the cookie
                    // file every 500 ms with no upper bound, so a request queued while no cookie
                    // is saved stays here until a later login writes one; sign-up alone, which
                    // comes before any login, goes without. Only the cookie's name and value are
                    // sent.
                    HashMap<String, String> headers = new HashMap<>();
                    Cookie loadedCookie = tryLoadCookie();
                    if (loadedCookie == null && url.endsWith(TASK_ADD_USER)) return headers;
                    // If we don't have a cookie yet, wait for one
                    while(loadedCookie == null){
                        SystemClock.sleep(500);
                        loadedCookie = tryLoadCookie();
                    }
                    // The header carries a single cookie, in the form name=value.
                    headers.put("Cookie", loadedCookie.getName() + "=" + loadedCookie.getValue());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }
            };

            // The request must be queued before the blocking wait below; otherwise nothing would
            // ever complete the future.
            VolleySingleton.getInstance(CalrevexApplication.getAppContext()).addToRequestQueue(stringRequest);

            // This synchronously waits for the asynchronous request to finish
            return future.get();
    }

    /**
     * Fetches the list of users
     * @param server address of web server
     * @return ByteArrayInputStream of JSON to be further processed
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static ByteArrayInputStream viewUsers(String server) throws IOException, ExecutionException, InterruptedException {
        ByteArrayInputStream ret = null;
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_VIEW_USERS;
            HashMap<String, String> params = new HashMap<>();
            ret = doFetchRequest(ByteArrayInputStream.class, url, params);
        }
        return ret;
    }

    /**
     * Asks the server for the login status of the user
     * @param server address of web server
     * @return the positive status returned by the server, or LOGGED_OFF
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static int getUserLoginStatus(String server) throws IOException, ExecutionException, InterruptedException {
        int returnStatus = LOGGED_OFF;
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_GET_USER_LOGIN_STATUS;
            HashMap<String, String> params = new HashMap<>();
            String responseString = doFetchRequest(String.class, url, params);
            // An empty error result or any non-numeric body counts as LOGGED_OFF. Zero and negative
            // values collapse to LOGGED_OFF, and positive values are returned unchanged.
            int response;
            try {
                response = Integer.parseInt(responseString);
            } catch (NumberFormatException e) {
                response = LOGGED_OFF;
            }
            if(response > 0)
                returnStatus = response;
            else
                returnStatus = LOGGED_OFF;
        }
        return returnStatus;
    }

    /**
     * Tries to login the user
     * @param server address of web server
     * @param user input username
     * @param password input password
     * @throws IOException
     */
    public static void loginUser(String server, String user, String password) throws IOException {
        // So we avoid doing a network request if we don't have a network
        if(hasConnection()) {
            // Clears the old session cookie first, so hasCookie() stays false until this login
            // saves a new one.
            tryClearCookies();

            // Do a regular fetch request because we have to save whatever cookie Joomla gave us to authenticate the futures
            String query = server + API_LEFTOVERS + TASK_LOGIN_USER;
            HttpPost httppost = new HttpPost(query);
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("user", user));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request
            Log.net(NetworkApi.class.getName(), "executing request " + httppost.getRequestLine() + " with no cookie");

            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();

            HttpResponse response;
            response = defaultHttpClient.execute(httppost);
            if (response != null) {
                response.getEntity();
            }

            if (response != null) {
                Log.net(NetworkApi.class.getName(), response.getStatusLine().toString());
            }

            // BasicResponseHandler throws HttpResponseException for status codes of 300 and above,
            // so a rejected HTTP status never reaches the save step.
            String responseString = new BasicResponseHandler().handleResponse(response);
            // The response is the session token, so it is not written to the log
            Log.net(NetworkApi.class.getName(), "USER LOGIN RESPONSE: " + ("login failed".equals(responseString) ? "login failed" : "token received"));

            // Any body other than the exact text "login failed" is taken as the token. The token
            // and the first cookie are both saved.
            if (!responseString.equals("login failed")) {
                trySaveToken(responseString);
                trySaveCookie(defaultHttpClient);
                // The loaded cookie is discarded.
                tryLoadCookie();
            }
        }
    }

    public static ByteArrayInputStream addUser(String server, String username, String password, String name, String email) throws IOException, ExecutionException, InterruptedException {
        ByteArrayInputStream ret = null;
        // So we avoid doing a network request if we don't have a network
        if(hasConnection()) {
            // Clears the saved cookie before the request, which then goes without one.
            tryClearCookies();

            String url = server + API_LEFTOVERS + TASK_ADD_USER;
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("password", password);
            params.put("name", name);
            params.put("email", email);
            ret = doFetchRequest(ByteArrayInputStream.class, url, params);
        }
        return ret;
    }

    /**
     * calleeUnsanitized must be non-null. Its recipient part is derived below before the URL is
     * built.
     */
    public static String uploadUserFile(String server, MultipartEntity file_to_upload, String calleeUnsanitized) throws IOException {
        String returnString = "Upload failed";
        if(hasCookie() && hasConnection()) {
            String recipient = "";
            // Strips an optional "sip:" prefix and everything from the first "@". For example,
            // "sip:1001@host" gives "1001", "1001@host" gives "1001", and "sip:1001" gives "1001".
            if(calleeUnsanitized.contains("sip:")){
                if(calleeUnsanitized.contains("@")){
                    recipient = calleeUnsanitized.substring(4, calleeUnsanitized.indexOf("@"));
                } else {
                    recipient = calleeUnsanitized.substring(4);
                }
            } else {
                if(calleeUnsanitized.contains("@")) {
                    recipient = calleeUnsanitized.substring(0, calleeUnsanitized.indexOf("@"));
                } else {
                    recipient = calleeUnsanitized.substring(0);
                }
            }
            // The recipient is appended to the query string without URL encoding.
            String url_extra_param = "&recipient=" + recipient;
            String query = server + API_LEFTOVERS + TASK_UPLOAD_USER_FILE + url_extra_param;
            HttpPost httppost = new HttpPost(query);
            Cookie cookie = tryLoadCookie();
            // hasCookie() was checked just above, but the cookie is read from the file again here.
            httppost.setHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
            httppost.setEntity(file_to_upload);
            Log.net(NetworkApi.class.getName(), "executing request " + httppost.getRequestLine() + " with cookie " + cookie.getName());

            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            HttpResponse response = defaultHttpClient.execute(httppost);
            if (response != null) {
                response.getEntity();
            }

            Log.net(NetworkApi.class.getName(), response.getStatusLine().toString());

            String responseString = "";

            if (response != null) {
                responseString = new BasicResponseHandler().handleResponse(response);
            }

            Log.net(NetworkApi.class.getName(), "FILE UPLOAD RESPONSE: " + responseString);

            // An empty response body and the offline case both return "Upload failed". Otherwise
            // the server's text is returned as is.
            if ("".equals(responseString)) {
                returnString = "Upload failed";
            } else {
                returnString = responseString;
            }
        }
        return returnString;
    }

    public static void deleteUserFile(String server, String filePath) throws IOException, ExecutionException, InterruptedException {
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_DELETE_USER_FILE;
            HashMap<String, String> params = new HashMap<>();
            params.put("file", String.valueOf(filePath));
            // The Boolean result is always true, whether the request succeeds or fails, so the
            // outcome is not observable here.
            doFetchRequest(Boolean.class, url, params);
        }
    }

    /**
     * Fetches the list of files
     * @param server address of web server
     * @return ByteArrayInputStream of JSON to be further processed
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static ByteArrayInputStream getUserFiles(String server) throws IOException, ExecutionException, InterruptedException {
        ByteArrayInputStream ret = null;
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_GET_USER_FILES;
            HashMap<String, String> params = new HashMap<>();
            ret = doFetchRequest(ByteArrayInputStream.class, url, params);
        }
        return ret;
    }

    public static void loadFile(String server, String name, String path) throws IOException {
        // Both checks always run because & does not short-circuit.
        if(hasConnection() & hasCookie()) {
            // Download and save file at relative path
            String query = server + path;
            HttpPost httppost = new HttpPost(query);
            Cookie cookie = tryLoadCookie();
            httppost.setHeader("Cookie",cookie.getName() + "=" + cookie.getValue());
            // Execute HTTP Post Request
            Log.net(NetworkApi.class.getName(), "executing request " + httppost.getRequestLine() + " with cookie " + cookie.getName());

            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            HttpResponse response = defaultHttpClient.execute(httppost);
            HttpEntity resEntity = null;
            if (response != null) {
                resEntity = response.getEntity();
            }

            // With no response entity nothing is written and no file is created.
            if(resEntity != null){
                Log.net(NetworkApi.class.getName(), response.getStatusLine().toString());

                InputStream istream = resEntity.getContent();

                BufferedInputStream input = new BufferedInputStream(istream);

                File destinationFolder = ExternalStorageManager.getOutputMediaDirectory(ExternalStorageManager.MEDIA_DOCUMENT);
                destinationFolder.mkdirs();
                // name comes from the caller and is confined to the destination folder by
                // resolveInsideFolder.
                FileOutputStream downloadedFile = new FileOutputStream(resolveInsideFolder(destinationFolder, name));
                // Copies the body in chunks of at most 4048 bytes. read() returns -1 at end of
                // stream.
                byte data[] = new byte[4048];
                int count;
                while ((count = input.read(data)) != -1) {
                    downloadedFile.write(data, 0, count);
                }
                downloadedFile.flush();
                downloadedFile.close();
            }
        }
    }

    /**
     * Resolves name under folder and rejects any name whose canonical path leaves it. For example,
     * with folder /data/out, "../x" resolves to /data/x and throws IOException.
     */
    private static File resolveInsideFolder(File folder, String name) throws IOException {
        File target = new File(folder, name);
        String folderPath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is appended before comparing so that a sibling such as /data/outside is
        // not accepted as being inside /data/out.
        if (!targetPath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    public static void message(String server, String recipient, String messageId, String message) throws IOException, ExecutionException, InterruptedException {
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_MESSAGE;
            HashMap<String, String> params = new HashMap<>();
            params.put("recipient", recipient);
            params.put("messageId", messageId);
            params.put("message", message);
            doFetchRequest(Boolean.class, url, params);
        }
    }

    public static void setUserLocation(String server, double lat, double lon) throws IOException, ExecutionException, InterruptedException {
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_SET_USER_LOCATION;
            HashMap<String, String> params = new HashMap<>();
            params.put("lat", String.valueOf(lat));
            params.put("lon", String.valueOf(lon));
            // Coordinates are sent in Java's default double formatting, for example 12.5 is sent
            // as "12.5".
            doFetchRequest(Boolean.class, url, params);
        }
    }

    public static void setUserOnline(String server, String loc_ip) throws IOException, ExecutionException, InterruptedException {
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_SET_USER_ONLINE;
            HashMap<String, String> params = new HashMap<>();
            params.put("loc_ip", String.valueOf(loc_ip));
            doFetchRequest(Boolean.class, url, params);
        }
    }

    public static int checkUser(String server) throws IOException, ExecutionException, InterruptedException {
        int ret = LOGGED_OFF;
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_CHECK_USER;
            HashMap<String, String> params = new HashMap<>();
            String responseString = doFetchRequest(String.class, url, params);

            // Exact string match against "1" and "0". Anything else, including the empty error
            // result, maps to LOGGED_OFF.
            if (responseString.equals(String.valueOf(LOGIN_APPROVED))) {
                ret = LOGIN_APPROVED;
            } else if (responseString.equals(String.valueOf(LOGIN_UNAPPROVED))) {
                ret = LOGIN_UNAPPROVED;
            } else {
                ret = LOGGED_OFF;
            }
        }

        return ret;
    }

    /**
     * Fetches the list of groups
     * @param server address of web server
     * @return ByteArrayInputStream of JSON to be further processed
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static ByteArrayInputStream viewGroups(String server) throws IOException, ExecutionException, InterruptedException {
        ByteArrayInputStream ret = null;
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_VIEW_GROUPS;
            HashMap<String, String> params = new HashMap<>();
            ret = doFetchRequest(ByteArrayInputStream.class, url, params);
        }
        return ret;
    }

    /**
     * Fetches the list of users in a certain group
     * @param server address of web server
     * @param id of group
     * @return ByteArrayInputStream of JSON to be processed
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static ByteArrayInputStream viewUsersForGroup(String server, int id) throws IOException, ExecutionException, InterruptedException {
        ByteArrayInputStream ret = null;
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_VIEW_USERS_FOR_GROUP;
            HashMap<String, String> params = new HashMap<>();
            // The group id is sent as a POST form parameter, not in the URL.
            params.put("id", String.valueOf(id));
            ret = doFetchRequest(ByteArrayInputStream.class, url, params);
        }
        return ret;
    }

    /**
     * Tell the server of a new Conference
     * @param server address of web server
     * @param userID id of the current user
     * @param addressedContacts contacts invited to the conference
     * @return the response of the server when creating this conference, or an empty string
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static String conference(String server, int userID, ArrayList<Contact> addressedContacts) throws IOException, ExecutionException, InterruptedException {
        String ret = "";
        // So we avoid doing a network request if we don't have a network
        if(hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_CONFERENCE;
            // Contacts are passed as repeated users[] query parameters. For example, ids 3 and 7
            // append "&users[]=3&users[]=7". An empty list adds nothing.
            for(Contact contact : addressedContacts){
                url+="&users[]=" + String.valueOf(contact.getId());
            }
            HashMap<String, String> params = new HashMap<>();
            ret = doFetchRequest(String.class, url, params);
        }
        return ret;
    }

    /**
     * Activate the channel for this specific ptt session
     * @param server address of web server
     * @param channel channel number identifying the conference
     * @param key unique currentID of the talk session initiated by the server
     * @return true if the server answered OK, false otherwise
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static boolean startPTT(String server, int channel, String key) throws IOException, ExecutionException, InterruptedException {
        boolean ret = false;
        // Uses the non-short-circuit &, so both checks always run and the cookie file is read even
        // when offline.
        if (hasConnection() & hasCookie()) {
            String url = server + API_LEFTOVERS + TASK_START_PTT;
            HashMap<String, String> params = new HashMap<>();
            params.put("channel", String.valueOf(channel));
            params.put("key", key);
            // Surrounding quotes are stripped so a JSON string body "OK" still matches. The empty
            // error result never matches, so failure returns false.
            String response = doFetchRequest(String.class, url, params).replace("\"", "");
            Log.net(NetworkApi.class.getName(), "START PTT RESPONSE: " + response);
            if (response.equals("OK")) {
                // Transmitter started
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Activate the channel for this specific video session
     * @param server address of web server
     * @param channel channel number identifying the conference
     * @param key unique currentID of the talk session initiated by the server
     * @return true if the server answered OK, false otherwise
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static boolean startPTV(String server, int channel, String key, String csd0, String csd1) throws IOException, ExecutionException, InterruptedException{
        // The csd0 and csd1 values are forwarded as form fields alongside the channel and key.
        boolean ret = false;
        if (hasConnection() & hasCookie()) {
            String url = server + API_LEFTOVERS + TASK_START_PTV;
            HashMap<String, String> params = new HashMap<>();
            params.put("channel", String.valueOf(channel));
            params.put("key", key);
            params.put("csd0", csd0);
            params.put("csd1", csd1);
            String response = doFetchRequest(String.class, url, params).replace("\"", "");
            Log.net(NetworkApi.class.getName(), "START PTV RESPONSE: " + response);
            if (response.equals("OK")) {
                // Transmitter started
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Activate the channel for this specific audio session
     * @param server address of web server
     * @param channel channel number identifying the conference
     * @return the response of the server when joining this audio session, or an empty string
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static String joinPTT(String server, int channel) throws IOException, ExecutionException, InterruptedException{
        String ret = "";
        if (hasConnection() & hasCookie()) {
            String url = server + API_LEFTOVERS + TASK_JOIN_PTT;
            HashMap<String, String> params = new HashMap<>();
            params.put("channel", String.valueOf(channel));
            // Returns the unquoted server text, or "" when offline, when there is no cookie, or
            // when the request fails.
            ret = doFetchRequest(String.class, url, params).replace("\"", "");
            Log.net(NetworkApi.class.getName(), "JOIN PTT RESPONSE: " + ret);
        }
        return ret;
    }
    /**
     * Activate the channel for this specific video session
     * @param server address of web server
     * @param channel channel number identifying the conference
     * @return the response of the server when joining this video session, or null
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static ByteArrayInputStream joinPTV(String server, int channel) throws IOException, ExecutionException, InterruptedException{
        ByteArrayInputStream ret = null;
        if (hasConnection() & hasCookie()) {
            String url = server + API_LEFTOVERS + TASK_JOIN_PTV;
            HashMap<String, String> params = new HashMap<>();
            params.put("channel", String.valueOf(channel));
            // Returns the raw body as a stream, or null when offline or when there is no cookie.
            ret = doFetchRequest(ByteArrayInputStream.class, url, params);
        }
        return ret;
    }

    /**
     * De-activate the channel for this specific ptt session
     * @param server address of web server
     * @param channel channel number identifying the conference
     * @param key unique currentID of the talk session initiated by the server
     * @return true if the request was successful, false otherwise
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static boolean stopPTT(String server, int channel, String key) throws IOException, ExecutionException, InterruptedException {
        boolean ret = false;
        if (hasConnection() & hasCookie()) {
            String url = server + API_LEFTOVERS + TASK_STOP_PTT;
            HashMap<String, String> params = new HashMap<>();
            params.put("channel", String.valueOf(channel));
            params.put("key", key);
            String response = doFetchRequest(String.class, url, params).replace("\"", "");
            Log.net(NetworkApi.class.getName(), "STOP PTT RESPONSE: " + response);
            if (response.equals("OK")) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * De-activate the channel for this specific video session
     * @param server address of web server
     * @param channel channel number identifying the conference
     * @param key unique currentID of the video session initiated by the server
     * @return true if the request was successful, false otherwise
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static boolean stopPTV(String server, int channel, String key) throws IOException, ExecutionException, InterruptedException {
        boolean ret = false;
        if (hasConnection() & hasCookie()) {
            String url = server + API_LEFTOVERS + TASK_STOP_PTV;
            HashMap<String, String> params = new HashMap<>();
            params.put("channel", String.valueOf(channel));
            params.put("key", key);
            String response = doFetchRequest(String.class, url, params).replace("\"", "");
            Log.net(NetworkApi.class.getName(), "STOP PTV RESPONSE: " + response);
            if (response.equals("OK")) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Re-send the keep alive probe to the server
     * @param server address of web server
     * @param channel channel number identifying the conference
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static void keepAlivePTT(String server, int channel) throws IOException, ExecutionException, InterruptedException {
        if(hasCookie() && hasConnection()) {
            String url = server + API_LEFTOVERS + TASK_KEEPALIVE;
            HashMap<String, String> params = new HashMap<>();
            params.put("channel", String.valueOf(channel));
            // Fire-and-forget: the result is discarded, but the call still blocks until Volley
            // answers.
            doFetchRequest(Boolean.class, url, params);
        }
    }

    public static String uploadUserFileMultiple(String server, MultipartEntity file_to_upload, Collection<String> recepients) throws IOException {
        // Returns "Upload failed" unless a non-empty body comes back. A non-2xx status throws
        // instead.
        String ret = "Upload failed";
        // So we avoid doing a network request if we don't have a network
        if(hasCookie() && hasConnection()) {
            String query = server + API_LEFTOVERS + TASK_UPLOAD_USER_FILE_MULTIPLE;
            HttpPost httppost = new HttpPost(query);
            Cookie cookie = tryLoadCookie();
            httppost.setHeader("Cookie", cookie.getName() + "=" + cookie.getValue());

            // We need to merge received contact names as a comma sepparated String
            String recepientsNames = "";
            String recepientName;
            for (String recepient : recepients) {
                if(recepient.contains("sip:")){
                    if(recepient.contains("@")){
                        // The "<sip:" form needs offset 5 to skip the leading angle bracket as
                        // well.
                        if(recepient.contains("<sip:")) {
                            recepientName = recepient.substring(5, recepient.indexOf("@"));
                        } else {
                            recepientName = recepient.substring(4, recepient.indexOf("@"));
                        }
                    } else {
                        recepientName = recepient.substring(4);
                    }
                } else {
                    if(recepient.contains("@")) {
                        recepientName = recepient.substring(0, recepient.indexOf("@"));
                    } else {
                        recepientName = recepient;
                    }
                }
                recepientsNames+=recepientName + ",";
            }
            // Remove the last comma
            recepientsNames = recepientsNames.substring(0, recepientsNames.length() - 1);

            // The recipients travel as a multipart field, unlike uploadUserFile, which puts its
            // recipient in the URL. This call also mutates the caller's entity.
            file_to_upload.addPart("recipients", new StringBody(recepientsNames));
            httppost.setEntity(file_to_upload);

            Log.net(NetworkApi.class.getName(), "executing request " + httppost.getRequestLine() + " with cookie " + cookie.getName());

            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            HttpResponse response = defaultHttpClient.execute(httppost);
            if (response != null) {
                response.getEntity();
            }

            if (response != null) {
                Log.net(NetworkApi.class.getName(), response.getStatusLine().toString());
            }

            String responseString = new BasicResponseHandler().handleResponse(response);
            Log.net(NetworkApi.class.getName(), "MULTIPLE FILE UPLOAD RESPONSE: " + responseString);

            if (responseString.equals("")) {
                ret = "Upload failed";
            } else {
                ret = responseString;
            }
        }
        return ret;
    }

    /**
     * Grab the file preview as a bitmap from the server to display next to the file in case of a list
     * @param server address of web server
     * @param filePreview filePreview from JSON
     * @throws IOException
     */
    public static Bitmap loadPreview(String server, String filePreview) throws IOException {
        Bitmap bitmap = null;
        if(hasCookie() && hasConnection()) {
            String query = server + filePreview;
            HttpPost httppost = new HttpPost(query);
            Cookie cookie = tryLoadCookie();
            httppost.setHeader("Cookie",cookie.getName() + "=" + cookie.getValue());
            // Execute HTTP Post Request
            Log.net(NetworkApi.class.getName(), "executing request " + httppost.getRequestLine() + " with cookie " + cookie.getName());

            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            HttpResponse response = defaultHttpClient.execute(httppost);
            HttpEntity resEntity = null;
            // The status line is logged only when an entity is present.
            if (response != null) {
                resEntity = response.getEntity();
            }

            if(resEntity != null){
                Log.net(NetworkApi.class.getName(), response.getStatusLine().toString());

                InputStream istream = resEntity.getContent();

                // Returns null when offline, when there is no cookie, when the body is absent, or
                // when BitmapFactory cannot decode the bytes.
                bitmap = BitmapFactory.decodeStream(istream);
            }
        }
        return bitmap;
    }

    /**
     * Upload a file from the web gallery picker
     * @param addressLeftovers
     * @param file_to_upload
     */
    public static void pickedImageUpload(String server, String addressLeftovers, MultipartEntity file_to_upload) throws IOException {
        if(hasCookie() && hasConnection()) {
            String query = server + addressLeftovers;
            HttpPost httppost = new HttpPost(query);
            Cookie cookie = tryLoadCookie();
            httppost.setHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
            httppost.setEntity(file_to_upload);

            // Execute HTTP Post Request
            Log.net(NetworkApi.class.getName(), "executing request " + httppost.getRequestLine() + " with cookie " + cookie.getName());

            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            // The response is neither read nor checked, so the caller gets no signal of success or
            // failure.
            defaultHttpClient.execute(httppost);
        }
    }
}

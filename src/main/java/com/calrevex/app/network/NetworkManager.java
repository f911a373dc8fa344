/*
 * Wraps the server's HTTP API for the app: each public method forwards its arguments, together
 * with the base address held in serverName, to the matching static NetworkApi call, logs any
 * exception and returns a fallback value (null, -1, false or an empty string) in its place. Some
 * calls run on the caller's thread; loadPreview, loginUser, uploadUserFile, loadFile,
 * uploadUserFileMultiple and pickedImageUpload are handed to a single-thread executor, and the
 * caller waits for them. Building an instance reads a stored password and logs in right away, so
 * construction itself blocks on the network. getInstance builds one shared instance from the first
 * SIP profile's domain.
 */
package com.calrevex.app.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.models.Contact;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Callers get no exceptions from the API methods, so a failure can only be told apart by the
 * fallback value each method returns.
 */
public class NetworkManager {
    /**
     * Only getInstance assigns this; an object made with the public constructor is not stored
     * here.
     */
    private static NetworkManager instance;

    private static final String SERVER_PREFIX = "http://";

    private String serverName; //URL
    /**
     * With a single worker thread, submitted requests run one at a time in the order they were
     * submitted, so a login finishes before any later queued upload or download starts.
     */
    private ExecutorService api_executor;
    private Context context;

    public NetworkManager(Context context, String server) throws UnsupportedEncodingException {
        this.context = context;
        this.serverName = SERVER_PREFIX + URLEncoder.encode(server, "UTF-8");
        // The executor must exist before tryLogin, because tryLogin goes through loginUser, which
        // submits its work to this executor.
        api_executor = Executors.newSingleThreadExecutor();
        tryLogin();
    }

    /**
     * Builds the instance lazily from the domain of the first stored SIP profile. If encoding
     * fails, the error is logged and null is returned, and the next call tries again.
     */
    public static NetworkManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            try {
                // get(0) throws an unchecked exception when no profile exists, and that exception
                // is not caught here.
                String server = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).get(0).getSipDomain();
                instance = new NetworkManager(CalrevexApplication.getAppContext(), server);
            } catch (UnsupportedEncodingException e) {
                Log.e(NetworkManager.class.getName(), "network manager instantiation failed", e);
            }
            return instance;
        }
    }

    /**
     * The download runs on the executor thread while this thread blocks in future.get().
     */
    public Bitmap loadPreview(final String filePreview) {
        Future<Bitmap> future = api_executor.submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return NetworkApi.loadPreview(serverName, filePreview);
            }
        });
        Bitmap toReturn = null;
        try {
            // An exception thrown inside call() arrives here wrapped by the Future, so it is
            // logged and the method returns null.
            toReturn = future.get();
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in loadPreview()", e);
        }
        return toReturn;
    }

    /**
     * Unlike loadPreview, this runs NetworkApi directly on the caller's thread, so the caller must
     * not be a thread that forbids network access.
     */
    public ByteArrayInputStream viewUsers() {
        ByteArrayInputStream toReturn = null;
        try {
            toReturn = NetworkApi.viewUsers(serverName);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in viewUsers()", e);
        }
        return toReturn;
    }

    public ByteArrayInputStream viewGroups() {
        ByteArrayInputStream toReturn = null;
        try {
            toReturn = NetworkApi.viewGroups(serverName);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in viewGroups()", e);
        }
        return toReturn;
    }

    public ByteArrayInputStream viewUsersForGroup(int groupId) {
        ByteArrayInputStream toReturn = null;
        try {
            toReturn = NetworkApi.viewUsersForGroup(serverName, groupId);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in viewUsersForGroups()", e);
        }
        return toReturn;
    }

    public void setUserLocation(double latitude, double longitude) {
        try {
            NetworkApi.setUserLocation(serverName, latitude, longitude);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in setUserLocation()", e);
        }
    }

    public void setUserOnline(String location_ip) {
        try {
            NetworkApi.setUserOnline(serverName, location_ip);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in setUserOnline()", e);
        }
    }

    public int getUserLoginStatus() {
        // -1 is returned whenever the request throws, so callers can tell a failed request apart
        // from a real status.
        int toReturn = -1; /* Not a valid value */
        try {
            toReturn = NetworkApi.getUserLoginStatus(serverName);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in getUserLoginStatus()", e);
        }
        return toReturn;
    }

    /**
     * Blocks until the login task has finished. Errors from NetworkApi are caught inside the task,
     * so future.get() only fails on interruption or cancellation.
     */
    public void loginUser(final String user, final String password) {
        Future future = api_executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.loginUser(serverName, user, password);
                } catch (Exception e) {
                    Log.net(this.getClass().getName(), "Exception caught in loginUser()", e);
                }
            }
        });
        try {
            future.get();
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in loginUser()", e);
        }
    }

    public ByteArrayInputStream addUser(String user, String password, String name, String email) {
        ByteArrayInputStream toReturn = null;
        try {
            toReturn = NetworkApi.addUser(serverName, user, password, name, email);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in addUser()", e);
        }
        return toReturn;
    }

    /**
     * Returns the server's reply string, or null if the upload threw or the wait was interrupted.
     */
    public String uploadUserFile(final MultipartEntity file_to_upload, final String calleeUnsanitized) {
        Future<String> future = api_executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return NetworkApi.uploadUserFile(serverName, file_to_upload, calleeUnsanitized);
            }
        });
        String toReturn = null;
        try {
            toReturn = future.get();
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in uploadUserFile()", e);
        }
        return toReturn;
    }

    public void deleteUserFile(String filepath) {
        try {
            NetworkApi.deleteUserFile(serverName, filepath);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in deleteUserFile()", e);
        }
    }

    public ByteArrayInputStream getUserFiles() {
        ByteArrayInputStream toReturn = null;
        try {
            toReturn = NetworkApi.getUserFiles(serverName);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in getUserFiles()", e);
        }
        return toReturn;
    }

    public void loadFile(final String name, final String path) {
        Future future = api_executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.loadFile(serverName, name, path);
                } catch (Exception e) {
                    Log.net(this.getClass().getName(), "Exception caught in loadFile()", e);
                }
            }
        });
        try {
            future.get();
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in loadFile()", e);
        }
    }

    public void message(String type, String id, String content) {
        try {
            NetworkApi.message(serverName, type, id, content);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in message()", e);
        }
    }

    public int checkUser() {
        int userStatus = -1; /* Not a valid value */
        try {
            userStatus = NetworkApi.checkUser(serverName);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in checkUser()", e);
        }
        return userStatus;
    }

    public String uploadUserFileMultiple(final MultipartEntity file_to_upload, final Collection<String> recepients) {
        Future<String> future = api_executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return NetworkApi.uploadUserFileMultiple(serverName, file_to_upload, recepients);
            }
        });
        String toReturn = null;
        try {
            toReturn = future.get();
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in uploadUserFileMultiple()", e);
        }
        return toReturn;
    }

    public Boolean startPTT(int channel, String key) {
        // Stays false when the request throws, so false means either that the server refused or
        // that the call failed.
        Boolean success = false;
        try {
            success = NetworkApi.startPTT(serverName, channel, key);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in startPTT()", e);
        }
        return success;
    }

    public Boolean startPTV(int channel, String key, String csd0, String csd1) {
        Boolean success = false;
        try {
            success = NetworkApi.startPTV(serverName, channel, key, csd0, csd1);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in startPTV()", e);
        }
        return success;
    }

    public String joinPTT(int channel) {
        // A null key means the join request threw; otherwise the key comes from NetworkApi.
        String key = null;
        try {
            key = NetworkApi.joinPTT(serverName, channel);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in joinPTT()", e);
        }
        return key;
    }

    public ByteArrayInputStream joinPTV(int channel) {
        ByteArrayInputStream toReturn = null;
        try {
            toReturn = NetworkApi.joinPTV(serverName, channel);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in joinPTV()", e);
        }
        return toReturn;
    }

    public Boolean stopPTT(int channel, String key) {
        Boolean success = false;
        try {
            success = NetworkApi.stopPTT(serverName, channel, key);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in stopPTT()", e);
        }
        return success;
    }

    public Boolean stopPTV(int channel, String key) {
        Boolean success = false;
        try {
            success = NetworkApi.stopPTV(serverName, channel, key);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in stopPTV()", e);
        }
        return success;
    }

    /**
     * Returns true once loginUser has been called with the first profile's user name and the
     * contents of the storage file as the password. Because loginUser swallows its own errors,
     * true does not mean the server accepted the login.
     */
    public boolean tryLogin() {
        try {
            File pFile = new File(context.getFilesDir() + "/Calrevex/", "storage.txt");
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(pFile));
            String line;
            // Every line is appended followed by '\n', and the whole text becomes the password.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            String passw = text.toString();
            loginUser(SipProfile.getAllProfiles(context, false).get(0).getSipUserName(), passw);
            return true;
        } catch (IOException logged) {
            Log.e(this.getClass().getName(), logged.getLocalizedMessage(), logged);
        }
        return false;
    }

    /**
     * Waits up to 60 seconds for queued tasks, then interrupts them and waits up to 60 seconds
     * more, so a stuck request can hold the calling thread for about two minutes.
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                    Log.net(this.getClass().getName(), "Pool did not terminate", null);
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector finalizes the object, so the executor thread lives until
        // then unless something else stops it.
        shutdownAndAwaitTermination(api_executor);
        super.finalize();
    }

    public void pickedImageUpload(final String addressLeftovers, final MultipartEntity mpEntity) {
        Future future = api_executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.pickedImageUpload(serverName, addressLeftovers, mpEntity);
                } catch (Exception ignored) {
                }
            }
        });
        try {
            future.get();
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in pickedImageUpload()", e);
        }
    }

    public String conference(int userId, ArrayList<Contact> addressedContacts) {
        // An empty string, not null, marks a failed conference request.
        String conferenceAddress = "";
        try {
            conferenceAddress = NetworkApi.conference(serverName, userId, addressedContacts);
        } catch (Exception e) {
            Log.net(this.getClass().getName(), "Exception caught in conference()", e);
        }
        return conferenceAddress;
    }

    public void keepAlivePTT(int channel) {
        try {
            NetworkApi.keepAlivePTT(serverName, channel);
        } catch (Exception e1) {
            Log.net(this.getClass().getName(), "Exception caught in keepAlivePTT()", e1);
        }
    }

    /**
     * Returns the full prefixed, encoded base address, not the raw server name given to the
     * constructor.
     */
    public String getBaseLink() {
        return serverName;
    }

}

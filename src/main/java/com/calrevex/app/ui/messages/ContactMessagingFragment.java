/*
 * Shows a dialog with the message thread for one contact and lets the user send text, files,
 * camera photos or videos, and hold-to-record voice clips to that contact. It binds the SIP
 * service on attach and unbinds it on detach. It loads the thread through a CursorLoader into
 * ContactMessagingAdapter and marks the contact's messages read. While open, it tells
 * SipNotifications which contact is being viewed. Attachments go through UploadThread, and the
 * shared attachGeo flag decides whether a location suffix is added. A static instance is set once
 * the dialog is built and cleared on detach, so other code can reach the open dialog.
 */
package com.calrevex.app.ui.messages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.normetix.api.ISipService;
import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.service.SipNotifications;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.runnables.UploadThread;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.LocationObtainer;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.ViewScrollHackaround;
import com.calrevex.app.utils.VoiceMailRecorder;
import com.calrevex.app.utils.adapters.ContactMessagingAdapter;
import com.calrevex.app.utils.file_system.ExternalStorageManager;
import com.calrevex.app.utils.icons.IconsManager;
import com.calrevex.app.utils.models.Contact;
import com.calrevex.app.utils.notifications.NotificationsManager;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactMessagingFragment extends DialogFragment
{
    /**
     * Read from the "contact" argument in onCreateDialog; its number identifies both the thread
     * and the recipient.
     */
    private Contact contact;
    /**
     * Null until onServiceConnected runs and again after a disconnect; every send and upload uses
     * whatever value it holds at that moment.
     */
    protected ISipService service;

    private VoiceMailRecorder voiceMailRecorder;

    /**
     * Created in onCreateDialog and used again in onDetach to clear the viewing contact.
     */
    private SipNotifications notifications;

    private ContactMessagingAdapter contactMessagingAdapter;

    /**
     * These request codes let onActivityResult tell file, photo and video results apart.
     */
    protected static final int CAMERA_PHOTO_REQUEST = 17;
    protected static final int CAMERA_VIDEO_REQUEST = 34;
    protected static final int FILE_REQUEST = 51;

    /**
     * Set at the end of onCreateDialog and reset to null in onDetach, so getInstance returns null
     * when no dialog is active.
     */
    private static ContactMessagingFragment instance;

    private ImageButton messageAttachFile;
    private ImageButton messageAttachPhoto;
    private ImageButton messageAttachVideo;
    private ImageButton messageAttachVoice;
    private ImageButton messageAttachGeo;
    private ImageButton messageSend;
    private EditText messageText;
    public static ContactMessagingFragment getInstance()
    {
        return instance;
    }

    protected ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Turns the raw binder into the ISipService proxy used by send and the upload threads.
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Intent serviceIntent = new Intent("com.normetix.service.SipService");
        // Setting the package limits the intent to the service in this app's own package.
        // BIND_AUTO_CREATE starts the service if it is not already running.
        serviceIntent.setPackage(activity.getPackageName());
        activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach()
    {
        // Relies on onCreateDialog having created notifications; this clears the viewing contact
        // set there.
        notifications.setViewingMessageFrom(null);
        instance = null;

        try
        {
            // unbindService throws IllegalArgumentException when the connection is not registered,
            // so that case is logged instead of crashing detach.
            getActivity().unbindService(connection);
        }
        catch(Exception e)
        {
            Log.w(this.getClass().getName(), "Unable to unbind", e);
        }

        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The arguments must carry a Serializable Contact under the key "contact".
        contact = (Contact) getArguments().getSerializable("contact");
        voiceMailRecorder = new VoiceMailRecorder(getActivity());
        if (savedInstanceState != null)
        {
            // Restores the file saved by onSaveInstanceState, so a camera result delivered after
            // recreation can still find its file.
            captureFileUri = savedInstanceState.getParcelable("captureFileUri");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.contact_messaging_fragment, null);

        messageAttachFile = (ImageButton) view.findViewById(R.id.message_attach_file);
        messageAttachPhoto = (ImageButton) view.findViewById(R.id.message_attach_photo);
        messageAttachVideo = (ImageButton) view.findViewById(R.id.message_attach_video);
        messageAttachVoice = (ImageButton) view.findViewById(R.id.message_attach_voice);
        messageAttachGeo = (ImageButton) view.findViewById(R.id.message_attach_geo);
        messageSend = (ImageButton) view.findViewById(R.id.message_send);
        messageText = (EditText) view.findViewById(R.id.message_text);

        // SECONDARY is the idle color at size 24. The listeners switch a button to ACCENT while it
        // is active: send enabled, geo on, or recording.
        messageSend.setImageDrawable(IconsManager.getMessageIcon(
                getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachFile.setImageDrawable(IconsManager.getAttachIcon(
                getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachPhoto.setImageDrawable(IconsManager.getPhotoIcon(
                getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachVideo.setImageDrawable(IconsManager.getCamIcon(
                getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachVoice.setImageDrawable(IconsManager.getMicIcon(
                getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachGeo.setImageDrawable(IconsManager.getGeoIcon(
                getContext(), 24, IconsManager.IconColor.SECONDARY));

        messageSend.setOnClickListener(messageSendListener);
        messageAttachFile.setOnClickListener(messageAttachFileListener);
        messageAttachPhoto.setOnClickListener(messageAttachPhotoListener);
        messageAttachVideo.setOnClickListener(messageAttachVideoListener);
        // Voice uses a touch listener instead of a click, so pressing starts recording and
        // releasing stops it.
        messageAttachVoice.setOnTouchListener(messageAttachVoiceListener);
        messageAttachGeo.setOnClickListener(attachGeoListener);

        messageText.addTextChangedListener(messageTextWatcher);

        builder.setView(view);

        notifications = new SipNotifications(CalrevexHome.getInstance());

        // Starts with no cursor; the loader's callbacks swap the thread's data in later.
        contactMessagingAdapter = new ContactMessagingAdapter(CalrevexHome.getInstance(), null);
        Log.d(getClass().getName(), "contacts messaging adapter created");
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(contactMessagingAdapter);
        Log.d(getClass().getName(), "contacts messaging adapter set");

        // Called after the adapter and listView are assigned, because the loader callbacks use
        // both.
        loadMessages();

        notifications.setViewingMessageFrom(SipUri.getCanonicalSipContact(contact.getNumber()));

        // Published only after the views, adapter and loader are set up.
        instance = this;

        Log.d(getClass().getName(), "messages loaded");

        return builder.create();
    }

    /**
     * Restarts loader 0, so repeated calls replace the previous query instead of adding another.
     * It then marks the contact's messages read.
     */
    public void loadMessages()
    {
        // Load all messages regardless of their account.
        final String remoteFrom = SipUri.getCanonicalSipContact(contact.getNumber());

        Bundle bundle = getArguments();
        bundle.putString("sender", remoteFrom);
        bundle.putString("full_sender", remoteFrom);
        getLoaderManager().restartLoader(0, bundle, new LoaderManager.LoaderCallbacks<Cursor>()
        {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args)
            {
                String remoteFrom = SipUri.getCanonicalSipContact(contact.getNumber());

                // Slashes in the contact are turned into %2F and appended with appendEncodedPath,
                // so the whole contact stays one path segment; for example, "a/b" becomes
                // ".../a%2Fb".
                final Uri threadUri = SipMessage.THREAD_ID_URI_BASE.buildUpon().
                        appendEncodedPath(remoteFrom.replaceAll("/", "%2F")).build();

                Log.d(this.getClass().getName(), "creating cursor loader for remoteFrom: " + remoteFrom);

                // Sorted by date ascending, so the newest message is the last row.
                return new CursorLoader(CalrevexHome.getInstance(),
                        threadUri, null, null, null, SipMessage.FIELD_DATE + " ASC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data)
            {
                contactMessagingAdapter.swapCursor(data);

                Log.d(this.getClass().getName(), "cursor load finished, " + String.valueOf(data.getCount()) + " " +
                        "rows in data cursor");

                if(listView != null)
                {
                    // Scrolls to position getCount(), the end of the list, where the newest
                    // message sits under the ascending sort.
                    ViewScrollHackaround.smoothScrollToPositionFromTop(listView, data.getCount());
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader)
            {
                Log.d(this.getClass().getName(), "cursor load reset");
                // Drops the cursor when the loader resets, so the adapter no longer reads from it.
                contactMessagingAdapter.swapCursor(null);
            }
        });

        // Mark messages as read
        ContentValues args = new ContentValues();
        // Sets FIELD_READ on every row whose FIELD_FROM equals the canonical contact. The update
        // runs synchronously right after the loader is restarted, while the load itself happens in
        // the background.
        args.put(SipMessage.FIELD_READ, true);
        CalrevexHome.getInstance().getContentResolver().update(SipMessage.MESSAGE_URI, args, SipMessage.FIELD_FROM + "=?",
                new String[]{remoteFrom});

        Log.d(this.getClass().getName(), remoteFrom + "'s messages marked read");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(this.getClass().getName(),
                "on activity result called with intent: " + (data != null ? data.toString() : "null"));

        // Each branch needs both its request code and RESULT_OK. A cancelled picker or camera
        // falls through to super only.
        if(requestCode == FILE_REQUEST && resultCode == Activity.RESULT_OK)
        {
            String filePath = data.getStringExtra(FilePickerActivity.RESULT_FILE_PATH);

            Log.d(this.getClass().getName(), "selected file " + filePath);

            File selectedFile = new File(filePath);

            // Builds the same suffix as send when geo is on, for example " | Lat: 1.5, Lon: 2.0",
            // and null when it is off.
            String geoLoc = attachGeo ? " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " +
                    String.valueOf(LocationObtainer.getLongitude()) : null;

            // A one-element set holding the contact's number is the recipient list for this
            // upload.
            HashSet<String> threads = new HashSet<>();
            threads.add(contact.getNumber());

            UploadThread uploadThread =
                    new UploadThread(CalrevexHome.getInstance(), service, selectedFile, threads, geoLoc);
            uploadThread.start();
        }

        if(requestCode == CAMERA_PHOTO_REQUEST && resultCode == Activity.RESULT_OK)
        {
            // The camera wrote to captureFileUri, which was set when the capture was launched or
            // restored from saved state.
            Log.d(this.getClass().getName(), "selected file " + captureFileUri.getPath());

            File selectedFile = new File(captureFileUri.getPath());

            String geoLoc = attachGeo ? " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " +
                    String.valueOf(LocationObtainer.getLongitude()) : null;

            HashSet<String> threads = new HashSet<>();
            threads.add(contact.getNumber());

            UploadThread uploadThread =
                    new UploadThread(CalrevexHome.getInstance(), service, selectedFile, threads, geoLoc);
            uploadThread.start();
        }

        if(requestCode == CAMERA_VIDEO_REQUEST && resultCode == Activity.RESULT_OK)
        {
            Log.d(this.getClass().getName(), "selected file " + captureFileUri.getPath());

            File selectedFile = new File(captureFileUri.getPath());

            String geoLoc = attachGeo ? " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " +
                    String.valueOf(LocationObtainer.getLongitude()) : null;

            HashSet<String> threads = new HashSet<>();
            threads.add(contact.getNumber());

            UploadThread uploadThread =
                    new UploadThread(CalrevexHome.getInstance(), service, selectedFile, threads, geoLoc);
            uploadThread.start();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private ListView listView;
    /**
     * Sends from the id of the first stored account and returns silently when no account exists. A
     * RemoteException from the service is only logged.
     */
    private void send(String body)
    {
        int accountId = -1;
        try
        {
            List<SipProfile> allAccounts = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false);
            // No account, nothing to send from
            if (allAccounts.isEmpty())
            {
                return;
            }
            accountId = (int) allAccounts.get(0).id;

            // The location is appended before the emptiness check. With geo on, an empty body ""
            // becomes " | Lat: …, Lon: …" and is still sent.
            if (attachGeo)
            {
                body = body + " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " +
                        String.valueOf(LocationObtainer.getLongitude());
            }

            if(!TextUtils.isEmpty(body))
            {
                service.sendMessage(body, contact.getNumber(), accountId);
            }
        }
        catch(RemoteException e)
        {
            Log.e(this.getClass().getName(), "Not able to send message");
        }
    }

    private TextWatcher messageTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Enables send only while the field has text. Clearing the field after a send runs
            // this again and disables the button.
            if(s.length() > 0)
            {
                messageSend.setEnabled(true);
                messageSend.setImageDrawable(IconsManager.getMessageIcon(
                        getContext(), 24, IconsManager.IconColor.ACCENT));
            }
            else
            {
                messageSend.setEnabled(false);
                messageSend.setImageDrawable(IconsManager.getMessageIcon(
                        getContext(), 24, IconsManager.IconColor.SECONDARY));
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    /**
     * Shared toggle read by send, onActivityResult and the voice listener. It starts false and is
     * flipped only by the geo button.
     */
    private boolean attachGeo = false;
    private View.OnClickListener attachGeoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(!attachGeo)
            {
                attachGeo = true;
                messageAttachGeo.setImageDrawable(IconsManager.getGeoIcon(
                        getContext(), 24, IconsManager.IconColor.ACCENT));
            }
            else
            {
                attachGeo = false;
                messageAttachGeo.setImageDrawable(IconsManager.getGeoIcon(
                        getContext(), 24, IconsManager.IconColor.SECONDARY));
            }
        }
    };

    private View.OnClickListener messageSendListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            send(messageText.getText().toString());
            // The field is cleared after send returns, whether or not a message went out.
            messageText.setText("");
        }
    };

    private View.OnClickListener messageAttachFileListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent motionIntent = new Intent(CalrevexApplication.getAppContext(), FilePickerActivity.class);
            // Started through the parent fragment, so the result is delivered to that fragment's
            // onActivityResult. This requires the dialog to be shown as a child fragment.
            getParentFragment().startActivityForResult(motionIntent, FILE_REQUEST);
        }
    };

    private Uri captureFileUri;

    /**
     * Keeps the camera's file for a result that comes to a recreated screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captureFileUri", captureFileUri);
    }
    private View.OnClickListener messageAttachPhotoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent motionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File intentWritePath = ExternalStorageManager.getOutputMediaFile(ExternalStorageManager.MEDIA_TYPE_IMAGE);
            // When no output file can be created, the capture is not launched at all.
            if (intentWritePath == null)
            {
                return;
            }
            motionIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(intentWritePath));
            // Kept so the result handler knows where the camera wrote, because EXTRA_OUTPUT
            // directs the capture to this file.
            captureFileUri = Uri.fromFile(intentWritePath);
            getParentFragment().startActivityForResult(motionIntent, CAMERA_PHOTO_REQUEST);
        }
    };

    private View.OnClickListener messageAttachVideoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent motionIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            File intentWritePath =
                    ExternalStorageManager.getOutputMediaFile(ExternalStorageManager.MEDIA_TYPE_VIDEO);
            if (intentWritePath == null)
            {
                return;
            }
            motionIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(intentWritePath));
            // A value of 1 for EXTRA_VIDEO_QUALITY requests high quality; 0 would request low.
            motionIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            captureFileUri = Uri.fromFile(intentWritePath);
            getParentFragment().startActivityForResult(motionIntent, CAMERA_VIDEO_REQUEST);
        }
    };

    View.OnTouchListener messageAttachVoiceListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Log.d(this.getClass().getName(), "voice mail touch event: " + event.toString());

            // Returning true for ACTION_DOWN keeps this view receiving the gesture's later events,
            // including the ACTION_UP that stops recording.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                voiceMailRecorder.startRecording();
                messageAttachVoice.setImageDrawable(IconsManager.getMicIcon(
                        getContext(), 24, IconsManager.IconColor.ACCENT));
                NotificationsManager.displayVoiceRecordingNotification();
                return true;
            }
            else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                NotificationsManager.hideVoiceRecordingNotification();
                messageAttachVoice.setImageDrawable(IconsManager.getMicIcon(
                        getContext(), 24, IconsManager.IconColor.SECONDARY));
                File recordedFile = voiceMailRecorder.stopRecording();

                // A null or missing recording is not uploaded, but the icon and notification are
                // still reset.
                if(recordedFile != null && recordedFile.exists())
                {
                    String geoLoc = attachGeo ? " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " +
                            String.valueOf(LocationObtainer.getLongitude()) : null;

                    ArrayList<String> contacts = new ArrayList<>();
                    contacts.add(contact.getNumber());

                    UploadThread uploadThread =
                            new UploadThread(getActivity(), service, recordedFile, contacts, geoLoc);
                    uploadThread.start();
                }

                return true;
            }

            // Other actions, such as moves, are not consumed here.
            return false;
        }
    };
}

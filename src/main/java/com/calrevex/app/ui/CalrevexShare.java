/*
 * Lets the user pick contacts and groups, then sends them either a file received through a share
 * intent or a geotag string passed as an extra. onCreate binds the SIP service and records the
 * file or geotag from the launching intent. It then fills both lists from a background thread that
 * polls each adapter until it reports ready. A first long click starts the support action mode;
 * after that, clicks toggle items and the subtitle shows the combined checked count. Picking the
 * share action collects the checked entries into a set of numbers, runs an upload or messaging
 * thread and waits for it, then unbinds the service and finishes the activity.
 */
package com.calrevex.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.runnables.InstantMessageMultipleThread;
import com.calrevex.app.runnables.UploadThread;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.CheckableAdapter;
import com.calrevex.app.utils.adapters.ContactsAdapter;
import com.calrevex.app.utils.adapters.GroupsAdapter;
import com.calrevex.app.utils.icons.IconsManager;
import com.calrevex.app.utils.model_managers.GroupManager;
import com.calrevex.app.utils.models.Contact;
import com.calrevex.app.utils.models.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Uses callback of item click events:
 * - to initiate SAM with the first item long-click (if SAM active, long-click is treated as regular click)
 * - regular clicks toggle items only while SAM exists
 * When the share action is picked, the checked contacts and groups are collected and
 * either the shared file is uploaded and sent to them, or the geotag is sent as instant messages.
 * SAM is finished when no items remain checked.
 */
public class CalrevexShare extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    // Sip API service wrapper
    private ISipService service;

    /**
     * Both adapters are built on the population thread and attached to the lists on the UI thread;
     * itemCheck and the action callback read both of them.
     */
    private ContactsAdapter contactsAdapter;
    private GroupsAdapter groupsAdapter;

    /**
     * Both lists use multiple choice mode and send their click and long-click events to this
     * activity.
     */
    private ListView contactsList;
    private ListView groupsList;

    /**
     * Shown while the adapters load and while sharing runs, and hidden again through runnables
     * posted to the UI thread.
     */
    private View progressBar;

    /**
     * Binding starts in onCreate; the share worker unbinds just before finishing the activity.
     */
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Turns the binder into the proxy that the upload and messaging threads receive; the
            // share worker reads whatever value this field holds when it starts.
            service = ISipService.Stub.asInterface(binder);
        }

        public void onServiceDisconnected(ComponentName className) {

            service = null;
        }
    };

    /**
     * Set in onCreate only for ACTION_SEND intents whose stream resolves outside the app data
     * directory; at share time it is checked before the geotag.
     */
    private File file = null;

    /**
     * Read from the "geotag" extra only when the launching intent is not ACTION_SEND.
     */
    private String geotag;

    /**
     * Non-null while the selection mode is active; the click handlers use it to choose between
     * starting a mode and toggling, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode = null;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(getClass().getName(), "onCreateActionMode entered");

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();

            // Only the share action id is handled in onActionItemClicked; any other item returns
            // false.
            inflater.inflate(R.menu.share_action_mode_menu, menu);
            mode.setTitle("Pick contacts and groups:");

            // Replaces the menu item's icon with a 24-unit white share icon from the app's icon
            // helper.
            menu.findItem(R.id.share_action).setIcon(
                    IconsManager.getShareIcon(
                            CalrevexApplication.getAppContext(),
                            24,
                            IconsManager.IconColor.WHITE));

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(getClass().getName(), "onPrepareActionMode entered");
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d(getClass().getName(), "onActionItemClicked entered");

            if (item.getItemId() == R.id.share_action) {
                Log.d(getClass().getName(), "share_action item clicked");

                // Shown on the UI thread here; the worker hides it later by posting back with
                // runOnUiThread.
                progressBar.setVisibility(View.VISIBLE);

                // The checks are read here, as finishing the mode below clears them
                final ArrayList<Contact> checkedContacts = contactsAdapter.getCheckedItems();
                final ArrayList<Group> checkedGroups = groupsAdapter.getCheckedItems();

                // The sending runs on a worker because it blocks while polling the sending thread
                // every half second.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Contact URIS
                        HashSet<String> uris = new HashSet<>();

                        // Extract contacts from contacts adapter
                        if (!checkedContacts.isEmpty()) {
                            // Put contacts numbers in the uris
                            for (Contact contact : checkedContacts) {
                                // Numbers go into a HashSet, so a contact checked directly and
                                // also listed in the chosen group is sent to only once.
                                uris.add(contact.getNumber());
                            }
                        }

                        // Extract contacts from groups adapter
                        // Only the first checked group is used
                        if (!checkedGroups.isEmpty()) {
                            int id = checkedGroups.get(0).getId();

                            // Add all group contacts to the uris
                            uris.addAll(GroupManager.getContactsListForGroupId(id));
                        }

                        // When neither a file nor a geotag was captured, neither branch runs and
                        // nothing is sent, but the service is still unbound and the activity
                        // finished.
                        if (file != null) {
                            // Start file uploading and sending thread
                            UploadThread uploadThread = new UploadThread(
                                    CalrevexShare.this,
                                    service,
                                    file,
                                    uris,
                                    null);

                            uploadThread.start();

                            // Wait for the thread to finish
                            while (!uploadThread.isReady()) {
                                SystemClock.sleep(500);
                            }
                        } else if (geotag != null) {
                            // Sends the geotag text to every number collected above.
                            InstantMessageMultipleThread instantMessageMultipleThread = new InstantMessageMultipleThread(
                                    service,
                                    uris,
                                    geotag);
                            instantMessageMultipleThread.start();

                            // Same 500 ms polling as the upload branch, so the activity is not
                            // finished while messages are still being sent.
                            while (!instantMessageMultipleThread.isReady()) {
                                SystemClock.sleep(500);
                            }
                        }

                        try {
                            // Unbind service to decrease count
                            // in case of exception thrown we assume count was not decreased
                            unbindService(connection);
                        } catch (Exception exception) {
                            Log.e(CalrevexShare.this.getClass().getName(), exception.getLocalizedMessage());
                        } finally {
                            // finish runs whether or not unbinding threw, so the activity closes
                            // even when unbinding fails.
                            finish();
                        }

                        // Hide progress bar
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Hide progress bar as soon as possible
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                }).start();

                // The mode ends at once on the UI thread while the worker keeps sending; the null
                // check covers a mode that has already ended.
                if (actionMode != null)
                    actionMode.finish();

                return true;
            } else {
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(getClass().getName(), "onDestroyActionMode entered");

            // Clearing both adapters here means the next long click starts from an empty
            // selection, whether the mode ended by sharing, by unchecking or by the user closing
            // it.
            contactsAdapter.uncheckAll();
            groupsAdapter.uncheckAll();

            // Resetting to null lets the next long click start a fresh mode.
            actionMode = null;
        }
    };

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        // Invalidating each newly started mode makes the support library call onPrepareActionMode
        // right after onCreateActionMode; a null result is returned unchanged.
        ActionMode started = super.startSupportActionMode(callback);

        if (started != null) {
            started.invalidate();
        }

        return started;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.pickup_multiple_uri);

        // Bind SIP service
        Intent intent = new Intent("com.normetix.service.SipService");
        // Restricting the intent to this package makes the bind resolve only to a service inside
        // this app.
        intent.setPackage(getPackageName());
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback fills
        // the service field asynchronously.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // Setup application bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Log.d(CalrevexHome.class.getName(), "SupportActionBar set");

        Intent callingIntent = getIntent();
        String action = callingIntent.getAction();

        // A share intent carries the file URI in EXTRA_STREAM; any other launch is checked for a
        // geotag extra instead.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri returnUri = (Uri) callingIntent
                    .getExtras()
                    .get(Intent.EXTRA_STREAM);

            // Failures while resolving or canonicalising the path are logged and leave file null,
            // so the share action later sends no file.
            try {
                String path = getPath(returnUri);

                File candidate = new File(path);

                // A file inside the app data directory is refused, and file stays null.
                if (isInAppDataDir(candidate)) {
                    Log.e(getClass().getName(), "Shared file is located in the application data directory");
                } else {
                    file = candidate;
                }

            } catch (Exception exception) {
                Log.e(getClass().getName(), "", exception);
            }
        }
        else if (callingIntent.getExtras().getString("geotag") != null){
            geotag = callingIntent.getExtras().getString("geotag");
        }

        contactsList = (ListView) findViewById(R.id.contacts);
        groupsList = (ListView) findViewById(R.id.groups);
        progressBar = findViewById(R.id.uploading_progress);

        // Multiple choice mode lets each list keep several items checked at once, and the click
        // listeners toggle items through the CheckableAdapter in itemCheck.
        contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactsList.setClickable(true);
        contactsList.setOnItemClickListener(this);
        contactsList.setLongClickable(true);
        contactsList.setOnItemLongClickListener(this);

        groupsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        groupsList.setClickable(true);
        groupsList.setOnItemClickListener(this);
        groupsList.setLongClickable(true);
        groupsList.setOnItemLongClickListener(this);

        // Populate the adapters on a secondary thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(getClass().getName(), "Entered population thread");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                progressBar.setVisibility(View.VISIBLE);
                            } catch (NullPointerException exception) {
                                Log.e(getClass().getName(), "Null pointer exception while setting up adapters", exception);
                            }
                        }
                    });

                    Log.d(getClass().getName(), "Progress bar is shown");

                    // Without any SIP profile the thread stops here, before either adapter is
                    // created or attached.
                    if (SipProfile.getAllProfiles(CalrevexShare.this, false).isEmpty()) {
                        Log.d(getClass().getName(), "No actual account available");
                        return;
                    } else {
                        Log.d(getClass().getName(), "Passed account check");
                    }

                    try {
                        // Create contacts adapter
                        contactsAdapter = new ContactsAdapter(CalrevexShare.this);

                        // Wait for contacts adapter to populate
                        while (!contactsAdapter.isReady()) {
                            Log.d(getClass().getName(), "Contacts adapter not ready, waiting");

                            SystemClock.sleep(500);
                            if (contactsAdapter.isEmpty()) {
                                Log.d(getClass().getName(), "Contacts adapter empty, commencing relogin");

                                CalrevexApplication.relogin();
                                break;
                            }
                        }

                        contactsAdapter.setSelectedText("");

                        // Create groups adapter
                        groupsAdapter = new GroupsAdapter(CalrevexShare.this);

                        // Wait for groups adapter to populate
                        while (!groupsAdapter.isReady()) {
                            Log.d(getClass().getName(), "Groups adapter not ready, waiting");

                            SystemClock.sleep(500);
                            if (groupsAdapter.isEmpty()) {
                                Log.d(getClass().getName(), "Groups adapter empty, commencing relogin");

                                CalrevexApplication.relogin();
                                break;
                            }
                        }
                    } catch (NullPointerException exception) {
                        Log.e(getClass().getName(), "Null pointer exception while setting up adapters", exception);
                    }

                    Log.d(getClass().getName(), "ContactsAdapter created");

                    // All the UI-linked manipulations with UI (acutual
                    // population of UI entities) should go to UI thread
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                contactsList.setAdapter(contactsAdapter);
                                groupsList.setAdapter(groupsAdapter);

                                Log.i(getClass().getName(), "Lists populated");

                                // Hide progress bar as soon as possible
                                progressBar.setVisibility(View.GONE);
                            } catch (NullPointerException exception) {
                                Log.e(getClass().getName(), "Null pointer exception while setting up adapters", exception);
                            }
                        }
                    });

                    Log.d(getClass().getName(), "Progress bar is hidden");

                } catch (Exception exception) {
                    Log.e(getClass().getName(), exception.getMessage(), exception);
                } finally {
                    Thread.yield();
                }
            }
        }).start();
    }

    private boolean isInAppDataDir(File candidate) throws IOException {
        // Both paths are canonical, so symbolic links and .. segments are resolved before
        // comparing.
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String target = candidate.getCanonicalPath();
        // Adding the separator stops plain prefix matches: with dataDir /a/b, the path /a/b/f
        // matches but /a/bc/f does not.
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }

    /**
     * @param uri uri to use for file path extraction
     * @return path to file
     */
    public String getPath(Uri uri){
        // Queries the MediaStore DATA column for the URI; when the query returns no cursor or a
        // null value, the URI's own path is used, which covers file URIs.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        String result = null;
        if(cursor!=null){
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        if(result == null){
            result = uri.getPath();
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
        Log.d(getClass().getName(), "item click received");

        // Plain clicks do nothing until a long click has started the selection mode.
        if (actionMode != null)
            itemCheck((CheckableAdapter)parentView.getAdapter(), position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(getClass().getName(), "item long click received");

        if (actionMode == null) {
            Log.d(getClass().getName(), "new SAM start is required");

            // The new mode is stored before the item is toggled, because itemCheck sets its
            // subtitle or finishes it.
            actionMode = startSupportActionMode(actionModeCallback);

            itemCheck((CheckableAdapter)parent.getAdapter(), position);
        } else
            itemCheck((CheckableAdapter)parent.getAdapter(), position);

        // Returning true consumes the long click, so no plain click follows it and the item is not
        // toggled twice.
        return true;
    }

    private void itemCheck(CheckableAdapter<?> adapter, int position) {
        // Toggles the item in whichever adapter backs the clicked list, then counts checks across
        // both adapters.
        adapter.setItemChecked(position, !adapter.isItemChecked(position));

        Log.d(getClass().getName(),
                "item checked/unchecked, checked count is " + String.valueOf(contactsAdapter.getCheckedItemCount() + groupsAdapter.getCheckedItemCount()));

        // For example, two contacts and one group give the subtitle "3 entities selected";
        // unchecking down to zero clears the subtitle and finishes the mode, which triggers
        // onDestroyActionMode.
        switch (contactsAdapter.getCheckedItemCount() + groupsAdapter.getCheckedItemCount()) {
            case 0:
                Log.d(getClass().getName(), "SAM not needed, finishing");

                actionMode.setSubtitle(null);
                actionMode.finish();

                break;
            default:
                Log.d(getClass().getName(), "checked item count changed");

                actionMode.setSubtitle(String.valueOf(contactsAdapter.getCheckedItemCount() +
                        groupsAdapter.getCheckedItemCount()) + " entities selected");
                break;
        }
    }
}

/*
 * Lists the contacts on a tab, where a tap opens a detail dialog and a long press starts a
 * multi-select action mode whose floating action menu acts on the checked contacts. A static
 * instance is kept for other code, and the fragment binds to the SIP service as the detail dialog
 * does. onFragmentOpened builds the ContactsAdapter on a background thread, polling until it is
 * ready. It then switches to the UI thread to load message threads, attach the adapter and show
 * the default floating menu. onCreateView must have run first, because that UI step uses listView
 * and progressBar.
 */
package com.calrevex.app.ui.calls;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.normetix.api.ISipService;
import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.OpenableFragment;
import com.calrevex.app.ui.SearchableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.ContactsAdapter;
import com.calrevex.app.utils.fab.FloatingActionMenuManager;
import com.calrevex.app.utils.models.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsersTabFragment extends Fragment implements OpenableFragment, SearchableFragment {

    /**
     * Holds the latest instance: getInstance creates one lazily if none exists, and onCreate
     * replaces it with whichever instance the framework actually created.
     */
    private static UsersTabFragment singleton = null;
    private ISipService service;
    private ContactsAdapter contactsAdapter;
    private ListView listView;
    private View progressBar;

    public static UsersTabFragment getInstance() {
        if (singleton != null) {
            return singleton;
        } else {
            singleton = new UsersTabFragment();
            return singleton;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab that the pager restores when the screen is recreated is the one it shows
        singleton = this;
    }

    public UsersTabFragment() {
        super();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Intent serviceIntent = new Intent("com.normetix.service.SipService");
        serviceIntent.setPackage(activity.getPackageName());
        activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        try {
            getActivity().unbindService(connection);
        } catch (Exception e) {
            // Just ignore that
            Log.w(getClass().getName(), "Unable to un bind", e);
        }
        super.onDetach();
    }

    /**
     * Finds the contact whose user name matches the first SIP profile's user name and returns that
     * contact's flag. Any failure leaves the result false, for example no profile, an adapter not
     * yet built by onFragmentOpened, or no matching contact.
     */
    public boolean canDialOut() {
        boolean canDialOut = false;
        try {
            SipProfile acc = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false)
                    .get(0);
            String username = acc.getSipUserName();
            canDialOut = contactsAdapter.getContactsManager().getContactForUserName(username)
                    .canDialOut();

            Log.d(getClass().getName(), "Dial Out permission: " + String.valueOf(canDialOut));
        } catch (Exception e) {
            Log.e(getClass().getName(), "Problem inquiring dial out permission", e);
        }
        return canDialOut;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, null);
        Log.d(getClass().getName(), "view layout inflated");
        listView = (ListView) view.findViewById(R.id.list);
        progressBar = view.findViewById(R.id.uploading_progress);
        // Checked state is tracked by the adapter through itemCheck; the list's own choice mode
        // only allows several rows to be marked at once.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(getClass().getName(), "item click received");
                // A null actionMode means no selection is in progress, so a tap clears leftover
                // checks and opens the detail dialog; during selection a tap only toggles the row.
                if (actionMode == null) {
                    contactsAdapter.uncheckAll();
                    DialogFragment newFragment = new UserDetailedViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("contact", (Contact) contactsAdapter.getItem(position));
                    newFragment.setArguments(bundle);
                    newFragment.show(getChildFragmentManager(), "user_detailed_view");
                } else {
                    itemCheck(position);
                }
            }
        });
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                Log.d(getClass().getName(), "item long click received");
                if (actionMode == null) {
                    Log.d(getClass().getName(), "new SAM start is required");
                    // The first long press both starts the mode through the home activity and
                    // checks the pressed row; returning true consumes the press so no click
                    // follows it.
                    actionMode = CalrevexHome.getInstance().startSAM(actionModeCallback);
                    itemCheck(position);
                } else {
                    itemCheck(position);
                }
                return true;
            }
        });


        Log.d(getClass().getName(), "multichoice listener set");

        return view;
    }

    /**
     * Toggles one row, then acts on the new count: 0 finishes the mode, which runs
     * onDestroyActionMode and resets actionMode, and any other count, such as 3, sets the subtitle
     * "3 selected". Callers must make sure actionMode is non-null.
     */
    private void itemCheck(int position) {
        contactsAdapter.setItemChecked(position, !contactsAdapter.isItemChecked(position));
        Log.d(getClass().getName(),
                "item checked/unchecked, checked count is " + String
                        .valueOf(contactsAdapter.getCheckedItemCount()));
        switch (contactsAdapter.getCheckedItemCount()) {
            case 0:
                Log.d(getClass().getName(), "SAM not needed, finishing");
                actionMode.setSubtitle(null);
                actionMode.finish();
                break;
            default:
                Log.d(getClass().getName(), "checked item count changed");
                actionMode
                        .setSubtitle(String.valueOf(contactsAdapter.getCheckedItemCount()) + " selected");
                break;
        }

    }

    /**
     * Non-null exactly while selection mode is active: it is set by the long-click handler and
     * cleared in onDestroyActionMode.
     */
    private ActionMode actionMode = null;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            Log.d(getClass().getName(), "onCreateActionMode entered");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.conf_call_action_mode, menu);
            mode.setTitle("Pick contacts");
            // The multi-choice floating menu gets the mode and the current service reference,
            // which is null if the bind has not completed.
            FloatingActionMenuManager.displayUserTabMultichoiceSelectionFAM(mode, service);
            CalrevexHome.getInstance().getFloatingActionMenuWrapper().open();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(getClass().getName(), "onPrepareActionMode entered");
            // Returns false because the menu needs no change when the mode is refreshed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d(getClass().getName(), "onActionItemClicked entered");
            // Returns false, so this callback handles none of the action items.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(getClass().getName(), "onDestroyActionMode entered");
            // Undoes onCreateActionMode: it closes the menu, restores the default menu using the
            // current dial-out flag, clears checks and nulls actionMode so the next tap opens the
            // detail dialog again.
            CalrevexHome.getInstance().getFloatingActionMenuWrapper().close();
            FloatingActionMenuManager.displayUserTabDefaultFAM(canDialOut());
            contactsAdapter.uncheckAll();
            actionMode = null;
        }
    };

    @Override
    public void onFragmentOpened(final Activity activity) {
        // Runs on a worker thread because readiness polling sleeps; each view change is posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(getClass().getName(), "Entered population thread");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressBar.setVisibility(View.VISIBLE);
                            } catch (NullPointerException exception) {
                                Log.e(getClass().getName(),
                                        "Null pointer exception while setting up adapters",
                                        exception);
                            }
                        }
                    });
                    Log.d(getClass().getName(), "Progress bar is shown");
                    List<SipProfile> profiles = SipProfile.getAllProfiles(activity, false);
                    // With no SIP account the thread returns here, before any adapter is built.
                    if (profiles.isEmpty()) {
                        Log.d(getClass().getName(), "No actual account available");
                        return;
                    } else {
                        Log.d(getClass().getName(), "Passed account check");
                        try {
                            contactsAdapter = new ContactsAdapter(CalrevexHome.getInstance());
                            // Polls every 500 ms until the adapter is ready, so one that becomes
                            // ready after 1.2 s causes three sleeps. If the adapter reports empty
                            // after a sleep, a relogin is started and the wait ends, and the
                            // adapter is attached anyway.
                            while (!contactsAdapter.isReady()) {
                                Log.d(getClass().getName(), "Contacts adapter not ready, waiting");
                                SystemClock.sleep(500);
                                if (contactsAdapter.isEmpty()) {
                                    Log.d(getClass().getName(),
                                            "Contacts adapter empty, commencing relogin");
                                    CalrevexApplication.relogin();
                                    break;
                                }
                            }
                            contactsAdapter.setSelectedText("");
                        } catch (NullPointerException exception) {
                            Log.e(getClass().getName(),
                                    "Null pointer exception while setting up adapters", exception);
                        }
                        Log.d(getClass().getName(), "ContactsAdapter created");
                        // Each view step here needs the views from onCreateView, and the
                        // NullPointerException catch covers the case where they do not exist yet.
                        // stopSAM ends any selection mode the home activity is still showing.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadConversations();
                                    listView.setAdapter(contactsAdapter);
                                    FloatingActionMenuManager
                                            .displayUserTabDefaultFAM(UsersTabFragment.this.canDialOut());
                                    Log.i(getClass().getName(), "FABMenu populated");
                                    progressBar.setVisibility(View.GONE);
                                    CalrevexHome.getInstance().stopSAM();
                                } catch (NullPointerException exception) {
                                    Log.e(getClass().getName(),
                                            "Null pointer exception while setting up adapters",
                                            exception);
                                }
                            }
                        });
                        Log.d(getClass().getName(), "Progress bar is hidden");
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                } finally {
                    Thread.yield();
                }
            }
        }).start();
    }

    /**
     * Restarting loader id 0 replaces any earlier loader, so every open of the tab queries the
     * message threads again.
     */
    private void loadConversations() {
        try {
            getLoaderManager()
                    .restartLoader(0, new Bundle(), new LoaderManager.LoaderCallbacks<Cursor>() {
                        @Override
                        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                            Log.d(getClass().getName(), "creating cursor loader");
                            return new CursorLoader(getActivity(), SipMessage.THREAD_URI, null, null,
                                    null, null);
                        }

                        @Override
                        public void onLoadFinished(Loader<Cursor> objectLoader, Cursor cursor) {
                            Log.d(getClass().getName(),
                                    "cursor load finished, " + String.valueOf(cursor.getCount())
                                            + " rows in data cursor");
                            HashMap<String, Boolean> conversations = new HashMap<>();
                            // Rewinds to before the first row so the loop visits every row even if
                            // the cursor has been read before.
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                String fullSender =
                                        cursor.getString(cursor.getColumnIndex("full_sender"));
                                String number = extractCalleeNumber(fullSender);
                                boolean read = cursor.getInt(cursor.getColumnIndex("read")) != 0;
                                Log.d(getClass().getName(),
                                        "conv.: " + number + " : " + String.valueOf(cursor.getInt(cursor.getColumnIndex("read"))));
                                // Keyed by the extracted number, so when two threads give the same
                                // number the later row's read flag wins.
                                conversations.put(number, read);
                            }
                            contactsAdapter.setConversations(conversations);
                        }

                        @Override
                        public void onLoaderReset(Loader<Cursor> objectLoader) {
                            Log.d(getClass().getName(), "cursor load reset");
                            // On reset the adapter drops its conversation data, because the cursor
                            // it came from is no longer valid.
                            contactsAdapter.truncateConversations();
                        }

                    });
        } catch (Exception e) {
            Log.e(getClass().getName(), "", e);
        }
    }

    /**
     * Takes the text from "<sip:" onward, then strips that marker and every '>'. For example, "Bob
     * <sip:1001@host>" becomes "<sip:1001@host>", then "1001@host>", then "1001@host". Text
     * without the marker is returned unchanged.
     */
    private String extractCalleeNumber(String fullSender) {
        if (fullSender.contains("<sip:")) {
            return fullSender.substring(fullSender.indexOf("<sip:")).replace("<sip:", "")
                    .replace(">", "");
        } else {
            return fullSender;
        }

    }

    @Override
    public void searchForText(String text) {
        // Passes the query to the adapter, which only exists after onFragmentOpened has built it.
        this.contactsAdapter.setSelectedText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getClass().getName(), "on activity result called with intent: " + (data != null ? data
                .toString() : "null"));
        super.onActivityResult(requestCode, resultCode, data);
    }

    public ArrayList<Contact> getCheckedContacts() {
        // Returns the adapter's checked contacts, the rows toggled by itemCheck.
        return contactsAdapter.getCheckedItems();
    }

    /**
     * Same bind pattern as the detail dialog: service is set on connect and nulled on disconnect,
     * and onAttach and onDetach control the bind.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName arg0, final IBinder arg1) {
            service = ISipService.Stub.asInterface(arg1);
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            service = null;
        }
    };

}

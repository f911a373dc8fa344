/*
 * Lists conference groups and places a group call when one is tapped, while a long tap starts a
 * selection action mode on the home activity for picking a group. The list is filled on a
 * background thread each time the tab is opened: a groups adapter is created, polled until it is
 * ready, then attached to the list on the UI thread. The SIP service is bound while the fragment
 * is attached and is used for calls and handed to the floating action menu. The actionMode field
 * decides what a tap does: null means call, otherwise the tap changes the selection, and ending
 * the mode clears every check and resets the field.
 */
package com.calrevex.app.ui.calls;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.OpenableFragment;
import com.calrevex.app.ui.SearchableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.GroupsAdapter;
import com.calrevex.app.utils.fab.FloatingActionMenuManager;
import com.calrevex.app.utils.models.Group;

public class GroupsTabFragment extends Fragment implements OpenableFragment, SearchableFragment {

    private static GroupsTabFragment singleton;

    private GroupsAdapter groupsAdapter;

    /**
     * Created on the first call, then the same object is returned, shared with CallsFragment's
     * pager, until the pager restores one of its own (onCreate).
     */
    public static GroupsTabFragment getInstance() {
        if (singleton != null) {
            return singleton;
        } else {
            singleton = new GroupsTabFragment();
            return singleton;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab that the pager restores when the screen is recreated is the one it shows
        singleton = this;
    }

    /**
     * The implementation of SipService interface to bind against
     */
    private ISipService service;
    /**
     * Used to bind to sip service
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            service = ISipService.Stub.asInterface(arg1);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        Intent intent = new Intent("com.normetix.service.SipService");
        intent.setPackage(activity.getPackageName());
        // Binding here and unbinding in onDetach keeps the connection for as long as the fragment
        // belongs to an activity; service stays null until the connection callback runs.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // unbindService throws if the connection is not bound, so that failure is logged and
        // detach still completes.
        try {
            getActivity().unbindService(connection);
        } catch (Exception e) {
            Log.w(getClass().getName(), "Unable to un bind", e);
        }
        super.onDetach();
    }


    private ListView listView;
    private View progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, null);

        Log.i(getClass().getName(), "view layout inflated");

        listView = (ListView) view.findViewById(R.id.list);
        progressBar = view.findViewById(R.id.uploading_progress);
        listView.setFastScrollEnabled(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(getClass().getName(), "item click received");
                // Outside action mode a tap places a call; inside it the tap only changes the
                // selection.
                if (actionMode == null) {
                    groupsAdapter.uncheckAll();
                    // The first SIP profile supplies both the account id and the domain of the
                    // conference address.
                    SipProfile acc = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).get(0);
                    if (acc != null) {
                        // For a group with id 42 and a profile domain d, the address built is
                        // sip:conf_42@d.
                        String toCall = "sip:conf_" + String.valueOf(((Group) groupsAdapter.getItem(position)).getId()) + "@" + acc.getSipDomain();
                        try {
                            Log.d(getClass().getName(), "Calling: " + toCall);
                            // No call options are passed; a null service or a remote failure lands
                            // in the catch and is only logged.
                            service.makeCallWithOptions(toCall, (int) acc.id, null);
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "Service can't be called to make the call", e);

                        }
                        Log.d(getClass().getName(), "group call issued");
                    }
                } else {
                    itemCheck(position);
                }
            }
        });
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(getClass().getName(), "item long click received");
                // The first long tap starts the action mode on the home activity and then selects
                // the item; later long taps only change the selection. Returning true marks the
                // long tap as handled, so no ordinary click follows it.
                if (actionMode == null) {
                    Log.d(getClass().getName(), "new SAM start is required");
                    actionMode = CalrevexHome.getInstance().startSAM(actionModeCallback);
                    itemCheck(position);
                } else {
                    itemCheck(position);
                }
                return true;
            }
        });

        return view;
    }

    /**
     * Clears every check before toggling the given position, then acts on the resulting count:
     * zero finishes the action mode, which resets actionMode through onDestroyActionMode, and any
     * other count keeps it open with an empty subtitle. actionMode has to be non-null when this
     * runs.
     */
    private void itemCheck(int position) {
        groupsAdapter.uncheckAll();
        groupsAdapter.setItemChecked(position, !groupsAdapter.isItemChecked(position));
        Log.d(getClass().getName(), "item checked/unchecked, checked count is " + String.valueOf(groupsAdapter.getCheckedItemCount()));
        switch (groupsAdapter.getCheckedItemCount()) {
            case 0:
                Log.d(getClass().getName(), "SAM not needed, finishing");
                actionMode.setSubtitle(null);
                actionMode.finish();
                break;
            default:
                actionMode.setSubtitle("");
                Log.d(getClass().getName(), "checked item count changed");
        }
    }

    private ActionMode actionMode = null;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(getClass().getName(), "onCreateActionMode entered");
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.conf_call_action_mode, menu);
            mode.setTitle("Pick group");
            // The single-choice floating menu gets the current service reference, which may still
            // be null if binding has not completed; the home activity's menu is then opened.
            FloatingActionMenuManager.displayGroupsTabSingleChoiceFAM(mode, service);
            CalrevexHome.getInstance().getFloatingActionMenuWrapper().open();
            // Returning true lets the action mode start.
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
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(getClass().getName(), "onDestroyActionMode entered");
            // Undoes onCreateActionMode: closes the menu, restores the default one, unchecks every
            // row and sets actionMode to null so the next tap places a call again.
            CalrevexHome.getInstance().getFloatingActionMenuWrapper().close();
            FloatingActionMenuManager.displayGroupsTabDefaultFAM();
            for (int pos = 0; pos < listView.getCount(); pos++) {
                groupsAdapter.setItemChecked(pos, false);
            }
            actionMode = null;
        }
    };

    @Override
    public void onFragmentOpened(final Activity activity) {
        // The account check and the adapter wait run off the UI thread; only view changes are
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(getClass().getName(), "Entered population thread");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    Log.d(getClass().getName(), "Progress bar is shown");
                    if (SipProfile.getAllProfiles(activity, false).isEmpty()) {
                        Log.d(getClass().getName(), "No actual account available");
                        // With no profiles the thread ends here, before the adapter is built and
                        // before the UI update that hides the progress bar.
                        return;
                    }
                    Log.d(getClass().getName(), "Passed account check");
                    try {
                        groupsAdapter = new GroupsAdapter(CalrevexHome.getInstance());
                        // Polls every 500 ms until the adapter reports ready; if it is still empty
                        // after a wait, a relogin is started and polling stops, so the adapter is
                        // attached even though it is not ready.
                        while (! groupsAdapter.isReady()) {
                            Log.d(getClass().getName(), "Groups adapter not ready, waiting");
                            SystemClock.sleep(500);
                            if (groupsAdapter.isEmpty()) {
                                Log.d(getClass().getName(), "Groups adapter empty, commencing relogin");
                                CalrevexApplication.relogin();
                                break;
                            }
                        }
                    } catch (NullPointerException e) {
                        // A null pointer here is logged and the thread goes on to attach whatever
                        // adapter is set.
                        Log.e(getClass().getName(), "Null pointer exception while setting up adapters", e);
                    }
                    Log.d(getClass().getName(), "GroupsAdapter created");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(groupsAdapter);
                            FloatingActionMenuManager.displayGroupsTabDefaultFAM();
                            progressBar.setVisibility(View.GONE);
                            CalrevexHome.getInstance().stopSAM();
                        }
                    });
                    Log.d(getClass().getName(), "Progress bar is hidden");
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                } finally {
                    Thread.yield();
                }
            }
        }).start();
    }

    @Override
    public void searchForText(String searchString) {
        // The adapter does the matching on the search text; this tab only forwards it.
        groupsAdapter.setSelectedText(searchString);
    }

    public Group getCheckedGroup() {
        // Returns the first checked group when the adapter has rows, and null for an empty list.
        return groupsAdapter.getCount() > 0 ? groupsAdapter.getCheckedItems().get(0) : null;
    }
}

/*
 * Shows the user's groups in a list and starts a push-to-talk or PTV activity for the tapped
 * group. A background thread from constructRefreshThread waits for a SIP profile, builds the
 * GroupsAdapter in setupAdapter (which also stores the NetworkManager) and binds the adapter to
 * the ListView on the UI thread. Tapping a group opens a three-item mode chooser. Each choice
 * reads the group's id and its PTT or PTV flag from the adapter, then starts an activity with the
 * id under the broadcasting_channel key. The list reloads when the view is created and again in
 * onActivityResult.
 */
package com.calrevex.app.ui.old.ptt;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingSettingsActivity;
import com.calrevex.app.broadcasting.ptt.PTTActivity;
import com.calrevex.app.broadcasting.ptv.PTVBroadcastingActivity;
import com.calrevex.app.broadcasting.ptv.PTVReceivingActivity;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.ui.old.RefreshableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.GroupsAdapter;
import com.calrevex.app.utils.models.Group;

import javax.annotation.Nullable;

/**
 * Tells lint that KitKat-level APIs are intended here; it adds no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PTTFragment extends RefreshableFragment {


    /**
     * Menu item id for the broadcasting settings entry, matched in onOptionsItemSelected.
     */
    private static final int OPTION_PREFERENCES = 0xff;

    /**
     * Written by the refresh thread in setupAdapter and read by the click handlers on the UI
     * thread; it is null until a refresh has built it.
     */
    private GroupsAdapter groupsAdapter;

    /**
     * Set in setupAdapter; forceStartPTV uses it to stop an ongoing PTV, so it needs a refresh to
     * have run first.
     */
    private NetworkManager networkManager;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the settings entry never appears.
        setHasOptionsMenu(true);
    }

    /**
     * Runs on the refresh thread. Once the fragment is detached, getActivity() returns null, which
     * surfaces here as a NullPointerException that the refresh thread catches.
     */
    private void setupAdapter() throws NullPointerException{
        groupsAdapter = null;
        CalrevexApplication i = (CalrevexApplication) getActivity().getApplication();
        networkManager = i.getNetworkManager();

        groupsAdapter = new GroupsAdapter(getActivity());

        // Polls every 100 ms with no upper bound while the adapter is neither ready nor empty. The
        // first poll that finds it empty triggers the relogin and leaves the loop, possibly with
        // the adapter still not ready.
        while(!groupsAdapter.isReady()){
            SystemClock.sleep(100);
            //an empty adapter is treated as a failed load: log in again
            if(groupsAdapter.isEmpty()){
                CalrevexApplication application = (CalrevexApplication) getActivity().getApplication();
                application.relogin();
                break;
            }
        }

        groupsAdapter.setSelectedText("");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.ptt_fragment, container, false);

        final ListView groupList = (ListView) v.findViewById(R.id.groupList);

        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // Scrolls the list to the tapped row before the chooser opens.
                groupList.setSelection(position);

                showChooser(position);
            }
        });



        return v;
    }

    private void showChooser(final int position) {

        // The group's id is the channel number passed to every launched activity. It is read once
        // here, while the PTT and PTV flags are read again when a mode is picked.
        final int channel =  ((Group)groupsAdapter.getItem(position)).getId();



        // The dialog reports the index of the picked item, so this order must match the cases
        // below: 0 is PTT, 1 is PTV receive, 2 is forced PTV broadcast.
        final CharSequence MODES[] = new CharSequence[] {"PTT", "PTV Receive", "PTV Force Broadcast"};


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose mode");
        builder.setItems(MODES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:

                        boolean hasPTT = ((Group)groupsAdapter.getItem(position)).hasPTT();
                        startPTT(channel, hasPTT);

                        break;
                    case 1:

                        boolean hasPTV = ((Group)groupsAdapter.getItem(position)).hasPTV();
                        startPTV(channel, hasPTV);

                        break;
                    case 2:
                        boolean hasOngoingPTV = ((Group)groupsAdapter.getItem(position)).hasPTV();
                        forceStartPTV(channel, hasOngoingPTV);

                        break;

                    // Reached only if an item is added to MODES without a matching case.
                    default:
                        throw  new RuntimeException("Unknown mode caught: " + String.valueOf(which));
                }

            }
        });
        builder.show();

    }

    /**
     * With an ongoing PTV, asks for confirmation, then stops that broadcast with the reason "stop"
     * and starts PTVBroadcastingActivity. With none, it starts that activity directly. Choosing No
     * only closes the dialog.
     */
    private void forceStartPTV(final int channel, boolean hasOngoingPTV) {
        Intent launchIntent;
        if(hasOngoingPTV) {
            new AlertDialog.Builder(getActivity()).setTitle("PTV Force Broadcast")
                    .setMessage("There is an ongoing broadcast in this channel. Selected mode will drop it and start a new one. Proceed?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //drop old
                            networkManager.stopPTV(channel, "stop");

                            Intent launchIntent = new Intent(getActivity(), PTVBroadcastingActivity.class);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            launchIntent.putExtra(getString(R.string.broadcasting_channel), channel);
                            startActivityForResult(launchIntent, -1);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
        }else{
            launchIntent = new Intent(getActivity(), PTVBroadcastingActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra(getString(R.string.broadcasting_channel), channel);
            startActivityForResult(launchIntent, -1);
        }

    }

    /**
     * A group with PTV opens PTVReceivingActivity. A group without it gets
     * PTVBroadcastingActivity, so picking "PTV Receive" there starts a broadcast.
     */
    private void startPTV(final int channel, boolean hasPTV) {
        Intent launchIntent;
        if(hasPTV) {
           launchIntent = new Intent(getActivity(), PTVReceivingActivity.class);
           launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           launchIntent.putExtra(getString(R.string.broadcasting_channel), channel);
           startActivityForResult(launchIntent, -1);
        }else{
           launchIntent = new Intent(getActivity(), PTVBroadcastingActivity.class);
           launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           launchIntent.putExtra(getString(R.string.broadcasting_channel), channel);
           startActivityForResult(launchIntent, -1);
        }
    }

    /**
     * Puts Mode.UNICAST under broadcasting_operation when the group reports PTT, otherwise
     * Mode.MULTICAST; this method never sends Mode.BROADCAST.
     */
    private void startPTT(int channel, boolean hasPTT){
        Intent launchIntent = new Intent(getActivity(), PTTActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra(getString(R.string.broadcasting_channel), channel);
        if(hasPTT) {
            launchIntent.putExtra(getString(R.string.broadcasting_operation), Mode.UNICAST);
        }else{
            launchIntent.putExtra(getString(R.string.broadcasting_operation), Mode.MULTICAST);
        }
        startActivityForResult(launchIntent, -1);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads only after the view exists, because the refresh thread's UI updates find their
        // views through getView().
        refresh();
    }


    /**
     * Loads the groups off the UI thread. refreshState is STATE_REFRESHING while loading and
     * STATE_REFRESHED after the final UI update is posted. It is STATE_REFRESH_BROKEN on an early
     * return or on any exception, including a null activity after detach.
     */
    @Override
    public Thread constructRefreshThread(){
        return new Thread(new Runnable() {
            @Override
            public void run(){

                try{

                    // The fragment was detached before the thread ran, so the state is marked
                    // broken without touching the UI.
                    if(getActivity() == null) {
                        refreshState = STATE_REFRESH_BROKEN;

                        return;
                    }

                    refreshState = STATE_REFRESHING;

                    // Views may only be changed on the UI thread. getView() is checked because the
                    // view can be destroyed while this runnable waits in the queue.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getView() != null)
                                getView().findViewById(R.id.uploading_progress)
                                        .setVisibility(View.VISIBLE);
                        }
                    });


                    /* Wait for a SIP profile to be set up */
                    while(SipProfile.getAllProfiles(getActivity(), false).isEmpty()){
                        // Has no timeout: re-reads the profile list every 100 ms until at least
                        // one profile exists.
                        SystemClock.sleep(100);
                    }


                    try {
                        setupAdapter();
                    }catch(NullPointerException ex){
                        // The state is marked broken, but the thread goes on. It still binds the
                        // adapter, which may be null, and sets STATE_REFRESHED unless the next
                        // getActivity() call also fails.
                        refreshState = STATE_REFRESH_BROKEN;
                        Log.e(PTTFragment.class.getName(), "Null pointer exception while setting up adapters", ex);
                    }

                    // Binds the adapter and hides the progress view; binding a null adapter
                    // empties the list.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getView() != null) {
                                ListView groupList = (ListView) getView().findViewById(R.id.groupList);

                                if(groupList != null)
                                    groupList.setAdapter(groupsAdapter);

                                getView().findViewById(R.id.uploading_progress)
                                        .setVisibility(View.GONE);
                            }
                        }
                    });
                    refreshState = STATE_REFRESHED;
                }catch(Exception ex){
                    refreshState = STATE_REFRESH_BROKEN;
                }finally{
                    // Runs on every exit path, including the early return, and gives other threads
                    // a turn.
                    Thread.yield();
                }
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Starts the settings screen but still returns the superclass result, not true.
        if(item.getItemId() == OPTION_PREFERENCES){
            Intent intent= new Intent(getActivity(), BroadcastingSettingsActivity.class);
            getActivity().startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Group 0, order 1, never shown as an action, so the entry sits in the overflow menu.
        menu.add(0, OPTION_PREFERENCES, 1, "Broadcasting settings")
                .setIcon(android.R.drawable.ic_menu_preferences)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the groups when a launched activity reports back, so their PTT and PTV flags are
        // read again.
        refresh();
        super.onActivityResult(requestCode, resultCode, data);
    }
}

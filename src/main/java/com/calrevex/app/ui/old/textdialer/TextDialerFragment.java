/*
 * Lets the user search contacts, pick one and place an audio or video call to it through the bound
 * SIP service. A refresh thread waits for a SIP profile, builds a ContactsAdapter in setupAdapter
 * and binds it to the list. In the same pass, it adds a Dial Out action-bar item to the menu
 * stored by onCreateOptionsMenu when the first profile's own contact can dial out. Picking a row
 * copies its number into the search field and disables the field. placeCallWithOption proceeds
 * only while the field is disabled, so a call needs a picked contact. The service is bound in
 * onAttach and unbound in onDetach.
 */
package com.calrevex.app.ui.old.textdialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.normetix.utils.PreferencesProviderWrapper;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.ui.calls.DialOutDialogFragment;
import com.calrevex.app.ui.old.RefreshableFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.ContactsAdapter;

import javax.annotation.Nullable;

public class TextDialerFragment extends RefreshableFragment {

    /**
     * Menu id of the Dial Out item; setupAdapter looks it up to avoid adding the item twice.
     */
    private static final int DIAL_OUT_ITEM = 0xaf;
    private ContactsAdapter contactsAdapter;
    /**
     * Options menu kept from onCreateOptionsMenu; while it is null, setupAdapter skips adding Dial
     * Out.
     */
    private Menu menu;

    /**
     * refresh() starts a reload only while this is true.
     */
    private boolean canRefresh = true;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and stores the menu.
        setHasOptionsMenu(true);

    }


    @Override
    public void refresh(){
        if(canRefresh) {
            super.refresh();
        }
    }


    /**
     * Runs on the refresh thread. A null activity after detach throws a NullPointerException that
     * the refresh thread catches. A failure in the dial-out check is only logged, and the adapter
     * is still used.
     */
    private void setupAdapter() throws NullPointerException{
        contactsAdapter = null;
        CalrevexApplication i = (CalrevexApplication) getActivity().getApplication();
        i.getNetworkManager();

        contactsAdapter = new ContactsAdapter(getActivity());

        // Uses the same wait as the group list: polls every 100 ms, with no limit, while the
        // adapter is neither ready nor empty.
        while(!contactsAdapter.isReady()){
            SystemClock.sleep(100);
            //an empty adapter is treated as a failed load: log in again
            if(contactsAdapter.isEmpty()){
                CalrevexApplication application = (CalrevexApplication) getActivity().getApplication();
                application.relogin();
                break;
            }
        }

        contactsAdapter.setSelectedText("");

        // Finds the user's own contact by the first SIP profile's user name. An empty profile
        // list, a missing contact or a null activity throws here and is only logged.
        try{
            //If can dial out, show the button
            if(contactsAdapter.getContactsManager()
                    .getContactForUserName(SipProfile.getAllProfiles(getActivity(), false).get(0).getSipUserName())
                    .canDialOut()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every refresh repeats this step, and the lookup keeps the item from
                        // being added twice. Before onCreateOptionsMenu has stored the menu, the
                        // item waits for a later refresh.
                        if(menu != null && menu.findItem(DIAL_OUT_ITEM) == null){
                            menu.add(0, DIAL_OUT_ITEM, 0, "Dial Out")
                                    .setIcon(R.drawable.ic_ab_dialer_holo_dark)
                                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }

                    }
                });

            }
        }catch (Exception e){
            Log.e(getClass().getName(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View v = inflater.inflate(R.layout.text_dialer_fragment, container, false);

        final ListView userList = (ListView) v.findViewById(R.id.autoCompleteList);
        final ImageButton dialButton = (ImageButton) v.findViewById(R.id.dialButton);
        final ImageButton dialVideoButton = (ImageButton) v.findViewById(R.id.dialVideoButton);
        final ImageButton deleteButton = (ImageButton) v.findViewById(R.id.deleteButton);



        // Only afterTextChanged does work; the other two callbacks are required by the interface.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

                // The dial, video and delete buttons are enabled exactly when the field holds
                // text.
                if(s.toString().length() > 0){
                    dialButton.setEnabled(true);
                    dialVideoButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                }else {
                    dialButton.setEnabled(false);
                    dialVideoButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                }


                // The search button is part of the activity's layout, not this fragment's view, so
                // it is looked up through getActivity().
                ImageButton searchButton = (ImageButton)getActivity().findViewById(R.id.searchButton);

                if(s.toString().length() > 0){
                    searchButton.setEnabled(true);
                    // A new listener is set on each non-empty change. On a click it reads the
                    // text, applies it as the adapter's selected text and hides the soft keyboard.
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(contactsAdapter != null) {
                                contactsAdapter.setSelectedText(s.toString());
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View view = getActivity().getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                }
                            });
                        }
                    });
                }else{
                    searchButton.setEnabled(false);
                }
            }
        };


        EditText et = (EditText)v.findViewById(R.id.contact_search);
        et.addTextChangedListener(textWatcher);


        dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeCall();
            }
        });

        dialVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeVideoCall();
            }
        });

        // The video button stays visible only when the use_video preference is true.
        PreferencesProviderWrapper preferencesProviderWrapper = new PreferencesProviderWrapper(getActivity());
        if(!preferencesProviderWrapper.getPreferenceBooleanValue("use_video")) {
            dialVideoButton.setVisibility(View.GONE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text disables the buttons through the watcher. Re-enabling the
                // field lets the user type again after a contact was picked.
                EditText editText = (EditText)getView().findViewById(R.id.contact_search);
                editText.getText().clear();
                editText.setEnabled(true);
            }
        });

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                userList.setSelection(position);

                // The call target is the number shown in the row's number view.
                String name = ((TextView)v.findViewById(R.id.number)).getText().toString();

                EditText editText = (EditText)getView().findViewById(R.id.contact_search);
                editText.setText(name);
                // A disabled field marks a picked contact; placeCallWithOption will not call while
                // the field is enabled.
                editText.setEnabled(false);
            }
        };

        if(userList != null){
            userList.setFastScrollEnabled(false);
            userList.setVisibility(View.VISIBLE);
            userList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            userList.setLongClickable(false);
            userList.setOnItemClickListener(itemClickListener);
        }


        // The buttons start disabled because the field is empty and the watcher fires only on a
        // change.
        dialButton.setEnabled(false);
        dialVideoButton.setEnabled(false);
        deleteButton.setEnabled(false);

        return v;
    }

    /**
     * Audio call: no options bundle is passed.
     */
    public void placeCall() {
        placeCallWithOption(null);
    }

    /**
     * Hands opt_call_video=true to makeCallWithOptions in the options bundle.
     */
    public void placeVideoCall() {
        Bundle b = new Bundle();
        b.putBoolean("opt_call_video", true);
        placeCallWithOption(b);
    }

    /**
     * Calls the field's text through the bound service, using the first SIP profile's id. It logs
     * and returns early when the service is null, the profile is null, or the field is missing or
     * still enabled, meaning no contact was picked.
     */
    private void placeCallWithOption(Bundle b) {
        if (service == null) {
            Log.e(getClass().getName(), "Service is null!");
            return;
        }

        // get(0) throws if no profile exists; the null check below only covers a null entry.
        SipProfile acc = SipProfile.getAllProfiles(getActivity(), false).get(0);

        if (acc == null) {
            Log.e(getClass().getName(), "Account is null!");
            return;
        }

        Long accountToUse = acc.id;

        EditText editText= (EditText)getView()
                .findViewById(R.id.contact_search);

        if (editText == null || editText.isEnabled()) {
            Log.e(getClass().getName(), "EditText is null!");
            return;
        }

        String toCall = editText.getText().toString();

        // A negative account id skips the call, but the field is still cleared below.
        if (accountToUse >= 0) {
            try {
                service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
            } catch (RemoteException e) {
                Log.e(getClass().getName(), "Service can't be called to make the call");
            }
        }
        // Cleared after every attempt, including a failed remote call. The watcher then disables
        // the dial, video and delete buttons.
        editText.getText().clear();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads only after the view exists, because the refresh thread finds its views through
        // getView().
        refresh();

    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Bind to Service
        Intent service = new Intent("com.normetix.service.SipService");
        // Restrict the intent to this app's package
        service.setPackage(activity.getPackageName());
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts until
        // onDetach unbinds it.
        getActivity().bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // unbindService throws when the connection is not bound, for example after a failed bind.
        // The error is logged so that detaching still completes.
        try {
            getActivity().unbindService(connection);
        } catch (Exception e) {
            Log.w(getClass().getName(), "Unable to unbind", e);
        }
        super.onDetach();
    }

    /**
     * Follows the same flow as the group list. refreshState is STATE_REFRESHING while loading,
     * STATE_REFRESHED after the UI update is posted, and STATE_REFRESH_BROKEN when detached or on
     * any exception. It waits for a SIP profile with
     * no timeout.
     */
    @Override
    public Thread constructRefreshThread(){
        return new Thread(new Runnable() {
            @Override
            public void run(){

                try{
                    if(getActivity() == null) {
                        refreshState = STATE_REFRESH_BROKEN;

                        return;
                    }

                    refreshState = STATE_REFRESHING;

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
                        SystemClock.sleep(100);
                    }


                    try {
                        setupAdapter();
                    }catch(NullPointerException ex){
                        // As in the group list, the thread goes on after this. It binds the
                        // adapter, possibly null, and sets STATE_REFRESHED unless getActivity()
                        // now returns null.
                        refreshState = STATE_REFRESH_BROKEN;
                        Log.e(getClass().getName(), "Null pointer exception while setting up adapters", ex);
                    }

                    // Binds the adapter and hides the progress view on the UI thread; getView() is
                    // checked because the view may already be gone.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getView() != null) {
                                ListView userList = (ListView) getView().findViewById(R.id.autoCompleteList);

                                if(userList != null)
                                    userList.setAdapter(contactsAdapter);

                                getView().findViewById(R.id.uploading_progress)
                                        .setVisibility( View.GONE);
                            }
                        }
                    });

                    refreshState = STATE_REFRESHED;
                }catch(Exception ex){
                    refreshState = STATE_REFRESH_BROKEN;
                }finally{
                    // Runs on every exit path, including the early return.
                    Thread.yield();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Kept so that the runnable posted from setupAdapter can add the Dial Out item later.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Dial Out is consumed here; any other item goes to the superclass.
        if(item.getItemId() == DIAL_OUT_ITEM){
            openDialer();

            consumed = true;
        }else{
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void openDialer(){
        // Shows the dial-out dialog through the activity's support fragment manager, tagged with
        // the dialog's class name.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialOutDialogFragment dialOutDialogFragment = new DialOutDialogFragment();

                dialOutDialogFragment.show(getActivity().getSupportFragmentManager(), DialOutDialogFragment.class.getName());
            }
        });


    }


}

/*
 * Opens the group messaging dialog with one recipient filled in. The constructor builds the
 * address from the given user part and the first stored profile's SIP domain. run() passes a
 * one-entry list holding that address to a GroupMessagingFragment, which is shown on the home
 * activity.
 */
package com.calrevex.app.runnables;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.messages.GroupMessagingFragment;
import com.calrevex.app.utils.Log;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class MessageOneThread extends CalrevexServiceThread {
    private SipProfile acc;
    private String toMessage;

    public MessageOneThread(@Nullable ISipService service, String uri) {
        super(service);
        this.acc = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).get(0);
        // For example, uri "1001" becomes "1001@" followed by the profile's domain.
        this.toMessage = uri + '@' + (acc.getSipDomain());

        Log.i(getClass().getName(), "Message thread started");
    }

    @Override
    public void run() {
        final Activity activity = CalrevexHome.getInstance();
        final ArrayList<String> uris = new ArrayList<>();
        uris.add(this.toMessage);
        // Fragments must be shown from the main thread, so creating the dialog is posted there
        // instead of running on this worker thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                DialogFragment newFragment = new GroupMessagingFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("uris", uris);
                newFragment.setArguments(bundle);
                newFragment.show(CalrevexHome.getInstance().getSupportFragmentManager(), "group_messaging");
            }
        });
    }
}

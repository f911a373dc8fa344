/*
 * Starts a conference call with several contacts. The network manager turns the contacts and the
 * current login status into a number, and that number is dialed through the SIP service on the
 * first stored profile's account. With no service, run() logs and returns before any network
 * request is made.
 */
package com.calrevex.app.runnables;

import android.os.RemoteException;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.models.Contact;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class InstantCallMultipleThread extends CalrevexServiceThread {
    private ArrayList<Contact> addressedContacts;

    public InstantCallMultipleThread(@Nullable ISipService service, ArrayList<Contact> toCall) {
        super(service);
        this.addressedContacts = toCall;
    }

    @Override
    public void run() {
        if (this.service == null) {
            Log.e(getClass().getName(), "Service can't be called to make the call");
            return;
        }
        NetworkManager networkManager = CalrevexApplication.getNetworkManager();
        final String number = networkManager.conference(networkManager.getUserLoginStatus(), addressedContacts);
        SipProfile acc = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).get(0);
        try {
            Log.d(getClass().getName(), "Calling: " + number);
            // The profile id is a long and is narrowed to int for makeCallWithOptions.
            this.service.makeCallWithOptions(number, (int) acc.id, null);
        } catch (RemoteException e) {
            Log.e(getClass().getName(), "Service can't be called to make the call");
        }
        Thread.yield();
    }
}

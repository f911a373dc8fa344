/*
 * Loads a group's contact list on a background thread and removes the user's own SIP user name
 * from it. run() polls an adapter it created itself every 100 ms until that adapter reports ready
 * or empty. It then records the outcome in a state field, which callers check through isReady()
 * and isEmpty() before reading getContacts().
 */
package com.calrevex.app.runnables;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.utils.adapters.GroupsAdapter;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class ContactsThread extends CalrevexServiceThread {
    private static final int STATE_NOT_INIT = 0,
            STATE_READY = 1,
            STATE_EMPTY = 16;
    private int state = STATE_NOT_INIT;
    private GroupsAdapter groupsAdapter;
    private String groupName;
    private final Context context;
    private ArrayList<String> contacts;

    public ContactsThread(Context context, @Nullable ISipService service, String groupName, NetworkManager networkManager) {
        super(service);
        this.groupName = groupName;
        this.context = context;
        // The group is looked up in an adapter of its own, which the caller takes over with getAdapter()
        this.groupsAdapter = new GroupsAdapter((Activity) context);
    }

    @Override
    public void run() throws NullPointerException {
        // Readiness is checked before emptiness, so a ready adapter wins. The loop ends as
        // STATE_EMPTY only when the adapter reports empty without being ready.
        do {
            if (groupsAdapter.isReady()) {
                contacts = groupsAdapter.getGroupContacts(groupName);
                // Only the first match is removed, so if the own user name appears twice, one copy
                // stays in the list.
                for (int i = 0; i < contacts.size(); i++) {
                    if (contacts.get(i).equals(SipProfile.getAllProfiles(context, false).get(0).getSipUserName())) {
                        contacts.remove(i);
                        break;
                    }
                }
                state = STATE_READY;
                return;
            }
            SystemClock.sleep(100L);
        } while (!groupsAdapter.isEmpty());
        state = STATE_EMPTY;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    public boolean isEmpty() {
        return state == STATE_EMPTY;
    }

    /**
     * Until run() has succeeded, callers get a fresh empty list rather than null.
     */
    public ArrayList<String> getContacts() {
        return state == STATE_READY ? contacts : (new ArrayList<String>());
    }

    public GroupsAdapter getAdapter() {
        return this.groupsAdapter;
    }
}

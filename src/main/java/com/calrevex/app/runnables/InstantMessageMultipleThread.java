/*
 * Sends one text message to each of a set of SIP recipients through the SIP service, from the
 * first stored profile's account, pausing MESSAGE_TIMEOUT ms between sends. Recipients are kept in
 * a HashSet, so a duplicate gets the message only once and the send order is not fixed. The state
 * becomes BROKEN when the collection constructor finds no profile or no service, or when the loop
 * hits a null pointer. Otherwise it becomes READY once run() ends.
 */
package com.calrevex.app.runnables;

import android.os.RemoteException;
import android.os.SystemClock;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.utils.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.annotation.Nullable;

public class InstantMessageMultipleThread extends CalrevexServiceThread {
    private static final int STATE_NOT_INIT = 0,
            STATE_READY = 1,
            STATE_BROKEN = 17;
    private static final int MESSAGE_TIMEOUT = 200;
    private int state = STATE_NOT_INIT;
    private SipProfile acc;
    private String message;
    private HashSet<String> toMessage;

    public InstantMessageMultipleThread(@Nullable ISipService service, String uris, String msg) {
        super(service);
        this.acc = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).get(0);
        // For example, "a,b,a" yields the set {a, b}; the parts are used as given, with no domain
        // appended.
        this.toMessage = new HashSet<>(Arrays.asList(uris.split(",")));
        this.message = msg;

        Log.i(getClass().getName(), "Instant message multiple thread started");
    }

    public InstantMessageMultipleThread(@Nullable ISipService service, Collection<String> uris, String msg) {
        super(service);
        // This constructor marks the thread broken instead of reading a missing profile, so run()
        // then sends nothing.
        if (SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).isEmpty() || service == null) {
            this.state = STATE_BROKEN;
        } else {
            this.acc = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).get(0);
        }
        this.toMessage = new HashSet<>();
        this.toMessage.addAll(uris);
        this.message = msg;

        Log.i(getClass().getName(), "Instant message multiple thread started");
    }

    public void run() {

        if (!isBroken()) {
            try {
                if (this.message != null && service != null) {
                    for (String recepient : this.toMessage) {
                        try {
                            // A RemoteException from one send is swallowed, and the loop moves on
                            // to the next recipient after the pause.
                            service.sendMessage(this.message, recepient, (int) acc.id);
                        } catch (RemoteException ignored) {
                        }
                        SystemClock.sleep(MESSAGE_TIMEOUT);
                    }
                }
            } catch (NullPointerException ex) {
                Log.e(getClass().getName(), "Null pointer exception while uploading", ex);
                state = STATE_BROKEN;
            } finally {
                // A null message still ends as READY, since nothing was sent and no exception set
                // BROKEN.
                if (!isBroken()) {
                    state = STATE_READY;
                }
            }
        }
    }

    public boolean isBroken() {
        return state == STATE_BROKEN;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }
}

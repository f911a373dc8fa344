/*
 * Invites a list of contacts to push-to-talk, then launches the PTT app on the fixed out-of-group
 * address. The constructor turns the comma-separated user parts into full addresses on the first
 * stored profile's domain. run() sends each address the "ptt:multicast" text through the SIP
 * service, 100 ms apart, and afterwards starts the app with the same mode extra and flags used for
 * group channels.
 */
package com.calrevex.app.runnables;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nullable;

public class StartPTTOnUserListThread extends CalrevexServiceThread {
    private SipProfile acc;
    private ArrayList<String> toPTT;
    private Context context;

    public StartPTTOnUserListThread(Context context, @Nullable ISipService service, String contacts) {
        super(service);
        this.context = context;
        this.acc = SipProfile.getAllProfiles(context, false).get(0);
        // For example, "1001,1002" on domain D gives ["1001@D", "1002@D"]. Parts are not trimmed,
        // so " 1002" keeps its leading space.
        this.toPTT = new ArrayList<>(Arrays.asList(contacts.split(",")));
        for (int i = 0; i < this.toPTT.size(); i++) {
            String contact = this.toPTT.get(i) + '@' + (this.acc.getSipDomain());
            this.toPTT.set(i, contact);
        }
    }

    @Override
    public void run() {
        for (String contact : this.toPTT) {
            // The id check is repeated for every contact; a negative id skips all sends, but the
            // launch below still runs.
            if (this.acc.id >= 0L) {
                try {
                    Log.e(getClass().getName(), "Calling: " + toPTT);
                    service.sendMessage("ptt:multicast", contact, this.acc.id);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "Service can't be called to make the call");
                }
                SystemClock.sleep(100);
            }
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.calrevex.ptt");
        // split never returns an empty list, so an empty input still launches PTT after messaging
        // one empty contact. Nothing is launched while the PTT app is not installed.
        if (!this.toPTT.isEmpty() && launchIntent != null) {
            launchIntent.putExtra("MODE", 16);
            launchIntent.putExtra("ADDRESS", "230.0.0.255"); //230.0.0.255 is always our address for PTT out of group
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            Log.e("PTT", "Address: 230.0.0.255");
            context.startActivity(launchIntent);
        }
        Thread.yield();
    }
}

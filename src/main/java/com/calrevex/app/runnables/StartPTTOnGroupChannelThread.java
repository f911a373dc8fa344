/*
 * Launches the separate PTT app for a group. run() looks up the group id through GroupManager, and
 * only for a known group does it fetch the app's launch intent and start it. For a nonzero group
 * id the intent carries a mode extra and an address built from the id, and it clears the task and
 * keeps no history. Group id 0 launches the app with the plain launch intent.
 */
package com.calrevex.app.runnables;

import android.content.Context;
import android.content.Intent;

import com.normetix.api.ISipService;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.model_managers.GroupManager;
import com.calrevex.app.utils.models.Group;

import javax.annotation.Nullable;

public class StartPTTOnGroupChannelThread extends CalrevexServiceThread {
    private int groupId = -1;
    private Context context;

    public StartPTTOnGroupChannelThread(Context context, @Nullable ISipService service, int groupId) {
        super(service);
        this.groupId = groupId;
        this.context = context;
        Log.i(getClass().getName(), "PTT on group channel started");
    }

    @Override
    public void run() {
        GroupManager groupManager = new GroupManager();
        Group group = groupManager.getGroupForId(this.groupId);
        if (group != null) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.calrevex.ptt");
            // Nothing to launch while the PTT app is not installed
            if (launchIntent == null) {
                return;
            }
            if (this.groupId != 0) {
                //PTT activity receives IP address 230.0.0.groupId
                launchIntent.putExtra("MODE", 16);
                launchIntent.putExtra("ADDRESS", "230.0.0." + String.valueOf(this.groupId));
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Log.e("PTT", "Address: 230.0.0." + String.valueOf(this.groupId));
            }
            context.startActivity(launchIntent);
        }
        Thread.yield();
    }
}

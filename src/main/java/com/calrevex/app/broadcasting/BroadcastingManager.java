/*
 * Turns a user's choice on a group into the launch of a push-to-video or push-to-talk activity.
 * showPTVChooser offers two modes. Receiving joins the group's broadcast or starts one when there
 * is none. Forcing asks for confirmation when a broadcast exists, then stops it on a worker thread
 * before opening the broadcasting screen. Every launch passes the group id under the key named by
 * the broadcasting_channel string resource, sets FLAG_ACTIVITY_NEW_TASK and uses request code -1.
 */
package com.calrevex.app.broadcasting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.broadcasting.ptt.PTTActivity;
import com.calrevex.app.broadcasting.ptv.PTVBroadcastingActivity;
import com.calrevex.app.broadcasting.ptv.PTVReceivingActivity;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.models.Group;

/**
 * Every dialog and activity here goes through CalrevexHome.getInstance(), which must be non-null
 * when these methods run.
 */
public class BroadcastingManager {
    /**
     * setItems reports the index of the tapped entry in options, so which is 0 or 1 here. Any
     * other value would mean the array and the switch no longer match, and it throws. The channel
     * is read from the group once, when the dialog is built.
     */
    public static void showPTVChooser(final Group group) {
        final int channel = group.getId();
        CharSequence options[] = new CharSequence[] {"PTV Receive", "PTV Force Broadcast"};

        AlertDialog.Builder builder = new AlertDialog.Builder(CalrevexHome.getInstance());
        builder.setTitle("Choose mode");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        boolean hasPTV = group.hasPTV();
                        startPTV(channel, hasPTV);
                        break;
                    }
                    case 1: {
                        // hasPTV is read when the item is tapped, not when the dialog was shown,
                        // so a broadcast that began in between is still caught.
                        boolean hasOngoingPTV = group.hasPTV();
                        forceStartPTV(channel, hasOngoingPTV);
                        break;
                    }
                    default: {
                        throw new RuntimeException("Unknown mode caught: " + String.valueOf(which));
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * With no ongoing broadcast there is nothing to drop, so the broadcasting activity opens at
     * once, without asking and without any stop request.
     */
    private static void forceStartPTV(final int channel, boolean hasOngoingPTV) {
        if (hasOngoingPTV) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CalrevexHome.getInstance());
            builder.setTitle("PTV Force Broadcast");
            builder.setMessage("There is an ongoing broadcast in this channel. " +
                    "Selected mode will drop it and start a new one. Proceed?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The server's answer comes through the main thread, so the request
                            // waits for it on another.
                            new Thread(new Runnable() {
                                public void run() {
                            // The stop runs before the intent is built and, as the note above
                            // says, waits for the server's answer, so the broadcasting activity
                            // opens only after the stop request has returned.
                            CalrevexApplication.getNetworkManager().stopPTV(channel, "stop");
                            Intent intent = new Intent(CalrevexHome.getInstance(),
                                    PTVBroadcastingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(CalrevexHome.getInstance().getString(R.string.broadcasting_channel), channel);
                            // A negative request code means onActivityResult is never called for
                            // this launch, so nothing here waits for a result from the
                            // broadcasting screen.
                            CalrevexHome.getInstance().startActivityForResult(intent, -1);
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closes the dialog without sending a stop request or opening any
                            // screen.
                            dialog.cancel();
                        }
                    })
                    .show();
        } else {
            Intent intent = new Intent(CalrevexHome.getInstance(),
                    PTVBroadcastingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(CalrevexHome.getInstance().getString(R.string.broadcasting_channel), channel);
            CalrevexHome.getInstance().startActivityForResult(intent, -1);
        }
    }

    /**
     * If the group has no broadcast to receive, the receive choice starts the user's own broadcast
     * instead, opening the same screen as the force mode.
     */
    private static void startPTV(int channel, boolean hasPTV) {
        if (hasPTV) {
            Intent intent = new Intent(CalrevexHome.getInstance(),
                    PTVReceivingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(CalrevexHome.getInstance().getString(R.string.broadcasting_channel), channel);
            CalrevexHome.getInstance().startActivityForResult(intent, -1);
        } else {
            Intent intent = new Intent(CalrevexHome.getInstance(),
                    PTVBroadcastingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(CalrevexHome.getInstance().getString(R.string.broadcasting_channel), channel);
            CalrevexHome.getInstance().startActivityForResult(intent, -1);
        }
    }

    public static void startPTT(Group group) {
        boolean hasPTT = group.hasPTT();
        Intent intent = new Intent(CalrevexHome.getInstance(),
                PTTActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The group id is the channel the PTT screen joins or starts; the operation extra below
        // picks which.
        intent.putExtra(CalrevexHome.getInstance().getString(R.string.broadcasting_channel), group.getId());
        // The operation code depends on whether the group already has a PTT.
        if (hasPTT) {
            intent.putExtra(CalrevexHome.getInstance().getString(R.string.broadcasting_operation),
                    PTTActivity.OPERATION_JOIN);
        } else {
            intent.putExtra(CalrevexHome.getInstance().getString(R.string.broadcasting_operation),
                    PTTActivity.OPERATION_START);
        }
        CalrevexHome.getInstance().startActivityForResult(intent, -1);
    }
}

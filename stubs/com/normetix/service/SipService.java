/*
 * Stand-in for the SIP library's service (com.normetix). Registration with a SIP server and call
 * media are not rebuilt: the account counts as registered while the service runs and is not
 * stopped or unregistered, calls go to the call log and messages to their threads. A message
 * arrives for the account when the service is started with ACTION_MESSAGE_RECEIVED and the
 * extras "from" (a SIP address) and "body".
 */
package com.normetix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog;

import com.calrevex.app.utils.notifications.NotificationsManager;
import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.api.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipService extends Service {
    public static final String ACTION_SIP_REQUEST_RESTART = "com.normetix.service.ACTION_SIP_REQUEST_RESTART";
    public static final String ACTION_OUTGOING_UNREGISTER = "com.normetix.service.ACTION_OUTGOING_UNREGISTER";
    public static final String ACTION_MESSAGE_RECEIVED = "com.normetix.service.ACTION_MESSAGE_RECEIVED";

    private static final Pattern BROADCAST_INVITATION = Pattern.compile("(PTT|PTV): broadcast at (\\d+)");

    private volatile boolean registered = true;

    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            registered = ACTION_SIP_REQUEST_RESTART.equals(intent.getAction());
        }
    };

    private final ISipService.Stub binder = new ISipService.Stub() {
        @Override
        public void makeCall(String callee, int accountId) {
            makeCallWithOptions(callee, accountId, null);
        }

        @Override
        public void makeCallWithOptions(String callee, int accountId, Bundle options) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, "<" + address(callee, accountId) + ">");
            values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            values.put(CallLog.Calls.DATE, System.currentTimeMillis());
            values.put(CallLog.Calls.DURATION, 0);
            values.put(CallLog.Calls.NEW, 0);
            values.put("account_id", accountId);
            getContentResolver().insert(SipManager.CALLLOG_URI, values);
        }

        @Override
        public void sendMessage(String message, String callee, long accountId) {
            store(address(callee, accountId), message, SipMessage.MESSAGE_TYPE_SENT);
        }

        @Override
        public SipProfileState getSipProfileState(int accountId) {
            return new SipProfileState(registered && SipProfile.getProfileFromDbId(SipService.this, accountId) != null);
        }

        @Override
        public void sipStop() {
            registered = false;
        }

        @Override
        public void forceStopService() {
            registered = false;
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_SIP_REQUEST_RESTART);
        filter.addAction(ACTION_OUTGOING_UNREGISTER);
        registerReceiver(registrationReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            final String from = SipUri.getCanonicalSipContact(intent.getStringExtra("from"));
            final String body = intent.getStringExtra("body");
            final Uri row = store(from, body, SipMessage.MESSAGE_TYPE_INBOX);
            // The notifications look the sender and groups up on the web server, off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    notifyReceived(row, from, body);
                }
            }).start();
        } else {
            registered = true;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(registrationReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void notifyReceived(Uri row, String from, String body) {
        Matcher invitation = BROADCAST_INVITATION.matcher(body);
        if (invitation.matches()) {
            int channel = Integer.parseInt(invitation.group(2));
            if ("PTT".equals(invitation.group(1))) {
                NotificationsManager.displayPTTCreatedNotification(channel);
            } else {
                NotificationsManager.displayPTVCreatedNotification(channel);
            }
        } else if (!SipNotifications.isViewingMessageFrom(from)) {
            Cursor c = getContentResolver().query(SipMessage.MESSAGE_URI, null, SipMessage.FIELD_ID + "=?",
                    new String[]{row.getLastPathSegment()}, null);
            try {
                c.moveToFirst();
                NotificationsManager.displayIncomingMessageNotification(new SipMessage(c));
            } finally {
                c.close();
            }
        }
    }

    private Uri store(String remote, String body, int type) {
        ContentValues values = new ContentValues();
        values.put(SipMessage.FIELD_FROM, remote);
        values.put(SipMessage.FIELD_FROM_FULL, "<" + remote + ">");
        values.put(SipMessage.FIELD_BODY, body);
        values.put(SipMessage.FIELD_MIME_TYPE, "text/plain");
        values.put(SipMessage.FIELD_TYPE, type);
        values.put(SipMessage.FIELD_DATE, System.currentTimeMillis());
        values.put(SipMessage.FIELD_READ, type == SipMessage.MESSAGE_TYPE_SENT);
        return getContentResolver().insert(SipMessage.MESSAGE_URI, values);
    }

    /**
     * The SIP address of a callee written as a number, a user, "user@host" or a SIP address: a
     * bare number or user is at the host of the calling account.
     */
    private String address(String callee, long accountId) {
        String contact = SipUri.getCanonicalSipContact(callee);
        if (contact.indexOf('@') < 0) {
            SipProfile account = SipProfile.getProfileFromDbId(this, accountId);
            contact += "@" + (account == null ? "" : account.getSipDomain());
        }
        return contact;
    }
}

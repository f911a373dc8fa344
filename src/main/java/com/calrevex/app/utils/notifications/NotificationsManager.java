/*
 * Posts and removes the app's Android notifications through static methods, each of which fetches
 * the system NotificationManager from the application context. Each kind of notification has a
 * fixed id: authentication status, voice recording, a running PTT session, and the latest message,
 * plus one id per channel for PTT and PTV session prompts. Posting again under an id replaces the
 * current notification, and cancelling that id removes it. The authentication notification is
 * first attached to a service's foreground state and later rewritten in place by the update
 * method. Message notifications appear only after an avatar download finishes.
 */
package com.calrevex.app.utils.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.normetix.api.SipMessage;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.CalrevexService;
import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingStateMachine;
import com.calrevex.app.broadcasting.ptt.PTTActivity;
import com.calrevex.app.broadcasting.ptt.Player;
import com.calrevex.app.broadcasting.ptv.PTVReceivingActivity;
import com.calrevex.app.network.NetworkApi;
import com.calrevex.app.network.VolleySingleton;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.model_managers.ContactsManager;
import com.calrevex.app.utils.model_managers.GroupManager;
import com.calrevex.app.utils.models.Group;
import com.calrevex.app.utils.models.Contact;

public class NotificationsManager {

    public static final int AUTHENTICATION_STATUS_NOTIFICATION = 1;
    private static final int VOICE_RECORDING_NOTIFICATION = 2;
    private static final int PTT_RUNNING_NOTIFICATION = 3;
    private static final int MESSAGE_NOTIFICATION = 4;

    /**
     * Per-channel ids are the base plus the channel, so channel 5 gives 261 for PTT and 517 for
     * PTV. The two ranges stay apart only for channels 0 to 255: channel 256 would give PTT id
     * 512, the same as PTV channel 0.
     */
    private static final int PTT_CREATED_NOTIFICATION_BASE = 256;
    private static final int PTV_CREATED_NOTIFICATION_BASE = 512;

    /**
     * Must run before updateAuthenticationStatus. It makes the service a foreground service with
     * an ongoing notification saying SIP is not yet valid, which the update then rewrites under
     * the same id.
     */
    public static void displayForegroundAuthenticationStatus(CalrevexService service){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(CalrevexApplication.getAppContext());
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle("Authentication initiated");
        mBuilder.setTicker("Authentication initiated");
        mBuilder.setContentText("SIP: invalid for call");
        mBuilder.setOngoing(true);
        Notification notification = mBuilder.build();
        service.startForeground(AUTHENTICATION_STATUS_NOTIFICATION, notification);
    }

    public static void updateAuthenticationStatus(int approved,  boolean isSIPValid){
        String title = "";
        // Only the two NetworkApi login codes get their own title. Any other value is shown as
        // "Account invalid".
        switch (approved){
            case NetworkApi.LOGIN_UNAPPROVED:
                title = title+"Credentials not approved yet";
                break;
            case NetworkApi.LOGIN_APPROVED:
                title=title+"Login successful";
                break;
            default:
                title=title+"Account invalid";
        }

        String content = "";
        int color;
        // The color depends only on SIP validity, not on the login result, so an approved login
        // still shows the selector color while SIP is invalid.
        if(isSIPValid){
            content=content+"SIP: valid for call";
            color = CalrevexApplication.getAppContext().getResources().getColor(R.color.accent);
        }else{
            content=content+"SIP: invalid for call";
            color = CalrevexApplication.getAppContext().getResources().getColor(R.color.colorPrimarySelector);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(CalrevexApplication.getAppContext())
                        .setContentTitle(title)
                        .setTicker(title)
                        .setContentText(content)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .setColor(color);
        NotificationManager mNotificationManager =
                (NotificationManager) CalrevexApplication.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the foreground id replaces the notification shown by
        // displayForegroundAuthenticationStatus instead of adding a second one.
        mNotificationManager.notify(AUTHENTICATION_STATUS_NOTIFICATION, mBuilder.build());
    }

    /**
     * Posts an ongoing, high-priority notice that stays until hideVoiceRecordingNotification
     * cancels the same id. Calling this twice just replaces the first notice.
     */
    public static void displayVoiceRecordingNotification(){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(CalrevexApplication.getAppContext())
                        .setContentTitle("Voice recording in progress")
                        .setTicker("Voice recording in progress")
                        .setContentText("Capturing a voice recording...")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setOngoing(true)
                        .setColor(CalrevexApplication.getAppContext().getResources().getColor(R.color.accent));

        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The vibration pattern is empty, so this adds no vibration by itself. It is applied only
        // from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVibrate(new long[0]);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) CalrevexApplication.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(VOICE_RECORDING_NOTIFICATION, mBuilder.build());
    }

    public static void hideVoiceRecordingNotification(){
        NotificationManager mNotificationManager =
                (NotificationManager) CalrevexApplication.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(VOICE_RECORDING_NOTIFICATION);
    }

    /**
     * Looks the sender up as a known contact, downloads its avatar and only then posts the
     * notification, so this method returns before anything is shown. If no contact matches the
     * user name, nothing is posted at all.
     */
    public static void displayIncomingMessageNotification(final SipMessage msg){
        final Context context = CalrevexApplication.getAppContext();
        String sipNumber = msg.getRemoteNumber();
        String sipName;
        // Reduces the remote address to a user name. When the address contains "sip:", the first
        // four characters are dropped, and everything from the first '@' on is cut. For example,
        // "sip:ops@d" and "ops@d" both give "ops", and a bare "ops" is kept as is.
        if(sipNumber.contains("sip:")){
            if(sipNumber.contains("@")){
                sipName = sipNumber.substring(4, sipNumber.indexOf("@"));
            }else{
                sipName = sipNumber.substring(4);
            }
        }else{
            if(sipNumber.contains("@")){
                sipName = sipNumber.substring(0, sipNumber.indexOf("@"));
            }else{
                sipName = sipNumber;
            }
        }
        // Copied into a final local so the anonymous callbacks below can capture it.
        final String username = sipName;

        Intent intent = new Intent(CalrevexApplication.getAppContext(), CalrevexHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the message opens the home screen in a new task.
        final PendingIntent contentIntent =
                PendingIntent.getActivity(
                        CalrevexApplication.getAppContext(),
                        0,
                        intent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        // A fresh ContactsManager is built for each message to look up the user name.
        ContactsManager contactsManager = new ContactsManager();
        Contact contact = contactsManager.getContactForUserName(username);
        if(contact != null) {
            // Uses the same address rule as Contact.getPreviewRequest: a stored preview joined to
            // the base link by '//', otherwise a generated image keyed by id % 1000.
            String imageLink;
            if (contact.getPreview() != null && !contact.getPreview().equals("")) {
                imageLink = CalrevexApplication.getNetworkManager().getBaseLink() + "//" + contact.getPreview();
            } else {
                imageLink = "https://unsplash.it/96?image=" + String.valueOf(contact.getId() % 1000);
            }

            ImageRequest imageRequest = new ImageRequest(imageLink,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // On success the downloaded bitmap becomes the large icon and the time
                            // is set explicitly. Because onlyAlertOnce is set, updating a message
                            // notification that is still showing does not alert again.
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context)
                                            .setContentTitle(username)
                                            .setTicker(username)
                                            .setContentText(msg.getBody())
                                            .setLargeIcon(response)
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setWhen(System.currentTimeMillis())
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .setAutoCancel(true)
                                            .setOnlyAlertOnce(true)
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setContentIntent(contentIntent);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setVibrate(new long[0]);
                            }
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setCategory(Notification.CATEGORY_EVENT);
                                mBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
                            }
                            NotificationManager mNotificationManager =
                                    (NotificationManager) CalrevexApplication.getAppContext()
                                            .getSystemService(Context.NOTIFICATION_SERVICE);
                            // Every message uses the same id, so a new message replaces the
                            // previous one rather than stacking.
                            mNotificationManager.notify(MESSAGE_NOTIFICATION, mBuilder.build());
                        }
                    }, 96, 96, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the same text is posted without a large icon or explicit
                            // time, and with onlyAlertOnce off. Each such message therefore alerts
                            // even while an earlier one is still showing.
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context)
                                            .setContentTitle(username)
                                            .setTicker(username)
                                            .setContentText(msg.getBody())
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .setAutoCancel(true)
                                            .setOnlyAlertOnce(false)
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setContentIntent(contentIntent);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setVibrate(new long[0]);
                            }
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setCategory(Notification.CATEGORY_EVENT);
                                mBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
                            }
                            NotificationManager mNotificationManager =
                                    (NotificationManager) CalrevexApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(MESSAGE_NOTIFICATION, mBuilder.build());
                        }
                    });
            // Nothing is shown until this queued request reaches one of the two callbacks above.
            VolleySingleton.getInstance(CalrevexApplication.getAppContext()).addToRequestQueue(imageRequest);
        }
    }

    /**
     * Cancels the single message id. Since all messages share it, this removes whichever message
     * is currently shown.
     */
    public static void hideIncomingMessageNotification(){
        NotificationManager mNotificationManager =
                (NotificationManager) CalrevexApplication.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(MESSAGE_NOTIFICATION);
    }

    /**
     * Posts a join prompt for channel ch. Both the tap and the action button open PTTActivity
     * carrying the channel and the join operation.
     */
    public static void displayPTTCreatedNotification(int ch){

        Context context = CalrevexApplication.getAppContext();
        Intent startPTTIntent = new Intent(context, PTTActivity.class);
        startPTTIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startPTTIntent.putExtra(context.getString(R.string.broadcasting_channel), ch);
        // Both extras are keyed by string resources, so the receiving activity must read them with
        // the same keys.
        startPTTIntent.putExtra(context.getString(R.string.broadcasting_operation), PTTActivity.OPERATION_JOIN);

        // One pending intent per channel, so each prompt joins its own
        PendingIntent contentIntent =
                PendingIntent.getActivity(context,
                                      ch,
                                      startPTTIntent,
                                      0);

        // Unknown when the group list can't be fetched; the channel number stands in for its name
        Group group = new GroupManager().getGroupForId(ch);

        // The text uses the group name when the lookup found one, otherwise the channel number, as
        // in "New session at channel: 7". With flags 0 above, an existing pending intent for the
        // same channel is reused as is. This works because its extras depend only on ch.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("PTT session started")
                .setTicker("PTT session started")
                .setContentText("New session at channel: "+(group != null ? group.getName() : String.valueOf(ch)))
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ptt_notif_icon, "Join PTT session", contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(context.getResources().getColor(R.color.etc_orange))
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVibrate(new long[0]);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_EVENT);
            mBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }

        Notification notification = mBuilder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Cancelling first makes the next notify a fresh post. The prompt then sounds and vibrates
        // again even though onlyAlertOnce is set and a prompt for this channel may still be
        // showing.
        hidePTTCreatedNotification(ch);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(PTT_CREATED_NOTIFICATION_BASE+ch, notification);
    }

    /**
     * Removes only this channel's PTT prompt. Prompts for other channels, and the PTV prompt with
     * the same channel number, stay.
     */
    public static void hidePTTCreatedNotification(int ch){
        NotificationManager mNotificationManager =
                (NotificationManager) CalrevexApplication.getAppContext()
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(PTT_CREATED_NOTIFICATION_BASE+ch);
    }

    /**
     * Follows the same flow as the PTT prompt but opens PTVReceivingActivity with only the channel
     * extra and no operation. Its pending intent shares request code ch with the PTT one. The two
     * still stay separate because they target different activities.
     */
    public static void displayPTVCreatedNotification(int ch){

        Context context = CalrevexApplication.getAppContext();
        Intent startPTVIntent = new Intent(context, PTVReceivingActivity.class);
        startPTVIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startPTVIntent.putExtra(context.getString(R.string.broadcasting_channel), ch);

        PendingIntent contentIntent =
                PendingIntent.getActivity(context,
                        ch,
                        startPTVIntent,
                        0);

        // A fresh GroupManager is built per call. A null group makes the text fall back to the
        // channel number.
        Group group = new GroupManager().getGroupForId(ch);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("PTV session started")
                .setTicker("PTV session started")
                .setContentText("New session at channel: "+(group != null ? group.getName() : String.valueOf(ch)))
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_capture_video, "Join PTV session", contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(context.getResources().getColor(R.color.etc_orange))
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVibrate(new long[0]);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_EVENT);
            mBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }

        Notification notification = mBuilder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Cancelled before posting so the new post alerts again despite onlyAlertOnce.
        hidePTVCreatedNotification(ch);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(PTV_CREATED_NOTIFICATION_BASE+ch, notification);
    }

    /**
     * Cancels by the PTV base plus the channel, so channel 5 cancels id 517.
     */
    public static void hidePTVCreatedNotification(int ch){
        NotificationManager mNotificationManager =
                (NotificationManager) CalrevexApplication.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(PTV_CREATED_NOTIFICATION_BASE+ch);
    }

    /**
     * Builds the ongoing "PTT running" notice for the channel the broadcasting state machine
     * currently holds, so that channel must be set before this runs. The notice is handed to
     * player.startForeground under the PTT-running id.
     */
    public static void displayPTTRunningNotification(Player player){
        int ch = BroadcastingStateMachine.getInstance().getPTTChannel();
        // Falls back to the channel number when the group isn't known, as the session prompts do.
        Group group = new GroupManager().getGroupForId(ch);

        Notification notification = new NotificationCompat.Builder(CalrevexApplication.getAppContext())
                .setContentTitle("PTT running")
                .setTicker("PTT running")
                .setContentText("Listening to channel: "+(group != null ? group.getName() : String.valueOf(ch)))
                .setOngoing(true)
                .setSmallIcon(R.drawable.ptt_notif_icon)
                .setColor(CalrevexApplication.getAppContext().getResources().getColor(R.color.accent))
                .build();
        player.startForeground(PTT_RUNNING_NOTIFICATION, notification);
    }
}

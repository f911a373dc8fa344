/*
 * Robolectric tests that drive the home screen, the file picker, the share activity and the
 * SipService held by the Host rule, then check the outcome by reading the messages table. Incoming
 * messages are injected by handing SipService a message-received intent, and sent ones are read
 * back through thread(), which selects rows by the other party. openThread taps a user, presses
 * the dialog's contact-messaging button and idles the main looper so the messaging dialog exists
 * before a test touches it. Work that finishes off the UI thread is awaited with Host.waitFor
 * instead of being asserted at once.
 */
package com.calrevex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.CalrevexShare;
import com.calrevex.app.ui.messages.ContactMessagingFragment;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.normetix.api.SipMessage;
import com.normetix.service.SipService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Rule
    public final Host host = new Host();

    private CalrevexHome home;

    @Before
    public void enterHome() throws Exception {
        // Each test starts from a freshly entered home activity, kept so shadowOf(home) can catch
        // the activities it starts and feed results back.
        home = Host.enterHome().get();
    }

    @Test
    public void aThreadIsReadOnOpeningAndSendsOnlyText() throws Exception {
        receive("sip:bob@localhost", "Are you there?");
        Dialog thread = openThread("bob");
        // Index 2 is the read column of thread(); "1" shows that opening the thread marked the
        // received message as read.
        assertEquals("1", thread("sip:bob@localhost").get(0)[2]);
        Host.listShowing(thread.getWindow().getDecorView(), "Are you there?");

        EditText text = Host.first(EditText.class, thread.getWindow().getDecorView());
        text.setText("On my way");
        assertTrue(thread.findViewById(R.id.message_send).isEnabled());
        thread.findViewById(R.id.message_send).performClick();
        // The sent text is row 1 of bob's thread, after the received one at row 0, because
        // thread() orders by _id and selects both directions by the same sender value.
        assertEquals("On my way", thread("sip:bob@localhost").get(1)[0]);
        // The test expects the send button to be disabled again once the text has gone.
        assertFalse(thread.findViewById(R.id.message_send).isEnabled());
    }

    @Test
    public void aPickedFileIsUploadedAndItsLinkSent() throws Exception {
        // The file goes under external storage because the picker lists that folder.
        File note = new File(Environment.getExternalStorageDirectory(), "note.txt");
        try (FileWriter writer = new FileWriter(note)) {
            writer.write("Gate code 4711\n");
        }
        Dialog thread = openThread("bob");
        thread.findViewById(R.id.message_attach_file).performClick();
        // The attach button starts the picker for a result from home; its intent is replayed into
        // a launched FilePickerActivity, and the picker's result intent is handed back to home, as
        // a device would route it.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity picker = Host.launch(FilePickerActivity.class, pick).get();
        Host.tap(picker, "note.txt");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The upload and the send finish in the background, so the test waits until a row appears
        // in bob's thread.
        Host.waitFor("the link", () -> !thread("sip:bob@localhost").isEmpty());
        assertEquals("alice sent a file: http://localhost/files/alice/note.txt", thread("sip:bob@localhost").get(0)[0]);
    }

    @Test
    public void holdingTheMicRecordsAVoiceMessageWithItsNotification() throws Exception {
        Dialog thread = openThread("carol");
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        View mic = thread.findViewById(R.id.message_attach_voice);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; pressing
        // the mic posts notification 2, and releasing it must remove that notification.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Voice recording in progress", title(shadowOf(notifications).getNotification(2)));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void aGroupMessageGoesToEachMember() throws Exception {
        // Long-pressing the first user and then tapping carol selects both, so the Message button
        // addresses bob and carol together.
        ListView users = Host.listShowing(home, "bob");
        Host.longPress(users, 0);
        Host.tap(home, "carol");
        Host.fab(home, "Message").performClick();
        // Idling the main looper lets the dialog opened by the button be created before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog message = ShadowDialog.getLatestDialog();
        ((EditText) message.findViewById(R.id.message_text)).setText("Meeting at noon");
        message.findViewById(R.id.message_send).performClick();
        // The sends pause between recipients, off the UI thread: the tap returns before the second
        assertTrue(thread("sip:bob@localhost").isEmpty() || thread("sip:carol@localhost").isEmpty());
        // Waiting for both threads covers the pause between recipients, which would make an
        // immediate check flaky.
        Host.waitFor("both messages", () -> !thread("sip:bob@localhost").isEmpty() && !thread("sip:carol@localhost").isEmpty());
        assertEquals("Meeting at noon", thread("sip:bob@localhost").get(0)[0]);
        assertEquals("Meeting at noon", thread("sip:carol@localhost").get(0)[0]);
    }

    @Test
    public void incomingMessagesAreNotifiedUnlessTheirThreadIsShown() throws Exception {
        final NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        receive("sip:carol@localhost", "Call me");
        // Message notifications use id 4 and carry the sender's name as title and the body as
        // text.
        Host.waitFor("the message notification", () -> shadowOf(notifications).getNotification(4) != null);
        assertEquals("carol", title(shadowOf(notifications).getNotification(4)));
        assertEquals("Call me", shadowOf(notifications).getNotification(4).extras.getString(Notification.EXTRA_TEXT));

        // Clearing everything first means a missing id 4 later can only be because bob's thread
        // was on screen.
        notifications.cancelAll();
        openThread("bob");
        receive("sip:bob@localhost", "Seen it?");
        receive("sip:bob@localhost", "PTT: broadcast at 1");
        // Invitations are keyed by kind and channel: PTT uses 256 plus the channel and PTV 512
        // plus it, so "PTT: broadcast at 1" is id 257 and "PTV: broadcast at 2" is id 514.
        Host.waitFor("the invitation", () -> shadowOf(notifications).getNotification(256 + 1) != null);
        Notification invitation = shadowOf(notifications).getNotification(256 + 1);
        assertEquals("PTT session started", title(invitation));
        assertEquals("Join PTT session", invitation.actions[0].title);
        // "Seen it?" arrived while bob's thread was shown, so no message notification was posted
        // for it.
        assertNull(shadowOf(notifications).getNotification(4));

        receive("sip:bob@localhost", "PTV: broadcast at 2");
        Host.waitFor("the video invitation", () -> shadowOf(notifications).getNotification(512 + 2) != null);
        assertEquals("PTV session started", title(shadowOf(notifications).getNotification(512 + 2)));

        // An invitation to another channel joins that one
        receive("sip:bob@localhost", "PTT: broadcast at 2");
        receive("sip:bob@localhost", "PTV: broadcast at 1");
        Host.waitFor("the other invitations", () -> shadowOf(notifications).getNotification(256 + 2) != null
                && shadowOf(notifications).getNotification(512 + 1) != null);
        // Each invitation's content intent carries its own channel, so the PTT invitation for
        // channel 2 opens channel 2 even though channel 1 was announced before.
        assertEquals(2, channel(shadowOf(notifications).getNotification(256 + 2)));
        assertEquals(1, channel(shadowOf(notifications).getNotification(512 + 1)));
    }

    @Test
    public void aSharedFileGoesToThePickedContactsAndGroupMembers() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        try (FileWriter writer = new FileWriter(photo)) {
            writer.write("not really a photo");
        }
        Activity share = Host.launch(CalrevexShare.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).get();
        // The share activity shows contacts and groups; picking the second contact and the group
        // "Field" is expected to reach both carol and bob.
        ListView contacts = Host.listShowing(share, "carol");
        ListView groups = Host.listShowing(share, "Field");
        Host.longPress(contacts, 1);
        Host.tap(share, "Field");
        Host.tapDescribed(share, "Share");

        Host.waitFor("the links", () -> !thread("sip:bob@localhost").isEmpty() && !thread("sip:carol@localhost").isEmpty());
        assertEquals("alice sent a file: http://localhost/files/alice/photo.jpg", thread("sip:carol@localhost").get(0)[0]);
        assertEquals("alice sent a file: http://localhost/files/alice/photo.jpg", thread("sip:bob@localhost").get(0)[0]);
    }

    private Dialog openThread(String user) {
        Host.tap(home, user);
        ShadowDialog.getLatestDialog().findViewById(R.id.message_contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null fragment instance confirms the messaging screen was really built.
        assertTrue(ContactMessagingFragment.getInstance() != null);
        return ShadowDialog.getLatestDialog();
    }

    private void receive(String from, String body) {
        // The flags are 0 and the start id is 2, as a service would receive them from the system.
        host.sipService.onStartCommand(new Intent(SipService.ACTION_MESSAGE_RECEIVED)
                .putExtra("from", from).putExtra("body", body), 0, 2);
    }

    /**
     * Body, type and read state of the messages with the contact, oldest first.
     */
    static List<String[]> thread(String contact) {
        List<String[]> messages = new ArrayList<>();
        Cursor c = Host.app().getContentResolver().query(SipMessage.MESSAGE_URI, null, "sender=?",
                new String[]{contact}, "_id ASC");
        while (c.moveToNext()) {
            messages.add(new String[]{c.getString(c.getColumnIndex("body")), c.getString(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("read"))});
        }
        c.close();
        return messages;
    }

    private static int channel(Notification invitation) {
        // -1 comes back when the invitation's intent has no channel extra.
        return shadowOf(invitation.contentIntent).getSavedIntent().getIntExtra("broadcasting_channel", -1);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }
}

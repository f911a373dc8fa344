/*
 * Robolectric tests of the app's PTT and PTV broadcasting, driven from the home screen the way a
 * user reaches it. Before each test the home activity is entered, and tests then tap, long-press
 * and pick dialog items, play the other side through Host.otherUser, and launch the broadcasting
 * activities with the intents the home screen started. Robolectric shadows supply the microphone,
 * the audio output, the video decoder and the display surface. Much of the work runs on background
 * threads, so each test polls a condition with Host.waitFor instead of asserting at once. The
 * private helpers at the end build surfaces, send multicast video fragments and find session
 * threads.
 */
package com.calrevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevex.app.broadcasting.BroadcastingSettingsActivity;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.broadcasting.ptt.KeepAliveThread;
import com.calrevex.app.broadcasting.ptt.PTTActivity;
import com.calrevex.app.broadcasting.ptt.Player;
import com.calrevex.app.broadcasting.ptt.Recorder;
import com.calrevex.app.broadcasting.ptv.PTVBroadcastingActivity;
import com.calrevex.app.broadcasting.ptv.PTVReceivingActivity;
import com.calrevex.app.broadcasting.ptv.Receiver;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.broadcasting.AudioBroadcastingTabFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastingTest {
    @Rule
    public final Host host = new Host();

    /**
     * Kept, not only the activity, because the search tests deliver ACTION_SEARCH intents to the
     * running home activity through controller.newIntent.
     */
    private ActivityController<CalrevexHome> controller;
    private CalrevexHome home;

    @Before
    public void enterHome() throws Exception {
        // Runs before every test, so each test starts on a freshly entered home screen with its
        // own controller and activity.
        controller = Host.enterHome();
        home = controller.get();
    }

    @Test
    public void pttStartedOnAGroupInvitesItsMembersAndRuns() throws Exception {
        pickGroupAction("Field", "PTT session");
        Intent start = Host.started(home, PTTActivity.class.getName());
        // The -1 default makes a missing operation extra fail the comparison instead of passing by
        // accident.
        assertEquals(PTTActivity.OPERATION_START, start.getIntExtra("broadcasting_operation", -1));
        // The player is started before the PTT screen is launched, so the screen has a running
        // Player to work with, and the returned reference is later checked for its foreground
        // notification.
        final Player player = Host.runPlayer();
        Host.launch(PTTActivity.class, start);

        Host.waitFor("the invitation", () -> !MessagingTest.thread("sip:bob@localhost").isEmpty());
        assertEquals("PTT: broadcast at 2", MessagingTest.thread("sip:bob@localhost").get(0)[0]);
        // Bob joining channel 2 must not answer "ERROR", which shows the session announced in the
        // invitation exists on the server.
        assertTrue(!"ERROR".equals(Host.otherUser("bob", "group.join_ptt", "channel=2")));
        Host.waitFor("the running player", () -> shadowOf(player).getLastForegroundNotification() != null);
        assertEquals("PTT running", shadowOf(player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aJoinedPttPlaysWhatTheOtherSideSaysAndHoldsTheMicMeanwhile() throws Exception {
        // The other side starts a PTT broadcast on channel 2 with a fresh random key before the
        // list is opened, so "Field" is offered for joining.
        Host.otherUser("bob", "group.start_ptt", "channel=2&key=" + newKey());
        Host.openDrawer(home);
        Host.tap(home, "Broadcasting");
        Host.listShowing(home, "Field");
        Host.tap(home, "Field");
        Intent join = Host.started(home, PTTActivity.class.getName());
        assertEquals(PTTActivity.OPERATION_JOIN, join.getIntExtra("broadcasting_operation", -1));
        Host.runPlayer();
        final Activity ptt = Host.launch(PTTActivity.class, join).get();
        final ImageView mic = (ImageView) ptt.findViewById(R.id.microphone_image);
        Host.waitFor("the joined session", () -> mic.getDrawable() != null);

        final byte[] spoken = new byte[640];
        // Each byte is i * 7 truncated to a byte, for example i = 40 gives 280, which wraps to 24,
        // so the frame has no short repeating pattern and a played frame can only match if it came
        // through intact.
        for (int i = 0; i < spoken.length; i++) {
            spoken[i] = (byte) (i * 7);
        }
        ShadowAudioRecord.setSource(new Microphone(spoken));
        final AtomicReference<byte[]> played = new AtomicReference<>();
        // compareAndSet from null keeps only the first frame the audio track plays; later frames
        // from the audio thread are ignored.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.compareAndSet(null, audio));
        // A second Recorder in the same process plays the other side, sending the microphone frame
        // into the session this device joined.
        Recorder otherSide = new Recorder(Host.app());
        otherSide.start();
        otherSide.resumeAudio();
        try {
            Host.waitFor("the played frame", () -> played.get() != null);
            assertArrayEquals(spoken, played.get());
            // While the other side talks, the mic image must switch to the disabled drawable,
            // showing the mic is held.
            Host.waitFor("the held mic", () -> shadowOf(mic.getDrawable()).getCreatedFromResId() == R.drawable.microphone_disabled_image);
        } finally {
            // Shut down in finally so the other side's recorder thread ends even when a wait or
            // assertion fails.
            otherSide.shutdown();
        }
    }

    @Test
    public void joiningWhereNothingIsBroadcastFails() throws Exception {
        Host.runPlayer();
        // Channel 1 has no broadcast in this test, so the join on it must fail and the activity
        // finish.
        Activity ptt = Host.launch(PTTActivity.class, new Intent(home, PTTActivity.class)
                .putExtra("broadcasting_channel", 1).putExtra("broadcasting_operation", PTTActivity.OPERATION_JOIN)).get();
        Host.waitFor("the failure", AccountTest.finishing(ptt));
        assertEquals("PTT join operation failed", ShadowToast.getTextOfLatestToast());

        Activity ptv = Host.launch(PTVReceivingActivity.class, new Intent(home, PTVReceivingActivity.class)
                .putExtra("broadcasting_channel", 1)).get();
        Host.waitFor("the video failure", AccountTest.finishing(ptv));
        assertEquals("PTV join operation failed", ShadowToast.getTextOfLatestToast());

        // Nothing of either session starts after its failure
        Thread.sleep(300);
        // The sleep gives background threads time to act after the failure, and idling the main
        // looper then runs anything they posted, so a late start would show up in the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sessionThreads().isEmpty());
        assertEquals(View.GONE, ptv.findViewById(R.id.playMovie_afl).getVisibility());
        // Drains the queue of started services one by one until it returns null; none of them may
        // be the Player.
        for (Intent started = shadowOf(Host.app()).getNextStartedService(); started != null;
             started = shadowOf(Host.app()).getNextStartedService()) {
            assertTrue(!new ComponentName(Host.app(), Player.class).equals(started.getComponent()));
        }
    }

    @Test
    public void theMicWaitsForThePlayer() throws Exception {
        Host.otherUser("bob", "group.start_ptt", "channel=2&key=" + newKey());
        // With the Player not bindable, the joined session never gets its player, which this test
        // uses to check the mic stays usable only after the player.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), Player.class));
        Activity ptt = Host.launch(PTTActivity.class, new Intent(home, PTTActivity.class)
                .putExtra("broadcasting_channel", 2).putExtra("broadcasting_operation", PTTActivity.OPERATION_JOIN)).get();
        final ImageView mic = (ImageView) ptt.findViewById(R.id.microphone_image);
        Host.waitFor("the joined session", () -> mic.getDrawable() != null);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The press on the mic leaves the normal image in place instead of a pressed or held one,
        // because the player never connected.
        assertEquals(R.drawable.microphone_normal_image, shadowOf(mic.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aReconnectedPttReplacesTheThreadsOfTheLostConnection() throws Exception {
        Host.otherUser("bob", "group.start_ptt", "channel=2&key=" + newKey());
        Host.runPlayer();
        Host.launch(PTTActivity.class, new Intent(home, PTTActivity.class)
                .putExtra("broadcasting_channel", 2).putExtra("broadcasting_operation", PTTActivity.OPERATION_JOIN));
        // Two threads, the recorder and the keep-alive thread of the joined session, are expected
        // before the connection is dropped.
        Host.waitFor("the session's threads", () -> sessionThreads().size() == 2);
        final Set<Thread> lost = sessionThreads();

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the loss of connectivity is shown to the app; the test then
        // waits until a service connection has been unbound.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.waitFor("the lost connection", () -> !shadowOf(Host.app()).getUnboundServiceConnections().isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // First some thread outside the lost set must appear, then all lost threads must be gone,
        // so new threads replace the old rather than both running together.
        Host.waitFor("the threads of the new connection", () -> !lost.containsAll(sessionThreads()));
        Host.waitFor("the end of the old ones", () -> Collections.disjoint(lost, sessionThreads()));
    }

    @Test
    public void aPtvBroadcastIsReassembledDecryptedAndDecodedByTheReceiver() throws Exception {
        ShadowAudioRecord.setSource(new Microphone(new byte[640]));
        final AtomicReference<byte[]> decoded = new AtomicReference<>();
        // The decoder copies the first input buffer it is given, its remaining bytes, into
        // decoded; later buffers are dropped by compareAndSet.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            byte[] packet = new byte[in.remaining()];
            in.get(packet);
            decoded.compareAndSet(null, packet);
        }));
        pickGroupAction("Dispatch", "PTV session");
        // Picks the first item of the dialog shown for the PTV action, which leads to the started
        // PTVBroadcastingActivity.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ActivityController<PTVBroadcastingActivity> cameraScreen = Host.launch(PTVBroadcastingActivity.class,
                Host.started(home, PTVBroadcastingActivity.class.getName()));
        final PTVBroadcastingActivity camera = cameraScreen.get();
        // The camera's encoder hands on its codec data, as it does once it runs
        camera.csd0Ready(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 103, 66, -128, 30}));
        camera.csd1Ready(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 104, -50, 6, -30}));
        Host.waitFor("the invitation", () -> !MessagingTest.thread("sip:carol@localhost").isEmpty());
        assertEquals("PTV: broadcast at 1", MessagingTest.thread("sip:carol@localhost").get(0)[0]);

        ActivityController<PTVReceivingActivity> receiving = Host.launch(PTVReceivingActivity.class,
                new Intent(home, PTVReceivingActivity.class).putExtra("broadcasting_channel", 1));
        final PTVReceivingActivity screen = receiving.get();
        Host.waitFor("the receiver's surface", () -> screen.findViewById(R.id.playMovie_afl).isShown());
        showSurface(screen);
        final byte[] frame = new byte[3000];
        Arrays.fill(frame, (byte) 42);
        frame[4] = 101;
        // The frame is sent again on every poll, so a fragment sent before the receiver was ready
        // does not leave the test waiting forever.
        Host.waitFor("the decoded frame", () -> {
            camera.packetReady(frame);
            return decoded.get() != null;
        });
        assertArrayEquals(frame, decoded.get());

        // The sound comes back after the receiving screen was away
        receiving.pause();
        // Pausing the receiving screen must end its audio receiver thread; the audio listener is
        // added only after that, so only sound played after resume counts.
        Host.waitFor("the paused sound", () -> threadsOf("AudioReceiverThread").isEmpty());
        final AtomicReference<byte[]> heard = new AtomicReference<>();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> heard.compareAndSet(null, audio));
        receiving.resume();
        Host.waitFor("the sound", () -> heard.get() != null);

        // Leaving the camera ends the broadcast on the server
        cameraScreen.pause().stop().destroy();
        // Destroying the camera screen must end the broadcast, after which carol's join on channel
        // 1 answers "ERROR".
        Host.waitFor("the end of the broadcast", () -> "ERROR".equals(Host.otherUser("carol", "group.join_ptv", "channel=1")));
    }

    @Test
    public void nothingIsDecodedOntoASurfaceThatIsGone() throws Exception {
        final AtomicReference<byte[]> decoded = new AtomicReference<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> decoded.compareAndSet(null, new byte[in.remaining()])));
        // Bob starts a PTV broadcast with codec data already given, so the receiving screen can
        // set up without a broadcasting camera in this device.
        Host.otherUser("bob", "group.start_ptv", "channel=1&key=" + newKey() + "&csd0=AAAAAWc&csd1=AAAAAWg");
        final PTVReceivingActivity screen = Host.launch(PTVReceivingActivity.class,
                new Intent(home, PTVReceivingActivity.class).putExtra("broadcasting_channel", 1)).get();
        Host.waitFor("the receiver's surface", () -> screen.findViewById(R.id.playMovie_afl).isShown());
        ShadowSurfaceView.FakeSurfaceHolder holder = showSurface(screen);
        // Each registered callback is told the surface is destroyed, as when the view leaves the
        // screen.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        Host.waitFor("the receiving state", () -> "Receiving frames".equals(
                ((TextView) screen.findViewById(R.id.textView)).getText().toString()));
        // Clears earlier log entries so only a log line produced by the packets sent below can end
        // the wait.
        ShadowLog.clear();
        final SharedPreferences prefs = home.getSharedPreferences("broadcasting_preferences", Context.MODE_PRIVATE);
        final byte[] packet = new byte[100];
        final CRC32 crc = new CRC32();
        // The CRC32 of 100 zero bytes is sent with the packet so the receiver accepts it as
        // intact.
        crc.update(packet);
        try (MulticastSocket socket = new MulticastSocket()) {
            Host.waitFor("packets on the screen", () -> {
                send(packet, crc.getValue(), socket, prefs);
                return ShadowLog.getLogs().stream().anyMatch(log -> "packetData passed to decoder".equals(log.msg));
            });
        }
        // After the packet reaches the decoder step, the sleep leaves time for any decode to
        // happen before asserting that nothing was decoded.
        Thread.sleep(300);
        assertEquals(null, decoded.get());
    }

    @Test
    public void forceBroadcastAsksFirstThenDropsTheRunningSession() throws Exception {
        Host.otherUser("bob", "group.start_ptv", "channel=2&key=" + newKey() + "&csd0=AAAAAWc&csd1=AAAAAWg");
        openVideoTab();
        Host.listShowing(home, "Field");
        Host.tap(home, "Field");
        // Item 1 is the second choice of the group dialog, which asks for confirmation before
        // broadcasting over a running session.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("PTV Force Broadcast", shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.started(home, PTVBroadcastingActivity.class.getName());
        // Carol's join on channel 2 failing shows bob's running session was dropped by the forced
        // broadcast.
        assertEquals("ERROR", Host.otherUser("carol", "group.join_ptv", "channel=2"));
    }

    @Test
    public void theVideoTabsSearchKeepsEveryGroup() throws Exception {
        Host.otherUser("bob", "group.start_ptv", "channel=1&key=" + newKey() + "&csd0=AAAAAWc&csd1=AAAAAWg");
        Host.otherUser("bob", "group.start_ptv", "channel=2&key=" + newKey() + "&csd0=AAAAAWc&csd1=AAAAAWg");
        openVideoTab();
        final ListView videos = Host.listShowing(home, "Field");
        // A query, "desk", is sent first; both groups must stay in the list and be drawn, then the
        // matching and empty queries reorder them.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "desk"));
        Host.waitFor("the search", () -> videos.getAdapter().getCount() == 2 && videos.getChildCount() == 2);
        searchPuts("field", "Field", videos);
        // An empty query clears the search, putting "Dispatch" back at the top in the list's usual
        // order.
        searchPuts("", "Dispatch", videos);
    }

    @Test
    public void theAudioTabsSearchPutsMatchesFirstUntilCleared() throws Exception {
        Host.otherUser("bob", "group.start_ptt", "channel=1&key=" + newKey());
        Host.otherUser("bob", "group.start_ptt", "channel=2&key=" + newKey());
        Host.openDrawer(home);
        Host.tap(home, "Broadcasting");
        ListView groups = Host.listShowing(home, "Field");
        searchPuts("field", "Field", groups);
        searchPuts("", "Dispatch", groups);
    }

    private void searchPuts(String query, final String first, final ListView list) throws Exception {
        // The search goes to the home activity as a new intent, the way the system delivers it,
        // and the check then waits for the first row's group name.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        Host.waitFor(first + " first", () -> list.getChildCount() > 0 && first.equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.group_name)).getText().toString()));
    }

    @Test
    public void theSettingsScreenEditsWhatTheBroadcastReads() throws Exception {
        PreferenceActivity settings = Host.launch(BroadcastingSettingsActivity.class, new Intent()).get();
        @SuppressWarnings("deprecation")
        EditTextPreference frameSize = (EditTextPreference) settings.findPreference("ptt_frame_size");
        // Setting the text writes the preference, which the broadcasting code reads back from
        // "broadcasting_preferences".
        frameSize.setText("320");
        SharedPreferences broadcasting = home.getSharedPreferences("broadcasting_preferences", Context.MODE_PRIVATE);
        // With "320" stored, the frame size read is 160 and the encrypted frame size 336, as these
        // assertions require.
        assertEquals(160, BroadcastingUtilities.getPTTFrameSize(broadcasting));
        assertEquals(336, BroadcastingUtilities.getPTTEncryptedFrameSize(broadcasting));
    }

    @Test
    public void aVideoPacketWithTheWrongChecksumIsDropped() throws Exception {
        final SharedPreferences prefs = home.getSharedPreferences("broadcasting_preferences", Context.MODE_PRIVATE);
        com.calrevex.app.broadcasting.BroadcastingPreferences.setPTVMulticastAddress(InetAddress.getByName("230.0.0.9"));
        final AtomicReference<byte[]> reassembled = new AtomicReference<>();
        Receiver receiver = new Receiver(collector(reassembled));
        receiver.startReceiving();
        byte[] packet = new byte[1500];
        Arrays.fill(packet, (byte) 5);
        CRC32 crc = new CRC32();
        crc.update(packet);
        try (MulticastSocket socket = new MulticastSocket()) {
            // Packets are resent on each poll until the receiver reports a reassembled one,
            // because the first sends may arrive before it listens.
            Host.waitFor("the packet", () -> {
                send(packet, crc.getValue(), socket, prefs);
                return reassembled.get() != null;
            });
            assertArrayEquals(packet, reassembled.get());
            // The sleep lets repeats from the loop above arrive before the reference is reset, so
            // only the next send is judged.
            Thread.sleep(500);
            reassembled.set(null);
            // Adding one to the CRC makes the checksum wrong, and the receiver must drop the
            // packet, leaving the reference null.
            send(packet, crc.getValue() + 1, socket, prefs);
            Thread.sleep(500);
            assertEquals(null, reassembled.get());

            // A screen opened again gets the packets while the thread of the one before ends
            receiver.stopReceiving();
            final AtomicReference<byte[]> reopened = new AtomicReference<>();
            Receiver next = new Receiver(collector(reopened));
            next.startReceiving();
            Host.waitFor("the packet on the reopened screen", () -> {
                send(packet, crc.getValue(), socket, prefs);
                return reopened.get() != null;
            });
            next.stopReceiving();
        } finally {
            // Stopping again in finally ends the first receiver's thread even when an assertion
            // above fails before its stop is reached.
            receiver.stopReceiving();
        }
    }

    /**
     * What the display does for the receiving screen: a surface, handed to the view's callbacks.
     */
    private static ShadowSurfaceView.FakeSurfaceHolder showSurface(Activity screen) {
        // Texture name 0 is enough for a Surface the test only hands around; the overridden holder
        // returns this same surface each time.
        final Surface surface = new Surface(new SurfaceTexture(0));
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        SurfaceView view = (SurfaceView) screen.findViewById(R.id.playMovie_surface);
        // Callbacks registered on the view's own fake holder are moved to the new holder and told
        // the surface was created, so the returned holder can later announce its destruction to
        // them.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            holder.addCallback(callback);
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    private static Receiver.ReceiverCallback collector(final AtomicReference<byte[]> packets) {
        return new Receiver.ReceiverCallback() {
            @Override
            public void onPacketReassembled(byte[] packet) {
                // Overwrites on each packet, so the reference holds the most recent reassembled
                // packet, not the first.
                packets.set(packet);
            }

            @Override
            public Context getContext() {
                return Host.app();
            }
        };
    }

    /**
     * The running recorders and keep-alive threads of PTT sessions.
     */
    private static Set<Thread> sessionThreads() {
        Set<Thread> threads = new HashSet<>();
        // Thread.getAllStackTraces gives a snapshot of live threads; the set is rebuilt on each
        // call, so polls see threads that started or ended meanwhile.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof Recorder || thread instanceof KeepAliveThread) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private static Set<Thread> threadsOf(String type) {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches only nested classes whose simple name is type, as "$" separates them from
            // the outer class name.
            if (thread.getClass().getName().endsWith("$" + type)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * A microphone that hears the same sound all the time and gives a frame every 40 ms.
     */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] sound;

        Microphone(byte[] sound) {
            this.sound = sound;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // Always copies from the start of the sound, so each read yields the same bytes; a
            // request larger than the sound array makes arraycopy throw.
            System.arraycopy(sound, 0, audioData, offsetInBytes, sizeInBytes);
            // The 40 ms sleep paces reads like a real microphone instead of letting the recorder
            // loop spin.
            android.os.SystemClock.sleep(40);
            return sizeInBytes;
        }
    }

    private static void send(byte[] packet, long crc, MulticastSocket socket, SharedPreferences prefs) throws Exception {
        int size = BroadcastingUtilities.getPTVFragmentSize(prefs);
        // Fragments run from 0 to length / size inclusive, and copyOfRange pads past the end with
        // zeros; for instance, with 1500 bytes and a size of 1000, fragment 0 holds bytes 0 to 999
        // and fragment 1 holds bytes 1000 to 1499 then 500 zeros.
        for (int index = 0; index <= packet.length / size; index++) {
            BroadcastingUtilities.broadcastVideoFragment(index, packet.length, crc,
                    Arrays.copyOfRange(packet, index * size, (index + 1) * size), socket, prefs);
        }
    }

    /**
     * The video tab, opened once the audio tab has loaded, as a user would. The audio tab, with no
     * PTT running, logs in again, which clears the cookie that other requests read meanwhile.
     */
    private void openVideoTab() throws Exception {
        Host.openDrawer(home);
        Host.tap(home, "Broadcasting");
        // Settling before the wait lets the tap's transitions run, so the audio tab's fragment and
        // list can appear.
        Host.settle(home);
        Host.waitFor("the audio tab", () -> AudioBroadcastingTabFragment.getInstance().getView() != null
                && Host.first(ListView.class, AudioBroadcastingTabFragment.getInstance().getView()).getAdapter() != null);
        Host.tap(home, "VIDEO");
        Host.settle(home);
    }

    private void pickGroupAction(String group, String action) throws Exception {
        Host.tap(home, "GROUPS");
        Host.settle(home);
        ListView groups = Host.listShowing(home, group);
        // The row index assumes "Dispatch" is first and every other group second in the groups
        // list.
        Host.longPress(groups, "Dispatch".equals(group) ? 0 : 1);
        Host.fab(home, action).performClick();
        Host.settle(home);
    }

    private static String newKey() {
        byte[] key = new byte[32];
        new java.util.Random().nextBytes(key);
        // 32 random bytes in URL-safe Base64, so the key has no '+' or '/' to upset the query
        // string it is placed in.
        return Base64.getUrlEncoder().encodeToString(key);
    }
}

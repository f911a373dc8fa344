/*
 * Robolectric tests of the file storage and map screens. They cover the used-space share, download
 * and opening of server files, picking and deleting files, the map page's signed-in URL, and the
 * JavaScriptInterface that the page calls for calls, messages, geotags, PTT and image uploads. The
 * interface is the object registered as "JSInterface" on the home's XWalk web view, read through
 * its Robolectric shadow. Image uploads go through pickImageOnTheMap, which writes the file to
 * external storage and then picks it in the app's picker dialog. Host.crashes collects uncaught
 * thread exceptions, so tests can assert that work ended without errors.
 */
package com.calrevex.app;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevex.app.runnables.StartPTTOnGroupChannelThread;
import com.calrevex.app.runnables.StartPTTOnUserListThread;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.CalrevexShare;
import com.calrevex.app.ui.filestorage.FileListTabFragment;
import com.calrevex.app.ui.map.JavaScriptInterface;
import com.calrevex.app.ui.messages.GroupMessagingFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesMapTest {
    @Rule
    public final Host host = new Host();

    private CalrevexHome home;

    @Before
    public void enterHome() throws Exception {
        home = Host.enterHome().get();
    }

    @Test
    public void theSpaceUsageRingShowsTheUsedShareOfTheLimit() throws Exception {
        // 72 × 1024 = 73728 bytes, which the files tab later shows as "72 Kb".
        pickImageOnTheMap("plan.png", new byte[72 * 1024]);
        Host.openDrawer(home);
        Host.tap(home, "File storage");
        final TextView used = (TextView) home.findViewById(R.id.used_space);
        // The share is filled in after the server answers, so the test waits for any text before
        // reading it.
        Host.waitFor("the share", () -> used.getText().length() > 0);
        assertEquals("7%", used.getText().toString());
        Host.tap(home, "FILES");
        Host.settle(home);
        Host.listShowing(home, "current account - 72 Kb");
    }

    @Test
    public void aTappedFileIsDownloadedAndOpened() throws Exception {
        openFiles();
        Host.tap(home, "route.txt");
        // Downloads land under the public Downloads directory in a Calrevex folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Calrevex/route.txt");
        // Skips any other started activities until one asks to view a file.
        Intent view = Host.started(home, Intent.ACTION_VIEW);
        assertEquals(copy.getPath(), view.getData().getPath());
        assertEquals("Route for today: depot, north gate, depot.\n",
                new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // With no app for the file, it is kept and nothing else happens
        shadowOf(Host.app()).checkActivities(true);
        Host.tap(home, "welcome.txt");
        // Waits for the file, and also until no thread is still running FileListTabFragment code.
        // Any failure in that code has then had time to reach host.crashes.
        Host.waitFor("the download", () -> new File(copy.getParentFile(), "welcome.txt").exists()
                && Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(FileListTabFragment.class.getName()))));
        assertEquals(Collections.emptyList(), host.crashes);
    }

    @Test
    public void longPressesPickOneFileAfterAnother() throws Exception {
        ListView files = openFiles();
        // Real touch events, unlike Host.longPress, so the list's own long-press detection handles
        // both the first pick and the second.
        holdAndRelease(files, 0);
        holdAndRelease(files, 1);
        assertTrue(Host.findText(home.getWindow().getDecorView(), "2 selected") != null);
    }

    @Test
    public void pickedFilesAreDeletedOnTheServer() throws Exception {
        ListView files = openFiles();
        Host.longPress(files, 0);
        Host.tap(home, "welcome.txt");
        // The delete action shows only as an icon, so it is found by its content description.
        Host.tapDescribed(home, "Delete");
        // Checking that route.txt is still there makes sure the list has reloaded rather than
        // merely emptied.
        Host.waitFor("the list without it", () -> Host.findText(home.getWindow().getDecorView(), "welcome.txt") == null
                && Host.findText(home.getWindow().getDecorView(), "route.txt") != null);
    }

    @Test
    public void theMapLoadsTheServersPageWithTheUsersCredentials() throws Exception {
        Host.openDrawer(home);
        Host.tap(home, "Map");
        // The map's web view is Robolectric's WebView, so its shadow records loaded URLs and
        // registered interfaces.
        ShadowWebView map = shadowOf(home.getXWalk());
        String page = map.getLastLoadedUrl();
        // The page URL carries alice's user name and a password; the URL is the failure message.
        assertTrue(page, page.startsWith("http://localhost/index.php?user=alice&passw="));
        // The URL is fetched with its line breaks removed, and the \A delimiter reads the whole
        // page as one token.
        try (InputStream in = new URL(page.replace("\n", "")).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("JSInterface.callOne('bob')"));
        }
    }

    @Test
    public void thePagesInterfaceCallsAndMessages() throws Exception {
        final JavaScriptInterface page = pageInterface();
        // Each interface call below is checked by its effect: a call log entry, stored messages, a
        // started activity or a window.
        page.callOne("bob");
        Host.waitFor("the call", () -> Host.callLog().contains("<sip:bob@localhost>"));
        // Group 1 is called through its conference URI, conf_1.
        page.callGroup(1);
        Host.waitFor("the group call", () -> Host.callLog().contains("<sip:conf_1@localhost>"));
        // The comma-separated users each get their own one-message thread.
        page.instantMessageMultiple("bob,carol", "All clear");
        Host.waitFor("the messages", () -> MessagingTest.thread("sip:carol@localhost").size() == 1
                && MessagingTest.thread("sip:bob@localhost").size() == 1);

        // A single user is messaged through the group window, with one URI in its list.
        page.messageOne("carol");
        Host.waitFor("the message window", () -> GroupMessagingFragment.getInstance() != null);
        assertEquals(Arrays.asList("carol@localhost"), GroupMessagingFragment.getInstance().getArguments().getStringArrayList("uris"));

        // The text is passed on unchanged as the share activity's geotag extra.
        page.geoMessage("Lat: 48.2, Lon: 16.37");
        Intent share = Host.started(home, CalrevexShare.class.getName());
        assertEquals("Lat: 48.2, Lon: 16.37", share.getStringExtra("geotag"));

        // The separate PTT app is not installed here: its calls launch nothing and end quietly
        page.startPTTOnGroupChannel(1);
        page.startPTTOnUserList("bob,carol");
        // Both PTT calls run on their own threads, and the test waits until neither is alive
        // before checking for crashes.
        Host.waitFor("the PTT calls", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                thread -> thread instanceof StartPTTOnGroupChannelThread || thread instanceof StartPTTOnUserListThread));
        assertEquals(Collections.emptyList(), host.crashes);
    }

    @Test
    public void aPickedImageIsUploadedAndThePageToldSo() throws Exception {
        pickImageOnTheMap("site.png", "an image".getBytes(StandardCharsets.UTF_8));
        // After the upload, the page's callback, named in pickImage, is run as a javascript: URL.
        assertEquals("javascript:imageUploaded()", shadowOf(home.getXWalk()).getLastLoadedUrl());
    }

    private void pickImageOnTheMap(String name, byte[] content) throws Exception {
        // Written to the external storage root, where the picker lists it by name.
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), content);
        pageInterface().pickImage("/index.php?option=com_map&task=map.uploadImage", "imageUploaded");
        // The picker opens asynchronously, so the wait is for any dialog to appear.
        Host.waitFor("the picker", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        Host.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }

    private JavaScriptInterface pageInterface() throws Exception {
        // The page registers the interface after loading, so tests must wait for it.
        Host.waitFor("the page's interface", () -> shadowOf(home.getXWalk()).getJavascriptInterface("JSInterface") != null);
        return (JavaScriptInterface) shadowOf(home.getXWalk()).getJavascriptInterface("JSInterface");
    }

    /**
     * A finger held on the row past the long-press time and then lifted, as the list sees it.
     */
    private static void holdAndRelease(ListView list, int position) {
        View row = list.getChildAt(position);
        // The centre of the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waits past the tap and long-press timeouts, plus 100 ms of margin, so the list fires its
        // long press while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // The same down time ties the lift to the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets the selection update before the next press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private ListView openFiles() throws Exception {
        Host.openDrawer(home);
        Host.tap(home, "File storage");
        Host.tap(home, "FILES");
        Host.settle(home);
        // Waits until the files from the server are listed.
        return Host.listShowing(home, "route.txt");
    }
}

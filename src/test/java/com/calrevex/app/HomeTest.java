/*
 * Robolectric tests of the home activity itself. They cover drawer navigation to each screen, the
 * drawer profile opening the account wizard, a search reaching the visible list, the settings
 * round trip restarting SIP, disconnecting after a warning, leaving with two back presses, and
 * recreation. Every test starts with alice signed in and the users list showing bob, through
 * Host.enterHome. The controller is kept so tests can deliver new intents and drive the lifecycle.
 */
package com.calrevex.app;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.broadcasting.BroadcastingFragment;
import com.calrevex.app.ui.filestorage.FileStorageFragment;
import com.calrevex.app.ui.map.MapFragment;
import com.calrevex.app.utils.models.Contact;
import com.mikepenz.materialdrawer.view.BezelImageView;
import com.normetix.api.SipProfile;
import com.normetix.wizards.BasePrefsWizard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public final Host host = new Host();

    private ActivityController<CalrevexHome> controller;
    private CalrevexHome home;

    @Before
    public void enterHome() throws Exception {
        controller = Host.enterHome();
        home = controller.get();
    }

    @Test
    public void theDrawerOpensItsEntriesCallsFirst() throws Exception {
        final ListView users = usersList(home);
        // The adapter holds two users, with bob first.
        assertEquals("bob", ((Contact) users.getAdapter().getItem(0)).getName());
        assertEquals(2, users.getAdapter().getCount());
        assertEquals("Calls", home.getSupportActionBar().getTitle());
        Host.openDrawer(home);
        // The drawer header shows the signed-in account.
        assertNotNull(Host.findText(home.getWindow().getDecorView(), "alice@localhost"));

        Host.tap(home, "File storage");
        // Each drawer entry swaps the fragment in fragment_container and sets the toolbar title.
        assertTrue(current() instanceof FileStorageFragment);
        assertEquals("File storage", home.getSupportActionBar().getTitle());
        Host.openDrawer(home);
        Host.tap(home, "Map");
        assertTrue(current() instanceof MapFragment);
        Host.openDrawer(home);
        Host.tap(home, "Broadcasting");
        assertTrue(current() instanceof BroadcastingFragment);
    }

    @Test
    public void theDrawersProfileOpensTheWizardOnTheStoredAccount() throws Exception {
        Host.openDrawer(home);
        // The first BezelImageView found depth-first in the window is the drawer's profile
        // picture.
        Host.first(BezelImageView.class, home.getWindow().getDecorView()).performClick();
        Intent edit = Host.started(home, BasePrefsWizard.class.getName());
        // The -1 default makes the check fail if the intent carries no account id.
        assertEquals(SipProfile.getAllProfiles(home, false).get(0).id, edit.getLongExtra(SipProfile.FIELD_ID, -1));
        BasePrefsWizard wizard = Host.launch(BasePrefsWizard.class, edit).get();
        // The wizard, opened with that intent, loads the stored account's user name.
        assertEquals("alice", ((EditTextPreference) wizard.findPreference("username")).getText());
    }

    @Test
    public void aSearchReachesTheVisibleList() throws Exception {
        final ListView users = usersList(home);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "carol"));
        // The search reorders the shown list, so carol comes first once it has been applied.
        Host.waitFor("carol first", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "carol".equals(((Contact) users.getAdapter().getItem(0)).getName());
            }
        });
    }

    @Test
    public void settingsOpenTheSipPreferencesAndRestartTheServiceOnReturn() throws Exception {
        final int account = (int) SipProfile.getAllProfiles(home, false).get(0).id;
        final com.normetix.api.ISipService sip = com.normetix.api.ISipService.Stub.asInterface(host.sipService.onBind(null));
        // Stopping SIP first makes the later valid state prove that the service restarted.
        sip.sipStop();
        assertFalse(sip.getSipProfileState(account).isValidForCall());

        Host.openDrawer(home);
        Host.tap(home, "Settings");
        // Settings are started for a result, so the home learns when the user comes back.
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("com.normetix.ui.action.PREFS_GLOBAL", settings.getAction());
        // Returning OK with no data is what triggers the restart.
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        Host.waitFor("the restart", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sip.getSipProfileState(account).isValidForCall();
            }
        });
    }

    @Test
    public void disconnectWarnsWhenCallsComeInThenStopsTheServices() throws Exception {
        // With incoming calls over Wi-Fi turned on, disconnecting asks for confirmation first.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("use_wifi_in", true).commit();
        Host.openDrawer(home);
        Host.tap(home, "Disconnect");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing closes until the warning is confirmed.
        assertFalse(home.isFinishing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.isFinishing());
        assertEquals(CalrevexService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // SipService stops itself rather than being stopped from outside.
        assertTrue(shadowOf(host.sipService).isStoppedBySelf());
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        // Only a key-down event is sent, and the same event is used for both presses.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.dispatchKeyEvent(back);
        // The first press only warns; the second one finishes the activity.
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
        // Destroying the activity is what should end the network watcher.
        controller.pause().stop().destroy();
        // Waits until no thread is running CalrevexHome's NetworkWatcherFactory code.
        Host.waitFor("the end of the network watcher", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().contains("CalrevexHome$NetworkWatcherFactory"))));
    }

    @Test
    public void aRecreatedHomeListsTheUsersAgain() throws Exception {
        // Recreating rebuilds the activity and its fragments, and the users list must fill again.
        controller.recreate();
        usersList(controller.get());
    }

    private Object current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Shared with other tests; returns the users list once bob's row is shown, waiting at most a
     * minute.
     */
    static ListView usersList(final Activity home) throws Exception {
        return Host.listShowing(home, "bob");
    }
}

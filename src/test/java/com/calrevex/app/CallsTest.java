/*
 * Robolectric tests of how the calls screen reaches other users: taps, long-press picks and the
 * floating menu on the users, groups and recents lists place SIP calls or open message threads,
 * and the pickup activity returns a picked user's number. Each test begins at Host.enterHome,
 * which signs in alice against the local web server and returns once the users list shows bob. A
 * call counts as placed only when waitForCall finds its URI as the newest row of the SIP call log.
 * The Host rule gives every test a new SipService and server process, with the app's static state
 * cleared.
 */
package com.calrevex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.messages.ContactMessagingFragment;
import com.calrevex.app.ui.messages.GroupMessagingFragment;
import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.normetix.ui.PickupSipUri;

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
public class CallsTest {
    /**
     * Before each test this rule starts the web server, clears the app singletons' static fields,
     * and starts and binds SipService. After it, the rule ends the server and the app threads the
     * test left behind. Its sipService field lets tests feed the service intents or bind to it
     * directly.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Kept, not only the activity, so tests can hand the running home new intents such as a
     * search.
     */
    private ActivityController<CalrevexHome> controller;
    private CalrevexHome home;

    @Before
    public void enterHome() throws Exception {
        controller = Host.enterHome();
        home = controller.get();
    }

    @Test
    public void aTappedUserIsCalledAndMessagedFromTheirDetails() throws Exception {
        Host.listShowing(home, "bob");
        // The tap goes through the list's item click, and that click opens the details as the
        // newest dialog.
        Host.tap(home, "bob");
        Dialog details = ShadowDialog.getLatestDialog();
        // The alert dialog theme floats it over the screen
        TypedValue floating = new TypedValue();
        // With resolveRefs set, a true boolean attribute resolves to non-zero data.
        details.getContext().getTheme().resolveAttribute(android.R.attr.windowIsFloating, floating, true);
        assertTrue(floating.data != 0);
        details.findViewById(R.id.call_contact).performClick();
        // The user's name becomes a URI on the server's domain, so bob is called as
        // <sip:bob@localhost>.
        waitForCall("<sip:bob@localhost>");

        details.findViewById(R.id.message_contact).performClick();
        // The messaging fragment's static instance is set only once the thread screen exists, so
        // the test waits for it rather than checking at once.
        Host.waitFor("the thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContactMessagingFragment.getInstance() != null;
            }
        });
    }

    @Test
    public void aUserWithAThreadShowsTheMessageMark() throws Exception {
        final ListView users = Host.listShowing(home, "bob");
        // Delivers an incoming message the way the service's own start intent would. Start id 2
        // follows the id 1 that Host.startService used.
        host.sipService.onStartCommand(new Intent(SipService.ACTION_MESSAGE_RECEIVED)
                .putExtra("from", "sip:bob@localhost").putExtra("body", "Hello"), 0, 2);
        // Bob is the first row; the mark appears only after the service has stored the message and
        // the list has refreshed.
        Host.waitFor("bob's mark", () -> users.getChildAt(0).findViewById(R.id.profile_messages).getVisibility() == View.VISIBLE);
        // The other user has no thread, and the mark is hidden as INVISIBLE, so it still keeps its
        // place in the row.
        assertEquals(View.INVISIBLE, users.getChildAt(1).findViewById(R.id.profile_messages).getVisibility());
    }

    @Test
    public void aUserAllowedToDialOutDialsTheTypedNumber() throws Exception {
        Host.listShowing(home, "bob");
        // A null label picks the menu's own button, the one without a fab_label tag.
        Host.fab(home, null).performClick();
        // Lets the menu animation finish so that the dial-out dialog is the latest dialog.
        Host.settle(home);
        AlertDialog dialOut = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialOut.findViewById(R.id.contact_search)).setText("5551234");
        // The typed number gets the server's domain, giving <sip:5551234@localhost>.
        dialOut.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForCall("<sip:5551234@localhost>");
    }

    @Test
    public void pickedUsersAreCalledInTheServersConference() throws Exception {
        ListView users = Host.listShowing(home, "bob");
        // Calls the list's long-click listener for row 0 (bob) to start picking; tapping carol
        // then adds her to the pick.
        Host.longPress(users, 0);
        Host.tap(home, "carol");
        Host.fab(home, "Call").performClick();
        // Neither user is called directly: the call goes to a conference URI on the server.
        waitForCall("<sip:conf_1001@localhost>");
    }

    @Test
    public void aTappedGroupIsCalledInItsConference() throws Exception {
        Host.tap(home, "GROUPS");
        // Lets the pager's scroll to the groups tab end before the list is searched.
        Host.settle(home);
        Host.listShowing(home, "Field");
        Host.tap(home, "Field");
        // Tapping a group calls its conference URI, not its members.
        waitForCall("<sip:conf_2@localhost>");
    }

    @Test
    public void aPickedGroupIsMessagedThroughItsMembers() throws Exception {
        Host.tap(home, "GROUPS");
        Host.settle(home);
        ListView groups = Host.listShowing(home, "Field");
        Host.longPress(groups, 1);
        Host.fab(home, "Message").performClick();
        // The fragment's arguments carry the member URIs it will message.
        Host.waitFor("the group's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GroupMessagingFragment.getInstance() != null;
            }
        });
        // Without alice herself, though a member's name holds hers
        assertEquals(Arrays.asList("alicent", "bob"),
                GroupMessagingFragment.getInstance().getArguments().getStringArrayList("uris"));
    }

    @Test
    public void recentsListTheCallsNewestFirstAndRedial() throws Exception {
        // Binding through onBind returns the running service's binder, so these calls reach the
        // test's own SipService.
        ISipService sip = ISipService.Stub.asInterface(host.sipService.onBind(null));
        // The id of the first stored profile, which is alice's account.
        int account = (int) SipProfile.getAllProfiles(home, false).get(0).id;
        sip.makeCallWithOptions("bob@localhost", account, null);
        // The second call a moment later
        Thread.sleep(10);
        sip.makeCallWithOptions("carol@localhost", account, null);
        Host.tap(home, "RECENTS");
        Host.settle(home);
        // Waiting for carol's row also waits for the second call to reach the list.
        ListView recents = Host.listShowing(home, "carol@localhost");
        assertEquals(2, recents.getCount());
        // Newest first: carol was called last, so she takes row 0.
        assertNotNull(Host.findText(recents.getChildAt(0), "carol@localhost"));

        // A search delivered to the running home filters the recents list down to bob's entry.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob"));
        Host.waitFor("the search", () -> recents.getCount() == 1);
        Host.tap(home, "bob@localhost");
        waitForCall("<sip:bob@localhost>");
        // Two calls made through the service, plus the redial.
        assertEquals(3, Host.callLog().size());
    }

    @Test
    public void pickupReturnsThePickedUsersNumberAndTheAccount() throws Exception {
        // Started with an empty intent, as another app asking for a number would start it.
        Activity pickup = Host.launch(PickupSipUri.class, new Intent()).get();
        Host.listShowing(pickup, "carol");
        Host.tap(pickup, "carol");
        assertEquals(Activity.RESULT_OK, shadowOf(pickup).getResultCode());
        Intent result = shadowOf(pickup).getResultIntent();
        assertEquals("carol@localhost", result.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        // The "id" extra names the account the call would use.
        assertEquals("<sip:alice@localhost>", result.getStringExtra("id"));

        // The account deleted in the SIP settings meanwhile: the pick returns the number alone
        Host.app().getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
        Activity again = Host.launch(PickupSipUri.class, new Intent()).get();
        Host.listShowing(again, "carol");
        Host.tap(again, "carol");
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("carol@localhost", shadowOf(again).getResultIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        // With no account left, the result keeps the number and leaves out the id.
        assertFalse(shadowOf(again).getResultIntent().hasExtra("id"));
    }

    /**
     * Only the newest log entry is compared, so calls made earlier in the same test cannot satisfy
     * the wait.
     */
    private static void waitForCall(final String number) throws Exception {
        Host.waitFor("a call to " + number, () -> !Host.callLog().isEmpty() && Host.callLog().get(0).equals(number));
    }

}

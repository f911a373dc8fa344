/*
 * Robolectric tests of the account flow from end to end. They cover signing in through the splash
 * and the setup wizard, the splash's approval and permission checks, the sign-up form against the
 * server's answers, and the background service's status, location report and informer thread. The
 * Host rule and its helpers launch activities and services, fill the wizard, store accounts and
 * wait on named conditions. Every asynchronous step is therefore awaited, not assumed. Some
 * outcomes are checked on the server side through checkUser and the map page.
 */
package com.calrevex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.ui.CalrevexSignUp;
import com.calrevex.app.ui.CalrevexSplash;
import com.normetix.api.SipProfile;
import com.normetix.wizards.BasePrefsWizard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void signInFromTheSplashStoresTheAccountAndEntersHome() throws Exception {
        Host.grantAllPermissions();
        final CalrevexSplash splash = Host.launch(CalrevexSplash.class, new Intent()).get();
        ((Button) splash.findViewById(R.id.buttonCreate)).performClick();
        // The create button starts the wizard for a result. Its intent is taken so the wizard can
        // run on its own and its result can be fed back to the splash.
        Intent wizardIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        BasePrefsWizard wizard = Host.fillWizard(wizardIntent, Host.SERVER, "alice", "secret");
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // Hands the wizard's result back to the splash, as the platform does when the wizard
        // returns.
        shadowOf(splash).receiveResult(wizardIntent, Activity.RESULT_OK, null);

        // The splash is awaited until it is finishing before the intent it started is read.
        Host.waitFor("home", finishing(splash));
        assertEquals(CalrevexHome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        SipProfile account = SipProfile.getAllProfiles(Host.app(), false).get(0);
        assertEquals("alice", account.getSipUserName());
        assertEquals("localhost", account.getSipDomain());
        // A non-empty storage file shows the credentials were written. In the last test the file
        // stays empty.
        assertTrue(new File(Host.app().getFilesDir(), "Calrevex/storage.txt").length() > 0);
    }

    @Test
    public void aStoredAccountNotYetApprovedStaysOnTheSplash() throws Exception {
        Host.grantAllPermissions();
        // The account is stored beforehand, so the splash goes straight to its check. For this
        // user the expected toast says it is not approved.
        Host.signIn("dave");
        final CalrevexSplash splash = Host.launch(CalrevexSplash.class, new Intent()).get();
        Host.waitFor("the toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("User credentials not approved yet", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void theSplashAsksForTheMissingPermissionsBeforeEntering() throws Exception {
        // Only the camera is granted, so the splash has to ask for the rest itself.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        Host.signIn("alice");
        final CalrevexSplash splash = Host.launch(CalrevexSplash.class, new Intent()).get();
        Host.waitFor("the permission request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(splash).getLastRequestedPermission() != null;
            }
        });
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Nine permissions are asked for at once, CONFIGURE_SIP among them. The camera, already
        // granted, is left out.
        assertEquals(9, asked.length);
        assertTrue(Arrays.asList(asked).contains("android.permission.CONFIGURE_SIP"));
        assertFalse(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Every intent started meanwhile must have no component, so the splash opens no screen of
        // the app while the request is pending.
        for (Intent started = shadowOf(splash).getNextStartedActivity(); started != null;
             started = shadowOf(splash).getNextStartedActivity()) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void homeWithoutAnAccountGoesBackToTheSplash() {
        CalrevexHome home = Robolectric.buildActivity(CalrevexHome.class).create().get();
        // With no stored account, home finishes within onCreate and starts the splash.
        assertTrue(home.isFinishing());
        assertEquals(CalrevexSplash.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpRegistersOnTheServerOfTheForm() throws Exception {
        final CalrevexSignUp signUp = Host.launch(CalrevexSignUp.class, new Intent()).get();
        Button register = (Button) signUp.findViewById(R.id.buttonRegister);
        fill(signUp, "erin", "secret1", "Erin East", "erin@example", Host.SERVER);
        // The address as first filled is refused: the button stays disabled and the email field is
        // tinted.
        assertFalse(register.isEnabled());
        assertEquals(signUp.getResources().getColor(R.color.colorAccentTint), background(signUp, R.id.editEmail));

        ((EditText) signUp.findViewById(R.id.editEmail)).setText("erin@example.org");
        // Fixing the address alone enables the button, so the other four fields already pass.
        assertTrue(register.isEnabled());
        register.performClick();
        Host.waitFor("the registration", finishing(signUp));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());

        Host.signIn("erin");
        // checkUser runs through offMain rather than on the main thread. The test expects 0 for
        // the user it has just registered.
        assertEquals(0, (int) Host.offMain(new Callable<Integer>() {
            @Override
            public Integer call() {
                return CalrevexApplication.getNetworkManager().checkUser();
            }
        }));
    }

    @Test
    public void signUpHighlightsTheFieldsTheServerBlames() throws Exception {
        final CalrevexSignUp signUp = Host.launch(CalrevexSignUp.class, new Intent()).get();
        // The username is one the server already knows. The server's answer must tint that field
        // and keep the form open.
        fill(signUp, "bob", "secret1", "Bob Again", "new@example.org", Host.SERVER);
        signUp.findViewById(R.id.buttonRegister).performClick();
        Host.waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("The highlighted entry is already in use", ShadowToast.getTextOfLatestToast());
        assertEquals(signUp.getResources().getColor(R.color.colorAccentTint), background(signUp, R.id.editUsername));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void theServiceReportsTheAuthenticationStatus() throws Exception {
        Host.signIn("alice");
        Host.launch(CalrevexHome.class, new Intent());
        final NotificationManager notifications =
                (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        final CalrevexService service = Host.startService(CalrevexService.class);
        Host.waitFor("the status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Notification id 1 is the service's status. The test waits until its title reads
                // the login result.
                Notification status = shadowOf(notifications).getNotification(1);
                return status != null && "Login successful".equals(status.extras.getString(Notification.EXTRA_TITLE));
            }
        });
        // The status notification is also the service's foreground notification.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        // The first location run starts the fix; the next, five minutes on, reports it
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.37);
        LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // A fix can only be simulated after the service has registered a location listener.
        Host.waitFor("the location request", () -> !shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
        shadowOf(locations).simulateLocation(here);
        // Moving the clock on five minutes brings the next location run. The map page is then
        // expected to show the fix at five decimals.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Host.waitFor("the location on the map", () -> mapPage("bob").contains("48.20000,16.37000"));

        // Started again, as each new home screen does, it keeps one round of informers; stopped,
        // its thread ends
        service.onStartCommand(new Intent(Host.app(), CalrevexService.class), 0, 2);
        // mServiceHandler is read by reflection to reach the looper of the informers' thread.
        final Looper informers = ((Handler) ReflectionHelpers.getField(service, "mServiceHandler")).getLooper();
        // Three pending messages after the second start show that it did not add a second round on
        // top of the first.
        Host.waitFor("one round of informers", () -> pending(informers) == 3);
        service.onDestroy();
        // onDestroy must quit that looper for its thread to end.
        Host.waitFor("the informers' end", () -> !informers.getThread().isAlive());
    }

    @Test
    public void aPasswordTooLongForTheKeyStillStoresTheAccount() throws Exception {
        // A 120-character password, longer than the key takes, must still let the wizard store the
        // account, while the storage file stays empty.
        char[] password = new char[120];
        Arrays.fill(password, 'x');
        BasePrefsWizard wizard = Host.fillWizard(new Intent(Host.app(), BasePrefsWizard.class).putExtra("wizard", "CALREVEX"),
                Host.SERVER, "alice", new String(password));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("alice", SipProfile.getAllProfiles(Host.app(), false).get(0).getSipUserName());
        assertEquals(0, new File(Host.app().getFilesDir(), "Calrevex/storage.txt").length());
    }

    /**
     * The messages waiting in the looper's queue.
     */
    private static int pending(Looper looper) {
        int count = 0;
        // Walks the queue's private linked list of pending messages, from mMessages along next,
        // counting each one.
        for (Message message = ReflectionHelpers.getField(looper.getQueue(), "mMessages"); message != null;
             message = ReflectionHelpers.getField(message, "next")) {
            count++;
        }
        return count;
    }

    private static String mapPage(String user) throws Exception {
        String password = java.util.Base64.getUrlEncoder().encodeToString(new byte[128]);
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL("http://localhost/index.php?user=" + user
                + "&passw=" + password).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // page.
            return page.useDelimiter("\\A").next();
        }
    }

    /**
     * Passed to waitFor to wait until an activity is finishing.
     */
    static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    private static void fill(Activity signUp, String... values) {
        // Values are taken in this field order: username, password, name, email, server. Each call
        // passes five values.
        int[] fields = {R.id.editUsername, R.id.editPassword, R.id.editName, R.id.editEmail, R.id.editServer};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) signUp.findViewById(fields[i])).setText(values[i]);
        }
    }

    private static int background(Activity activity, int field) {
        // The tint is read as the colour of the field's ColorDrawable background, for comparison
        // with colorAccentTint.
        return ((ColorDrawable) activity.findViewById(field).getBackground()).getColor();
    }
}

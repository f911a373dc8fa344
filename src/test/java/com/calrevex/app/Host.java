package com.calrevex.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.provider.CallLog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevex.app.broadcasting.ptt.Player;
import com.calrevex.app.ui.CalrevexHome;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.normetix.api.SipManager;
import com.normetix.service.SipService;
import com.normetix.wizards.BasePrefsWizard;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android and the organisation do for the app: runs the web server
 * stand-in, starts a fresh process, runs and binds the services, and lets the main thread run
 * while the app's workers wait on it.
 */
public class Host extends ExternalResource {
    public static final String SERVER = "localhost";

    /**
     * The app's own singletons, which a new process would not have.
     */
    private static final Class<?>[] PROCESS_STATE = {
            com.calrevex.app.network.NetworkManager.class,
            com.calrevex.app.network.VolleySingleton.class,
            com.calrevex.app.broadcasting.BroadcastingStateMachine.class,
            com.calrevex.app.broadcasting.BroadcastingPreferences.class,
            com.calrevex.app.broadcasting.ptt.PTTActivity.class,
            com.calrevex.app.broadcasting.ptv.PTVBroadcastingActivity.class,
            com.calrevex.app.broadcasting.ptv.PTVReceivingActivity.class,
            com.calrevex.app.broadcasting.ptv.Receiver.class,
            com.calrevex.app.ui.CalrevexHome.class,
            com.calrevex.app.ui.calls.CallsFragment.class,
            com.calrevex.app.ui.calls.UsersTabFragment.class,
            com.calrevex.app.ui.calls.GroupsTabFragment.class,
            com.calrevex.app.ui.calls.RecentsTabFragment.class,
            com.calrevex.app.ui.filestorage.FileListTabFragment.class,
            com.calrevex.app.ui.filestorage.UsedSpaceTabFragment.class,
            com.calrevex.app.ui.broadcasting.AudioBroadcastingTabFragment.class,
            com.calrevex.app.ui.broadcasting.VideoBroadcastingTabFragment.class,
            com.calrevex.app.ui.messages.ContactMessagingFragment.class,
            com.calrevex.app.ui.messages.GroupMessagingFragment.class,
    };

    private Process server;
    private Set<Thread> before;
    public SipService sipService;
    /**
     * What the app's threads died of; on a device each would end the app.
     */
    public final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Throwable {
        // A thread that an earlier test's app started after that test ended
        before = new HashSet<>();
        endAppThreads();
        before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Thread.setDefaultUncaughtExceptionHandler((thread, death) -> crashes.add(death));
        for (Class<?> type : PROCESS_STATE) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        server = new ProcessBuilder("python3", "stubs/webserver/server.py", "--port", "80")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("web server: " + line, line != null && line.startsWith("listening"));
        sipService = startService(SipService.class);
        bind(new Intent(app(), SipService.class), sipService);
        bind(new Intent("com.normetix.service.SipService").setPackage(app().getPackageName()), sipService);
    }

    /**
     * Ends the process: the web server, and the app's threads that the test left running.
     */
    @Override
    protected void after() {
        server.destroy();
        endAppThreads();
    }

    /**
     * Stops the app's threads that are not from before the test, as the end of its process would.
     */
    @SuppressWarnings("deprecation")
    private void endAppThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(thread.getKey()) || thread.getKey() == Thread.currentThread()) {
                continue;
            }
            if (thread.getKey() instanceof HandlerThread) {
                ((HandlerThread) thread.getKey()).quit();
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.calrevex") || frame.getClassName().startsWith("com.normetix")
                        || frame.getClassName().startsWith("com.android.volley")) {
                    stopOutsideClassSetUp(thread.getKey());
                    break;
                }
            }
        }
    }

    /**
     * Stops the thread, though not while it sets up a class: that class would stay broken for the
     * tests that follow in this class loader.
     */
    @SuppressWarnings("deprecation")
    private static void stopOutsideClassSetUp(Thread thread) {
        thread.setUncaughtExceptionHandler((ended, death) -> { });
        for (int attempt = 0; attempt < 200; attempt++) {
            thread.suspend();
            boolean settingUp = false;
            for (StackTraceElement frame : thread.getStackTrace()) {
                settingUp |= frame.getMethodName().equals("<clinit>") || frame.getMethodName().equals("loadClass");
            }
            if (!settingUp) {
                break;
            }
            thread.resume();
            LockSupport.parkNanos(5000000);
        }
        thread.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends Service> T startService(Class<T> type) {
        return Robolectric.buildService(type).create().startCommand(0, 1).get();
    }

    /**
     * What binding to the intent hands back: the service's own binder.
     */
    public static void bind(Intent intent, Service service) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), service.getClass()), service.onBind(intent));
    }

    /**
     * Runs the Player that PTT binds to and starts.
     */
    public static Player runPlayer() {
        final ServiceController<Player> player = Robolectric.buildService(Player.class);
        Player.PlayerBinder binder = player.get().new PlayerBinder() {
            private boolean created;

            @Override
            public Player getService() {
                // Binding with BIND_AUTO_CREATE creates the service at that moment. The controller's
                // create() would run the main thread's due tasks here, before the caller holds it.
                if (!created) {
                    created = true;
                    player.get().onCreate();
                }
                return super.getService();
            }
        };
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), Player.class),
                new ComponentName(app(), Player.class), binder);
        return player.get();
    }

    public static void grantAllPermissions() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.USE_SIP,
                "android.permission.CONFIGURE_SIP");
    }

    /**
     * Lets the main thread run until the condition holds, for at most a minute.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The callable's result, worked out off the main thread while the main thread runs.
     */
    public static <T> T offMain(final Callable<T> work) throws Exception {
        final Object[] result = new Object[2];
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = work.call();
                } catch (Exception e) {
                    result[1] = e;
                }
            }
        });
        worker.start();
        waitFor("the worker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !worker.isAlive();
            }
        });
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /**
     * Fills the account wizard that the intent starts and saves it.
     */
    public static BasePrefsWizard fillWizard(Intent intent, String server, String user, String password) {
        BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class, intent).setup().get();
        field(wizard, "server").setText(server);
        field(wizard, "username").setText(user);
        field(wizard, "password").setText(password);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) wizard.getListView().getAdapter();
        rows.getView(rows.getCount() - 1, null, wizard.getListView()).performClick();
        return wizard;
    }

    @SuppressWarnings("deprecation")
    private static EditTextPreference field(PreferenceActivity wizard, String key) {
        return (EditTextPreference) wizard.findPreference(key);
    }

    /**
     * Stores the account as the wizard does and logs it in, as the app does at start.
     */
    public static void signIn(String user) throws Exception {
        fillWizard(new Intent(app(), BasePrefsWizard.class).putExtra("wizard", "CALREVEX"), SERVER, user, "secret");
        CalrevexApplication.relogin();
        waitFor("the session cookie", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(app().getFilesDir(), "Calrevex/cookies.txt").exists();
            }
        });
    }

    /**
     * The shown view with exactly that text.
     */
    public static TextView findText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The list with a row that shows the text, once there is one.
     */
    public static ListView listShowing(Activity activity, String text) throws Exception {
        return listShowing(activity.getWindow().getDecorView(), text);
    }

    public static ListView listShowing(final View root, final String text) throws Exception {
        final ListView[] list = new ListView[1];
        waitFor("a list showing " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = findText(root, text);
                while (view != null && !(view instanceof ListView)) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                list[0] = (ListView) view;
                return view != null;
            }
        });
        return list[0];
    }

    /**
     * Taps the row that shows the text, as a finger would.
     */
    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    public static void tap(View root, String text) {
        View view = findText(root, text);
        assertTrue("no " + text + " on screen", view != null);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first view of the type in the tree.
     */
    public static <T extends View> T first(Class<T> type, View root) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(type, ((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the shown view described so, such as an action shown as its icon.
     */
    public static void tapDescribed(Activity activity, String description) {
        View view = described(activity.getWindow().getDecorView(), description);
        assertTrue("no " + description + " on screen", view != null);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View described(View root, String description) {
        if (root.isShown() && description.equals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = described(((ViewGroup) root).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The next activity that the given one starts with the action, or for the class, passing
     * over the others it starts.
     */
    public static Intent started(final Activity from, final String actionOrClass) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor("an activity for " + actionOrClass, () -> {
            for (Intent next = shadowOf(from).getNextStartedActivity(); next != null && found[0] == null;
                 next = shadowOf(from).getNextStartedActivity()) {
                if (actionOrClass.equals(next.getAction())
                        || next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Another user's app asking the web server for a task: it logs in as that user and posts
     * the form; the answer comes back as text.
     */
    public static String otherUser(String user, String task, String form) throws Exception {
        String password = Base64.getUrlEncoder().encodeToString(new byte[128]);
        HttpURLConnection login = post("user.login", "user=" + user + "&password=" + password, null);
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        login.getInputStream().close();
        HttpURLConnection request = post(task, form, cookie);
        try (Scanner answer = new Scanner(request.getInputStream(), "UTF-8")) {
            return answer.useDelimiter("\\A").hasNext() ? answer.next() : "";
        }
    }

    private static HttpURLConnection post(String task, String form, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + SERVER
                + "/index.php?option=com_map&task=" + task).openConnection();
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    /**
     * What the toolbar's drawer button does.
     */
    public static void openDrawer(Activity home) {
        View view = home.findViewById(R.id.toolbar);
        while (!(view instanceof DrawerLayout)) {
            view = (View) view.getParent();
        }
        ((DrawerLayout) view).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds a finger on the list's row, as the list hands it on.
     */
    public static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets a second of the main thread's clock pass with the screen drawn, as the display does,
     * so that animations and scrolls end.
     */
    public static void settle(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The numbers of the SIP call log, newest first.
     */
    public static List<String> callLog() {
        List<String> numbers = new ArrayList<>();
        Cursor c = app().getContentResolver().query(SipManager.CALLLOG_URI, null, null, null, "_id DESC");
        while (c.moveToNext()) {
            numbers.add(c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
        }
        c.close();
        return numbers;
    }

    /**
     * The button of the floating action menu with that label, or the menu's own with null.
     */
    public static View fab(Activity home, String label) {
        FloatingActionMenu menu = (FloatingActionMenu) home.findViewById(R.id.fab_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && (label == null ? child.getTag(R.id.fab_label) == null : label.equals(((FloatingActionButton) child).getLabelText()))) {
                return child;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Alice signed in and on the home screen, with the server's users listed.
     */
    public static ActivityController<CalrevexHome> enterHome() throws Exception {
        signIn("alice");
        ActivityController<CalrevexHome> home = launch(CalrevexHome.class, new Intent());
        listShowing(home.get(), "bob");
        return home;
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Starts the activity that the given one last asked for, as Android would.
     */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

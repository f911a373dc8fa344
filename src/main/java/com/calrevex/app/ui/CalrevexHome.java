/*
 * Runs the main screen of a SIP calling app: a navigation drawer switches the fragment container
 * between calls, file storage, map and broadcasting, while a Crosswalk web view shows a local map
 * page. onCreate sends the user to the splash screen when no SIP profile exists; otherwise it
 * builds the drawer and account header from the first profile, binds to SipService, starts
 * CalrevexService and loads the avatar on a background thread. Binding the service starts a
 * watcher thread that polls every 500 ms, records whether the first profile can place calls and
 * stops or restarts the SIP stack as connectivity changes. The activity publishes itself through a
 * static instance for other components, and onResume, onActivityResult and the watcher call
 * checkAccount again.
 */
package com.calrevex.app.ui;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.backup.BackupWrapper;
import com.normetix.wizards.BasePrefsWizard;
import com.normetix.wizards.WizardUtils;
import com.github.clans.fab.FloatingActionMenu;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.CalrevexService;
import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.broadcasting.ptt.PTTActivity;
import com.calrevex.app.broadcasting.ptt.Player;
import com.calrevex.app.network.VolleySingleton;
import com.calrevex.app.ui.broadcasting.BroadcastingFragment;
import com.calrevex.app.ui.calls.CallsFragment;
import com.calrevex.app.ui.filestorage.FileStorageFragment;
import com.calrevex.app.ui.map.JavaScriptInterface;
import com.calrevex.app.ui.map.MapFragment;
import com.calrevex.app.ui.messages.ContactMessagingFragment;
import com.calrevex.app.ui.messages.GroupMessagingFragment;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.fab.FloatingActionMenuWrapper;
import com.calrevex.app.utils.model_managers.ContactsManager;
import com.calrevex.app.utils.models.Contact;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * Main activity hosting the navigation drawer and its fragments.
 */
@SuppressWarnings({"SpellCheckingInspection", "RedundantCast"})
public class CalrevexHome extends AppCompatActivity {

    /*--------------------------------------------------------------- fields: */

    private static final int FRAGMENT_CALLS = 0;
    // Together with FRAGMENT_CALLS, these values serve both as drawer item identifiers and as
    // cases in makeTransition; settings and disconnect are handled in the click listener and never
    // reach makeTransition.
    private static final int FRAGMENT_FILE_STORAGE = 1;
    private static final int FRAGMENT_MAP = 2;
    private static final int FRAGMENT_BROADCASTING = 3;
    private static final int FRAGMENT_SETTINGS = 4;
    private static final int MENU_DISCONNECT = 5;
    // Request code for the account wizard opened from the header; its value equals FRAGMENT_CALLS,
    // but the two are never compared, since one is a request code and the other a drawer
    // identifier.
    private static final int REQUEST_EDIT_DISTRIBUTION_ACCOUNT = 0;

    // Set in onCreate and never cleared, so after this activity finishes getInstance still returns
    // it until another instance is created.
    private static CalrevexHome instance;
    // Read by the watcher thread on each loop pass; volatile so that the false written in
    // onDestroy on the main thread is seen and the loop ends within one 500 ms sleep.
    private volatile boolean networkWatcherNeeded = true;
    private ProfileDrawerItem profileItem;
    private AccountHeader accountHeader;
    // Counts back key presses that had no repeat; two such presses finish the activity, and
    // nothing resets the count except a repeated (held) back event.
    private int backPressedCount;

    // Created lazily on the first service connection and reused on reconnects, so its ALIVE/DEAD
    // network state survives a rebind.
    private NetworkWatcherFactory networkWatcherFactory;

    private Drawer drawer = null;
    private Menu menu = null;
    // The binder is wrapped as ISipService and kept in service, which the watcher thread,
    // disconnect and the map page's script bridge all use.
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);

            // A reconnect reuses the same factory, so the connectivity state recorded by an
            // earlier watcher carries over.
            if (networkWatcherFactory == null)
                networkWatcherFactory = new NetworkWatcherFactory();
            // A thread that was never started also reports not alive, so each getNetworkWatcher
            // call here builds a fresh thread when none is running, and the one started is the one
            // returned by the second call.
            if (!networkWatcherFactory.getNetworkWatcher().isAlive())
                networkWatcherFactory.getNetworkWatcher().start();

            // The map page reaches the SIP service through this bridge under the name JSInterface,
            // and the reload lets the already loaded map.html see the new object.
            final JavaScriptInterface jsInterface = new JavaScriptInterface(service);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    xWalkView.addJavascriptInterface(jsInterface, "JSInterface");
                    xWalkView.reload(XWalkView.RELOAD_NORMAL);
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes the watcher report isSipValidForCall as false and makes
            // disconnect skip forceStopService.
            service = null;
        }
    };
    // Request code for the global preferences screen; a result with this code broadcasts a SIP
    // restart in onActivityResult.
    private static final int CHANGE_PREFS = 1;
    private XWalkView xWalkView;

    // Written on service connect and disconnect from the ServiceConnection and read from the
    // watcher thread, so it may be null at any time.
    private ISipService service;

    // Each drawer item carries its constant as identifier, which the click listener reads back
    // with getIdentifier to choose an action.
    final PrimaryDrawerItem callsItem = new PrimaryDrawerItem().withName(R.string.calls).withIcon(GoogleMaterial.Icon.gmd_phone).withIdentifier(FRAGMENT_CALLS);
    final PrimaryDrawerItem fileStorageItem = new PrimaryDrawerItem().withName(R.string.file_storage).withIcon(GoogleMaterial.Icon.gmd_folder).withIdentifier(FRAGMENT_FILE_STORAGE);
    final PrimaryDrawerItem mapItem = new PrimaryDrawerItem().withName(R.string.map).withIcon(GoogleMaterial.Icon.gmd_map).withIdentifier(FRAGMENT_MAP);
    final PrimaryDrawerItem broadcastingItem = new PrimaryDrawerItem().withName(R.string.broadcasting).withIcon(GoogleMaterial.Icon.gmd_input_antenna).withIdentifier(FRAGMENT_BROADCASTING);
    final PrimaryDrawerItem settingsItem = new PrimaryDrawerItem().withName(R.string.settings).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(FRAGMENT_SETTINGS);
    final PrimaryDrawerItem disconnectItem = new PrimaryDrawerItem().withName(R.string.menu_disconnect).withIcon(GoogleMaterial.Icon.gmd_power_off).withIdentifier(MENU_DISCONNECT);
    private final DividerDrawerItem dividerDrawerItem = new DividerDrawerItem();
    // Written only by the watcher thread every 500 ms and false until its first pass, so a read
    // soon after start reports false.
    private boolean isSipValidForCall = false;
    private SearchView searchView;
    private SearchView.SearchAutoComplete searchAutoComplete;
    private FloatingActionMenuWrapper floatingActionMenuWrapper;
    private PreferencesProviderWrapper prefProviderWrapper;
    // Holds the mode started through startSAM so that a second start first finishes the running
    // one.
    private ActionMode actionMode = null;

    /*------------------------------------------------------------ properties: */

    public static CalrevexHome getInstance() {
        // Returns whichever instance last ran onCreate, or null before any has.
        return CalrevexHome.instance;
    }

    /*-------------------------------------------------------- public methods: */

    // Sideloading resources for Android Iconics library.

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Iconics resolve icon font glyphs such as the
        // GoogleMaterial icons used by the drawer items.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // A search query is copied into the toolbar search box and sent to each visible fragment
        // that implements SearchableFragment; any other intent goes to the web view.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            // New intent with query change

            String query = intent.getStringExtra(SearchManager.QUERY);
            if (searchAutoComplete != null) {
                searchAutoComplete.setText(query);
            }

            // Pass query to fragments

            FragmentManager fragmentManager = getSupportFragmentManager();
            // Each fragment is handled inside its own try, so a failing or null entry is logged
            // and the loop moves on to the rest.
            for (Fragment fragment : fragmentManager.getFragments()) {
                try {
                    Log.d(this.getClass().getName(), "fragment listed: " + fragment.getTag());
                    if (fragment.isVisible())
                        if (fragment instanceof SearchableFragment)
                            ((SearchableFragment) fragment).searchForText(query);
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), "", e);
                }
            }

        } else {

            // Non-search intents are handed to XWalkView, which may be null when onCreate returned
            // early for lack of a profile.
            if (xWalkView != null)
                xWalkView.onNewIntent(intent);

        }
    }

    @Override
    public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback) {
        // Invalidating right away makes the callback's prepare step run at once, so the action
        // mode menu appears without waiting for a later refresh.
        ActionMode mode = super.startSupportActionMode(callback);
        // force invalidate options menu to make it show up in action mode
        if (mode != null) {
            mode.invalidate();
        }
        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(this.getClass().getName(), "Entered onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.calrevex_home_new);

        // Published before the profile check, so even an activity that ends up going to the splash
        // screen becomes the static instance.
        instance = this;

        //Default preferences
        PreferenceManager.setDefaultValues(this, getString(R.string.broadcasting_preferences_name), Context.MODE_PRIVATE, R.xml.broadcasting_preferences, false);
        // The first call fills only keys still missing from the broadcasting preferences file;
        // this handle reads that same file for the check below.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.broadcasting_preferences_name), Context.MODE_PRIVATE);

        try {
            // If reading the stored broadcasting preferences throws, defaults are applied again
            // with readAgain set to true so the XML defaults are re-read even though they were
            // applied before.
            BroadcastingUtilities.testPreferencesAccessibility(sharedPreferences);
        } catch (Exception e) {
            PreferenceManager.setDefaultValues(this, getString(R.string.broadcasting_preferences_name), Context.MODE_PRIVATE, R.xml.broadcasting_preferences, true);
            Log.e(this.getClass().getName(), "Preference problem found, switching to defaults", e);
        }

        Log.d(CalrevexHome.class.getName(), "ContentView set");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Log.d(CalrevexHome.class.getName(), "SupportActionBar set");

        //** Drawer

        // With no profile, checkAccount sends the user to the splash screen and finishes
        if (SipProfile.getAllProfiles(this, false).isEmpty()) {
            checkAccount();
            // Returning here leaves the drawer, the web view, prefProviderWrapper and the service
            // binding unset, so later callbacks such as onResume and onDestroy must tolerate those
            // nulls.
            return;
        }

        profileItem = new ProfileDrawerItem().withName(SipProfile.getAllProfiles(this, false).get(0).getSipUserName()).withEmail(SipProfile.getAllProfiles(this, false).get(0).getSipUserName() + "@" + SipProfile.getAllProfiles(this, false).get(0).getSipDomain());

        // This is built from the profile item above, which reads the first SIP profile.
        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.texture)
                .addProfiles(profileItem)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        // Tapping the profile looks up an account created by the distribution's
                        // wizard so the wizard opens on it instead of creating a new one.
                        WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
                        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{
                                SipProfile.FIELD_ID}, SipProfile.FIELD_WIZARD + "=?",
                                new String[]{distribWizard.id}, null);
                        Intent it = new Intent(CalrevexHome.this, BasePrefsWizard.class);
                        it.putExtra(SipProfile.FIELD_WIZARD, distribWizard.id);

                        Long accountId = null;
                        // Only the first matching row is read; if none exists or reading fails,
                        // accountId stays null and the wizard starts without an account id, that
                        // is, for a new account.
                        if (c != null && c.getCount() > 0) {
                            try {
                                c.moveToFirst();
                                accountId = c.getLong(c.getColumnIndex(SipProfile.FIELD_ID));
                            } catch (Exception e) {
                                // Account stays unset
                            } finally {
                                c.close();
                            }
                        }
                        // Customization exists, open it
                        if (accountId != null) {
                            it.putExtra(SipProfile.FIELD_ID, accountId);
                        }
                        // The result returns through onActivityResult, which ends by calling
                        // checkAccount, so deleting the account there sends the user to the splash
                        // screen.
                        startActivityForResult(it, REQUEST_EDIT_DISTRIBUTION_ACCOUNT);
                        // Returning false leaves the header's own profile handling to the drawer
                        // library.
                        return false;
                    }
                })
                .build();

        //create the drawer and remember the `Drawer` object
        drawer = new DrawerBuilder()
                .withAccountHeader(accountHeader)
                .withActivity(this)
                .withToolbar(toolbar)
                .withCloseOnClick(true)
                .addDrawerItems(
                        callsItem,
                        fileStorageItem,
                        mapItem,
                        broadcastingItem,
                        dividerDrawerItem,
                        settingsItem,
                        disconnectItem
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        boolean ret = false;
                        // Settings opens the global preferences activity for a result instead of
                        // replacing the fragment, so the current fragment and title stay.
                        if (drawerItem.getIdentifier() == FRAGMENT_SETTINGS) {
                            final Intent it = new Intent("com.normetix.ui.action.PREFS_GLOBAL");
                            startActivityForResult(it, CHANGE_PREFS);
                            drawer.closeDrawer();
                        } else if (drawerItem.getIdentifier() == MENU_DISCONNECT) {
                            try {
                                // The user is warned before disconnecting if the current
                                // connection accepts incoming calls or if any network is
                                // configured for incoming calls.
                                boolean currentlyActiveForIncoming = prefProviderWrapper.isValidConnectionForIncoming();
                                boolean futureActiveForIncoming = prefProviderWrapper.getAllIncomingNetworks().size() > 0;

                                // The message chosen depends on which case applies: the
                                // current-connection text wins when both are true.
                                if (currentlyActiveForIncoming || futureActiveForIncoming) {

                                    AlertDialog.Builder alertBox = new AlertDialog.Builder(CalrevexHome.this)
                                            .setTitle(R.string.warning)
                                            .setMessage(getString(currentlyActiveForIncoming ?
                                                    R.string.disconnect_and_incoming_explaination :
                                                    R.string.disconnect_and_future_incoming_explaination))
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // has_been_quit is set only after the user confirms,
                                                    // and onResume clears it again when the app returns.
                                                    prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
                                                    disconnect(true);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, null);
                                    alertBox.show();

                                } else {
                                    disconnect(true);
                                }
                            } catch (Exception e) {
                                // If reading the incoming-call settings fails, the app disconnects
                                // without asking.
                                disconnect(true);
                            }
                            drawer.closeDrawer();
                        } else {
                            // Only the four fragment items reach makeTransition; they alone return
                            // true to the drawer library.
                            makeTransition(drawerItem.getIdentifier());
                            drawer.closeDrawer();
                            ret = true;
                        }
                        return ret;
                    }
                })
                .build();

        // The calls item is selected as the start entry of the drawer.
        drawer.setSelection(callsItem);

        // The map view is created on the application context with this activity; remote debugging
        // of its pages is switched off before creation.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);
        xWalkView = new XWalkView(getApplicationContext(), this);

        xWalkView.setResourceClient(new XWalkResourceClient(xWalkView));
        xWalkView.setUIClient(new XWalkUIClient(xWalkView));
        // Downloads started inside the page are not saved by the view but handed to whatever app
        // handles ACTION_VIEW for the URL.
        xWalkView.setDownloadListener(new XWalkDownloadListener(this) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // The map page ships as a local asset; its bridge to the SIP service is added later, when
        // the service binds, followed by a reload.
        xWalkView.load("file:///android_asset/map.html", null);

        Log.d(CalrevexHome.class.getName(), "XWalkView initiated");

        FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        floatingActionMenuWrapper = new FloatingActionMenuWrapper(fabMenu);

        Log.d(CalrevexHome.class.getName(), "FABMenu wrapper initiated");

        // Set only after the drawer exists, so a disconnect tapped from the drawer always finds
        // it; onResume checks it for null because onCreate may return before this point.
        prefProviderWrapper = new PreferencesProviderWrapper(CalrevexApplication.getAppContext());

        Log.d(CalrevexHome.class.getName(), "PrefProviderWrapper initiated");


        // Bind to SIP Service

        bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);

        Log.d(CalrevexHome.class.getName(), "Service bind initiated");

        // Started as well as bound, so CalrevexService keeps running apart from this activity's
        // lifetime.
        Intent intent = new Intent(this, CalrevexService.class);
        startService(intent);

        Log.d(CalrevexHome.class.getName(), "CalrevexService bind initiated");

        // Contact lookup runs on a plain thread; the Volley request added at the end delivers its
        // callbacks on the main thread, where the header is updated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Profile avatar initiation and download
                ContactsManager contactsManager = new ContactsManager();

                Contact self = contactsManager.getSelf();

                if (self != null) {

                    String url;

                    // With a preview path the image comes from the app's own server; without one a
                    // placeholder is picked by id modulo 1000, e.g. id 12345 gives image 345.
                    if (!self.getPreview().equals(""))
                        url = CalrevexApplication.getNetworkManager().getBaseLink() + "//" + self.getPreview();
                    else
                        url = "https://unsplash.it/96?image=" + String.valueOf(self.getId() % 1000);

                    // The avatar is decoded at 96 by 96 pixels, center-cropped, in ARGB_8888.
                    ImageRequest imageRequest = new ImageRequest(
                            url,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    // A new profile item with the icon replaces the old one in the
                                    // header and in profileItem; name and email are read again
                                    // from the first SIP profile.
                                    profileItem = new ProfileDrawerItem().withName(SipProfile.getAllProfiles(CalrevexHome.this, false).get(0).getSipUserName()).withEmail(SipProfile.getAllProfiles(CalrevexHome.this, false).get(0).getSipUserName() + "@" + SipProfile.getAllProfiles(CalrevexHome.this, false).get(0).getSipDomain()).withIcon(response);
                                    accountHeader.clear();
                                    accountHeader.addProfiles(profileItem);
                                    Log.d(this.getClass().getName(), "Received image");
                                }

                            },
                            96,
                            96,
                            ImageView.ScaleType.CENTER_CROP,
                            Bitmap.Config.ARGB_8888,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(this.getClass().getName(), "Error during image download");
                                }
                            }
                    );

                    // Queued on the shared Volley queue; a failure only logs, leaving the header
                    // without an avatar.
                    VolleySingleton.getInstance(CalrevexApplication.getAppContext()).addToRequestQueue(imageRequest);

                }
            }
        }).start();

        Log.d(CalrevexHome.class.getName(), "Profile pic download started");

    }

    private void makeTransition(int fragmentId) {

        // Provide animated transition between fragments and adjust fragment based on selected
        // navigation drawer option.

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The current occupant of the container decides whether a change is needed.
        final Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (fragmentId) {
            case FRAGMENT_CALLS:
                // Picking the type already shown commits an empty transaction and returns, so
                // title, tabs and search visibility stay unchanged.
                if (fragment instanceof CallsFragment) {
                    fragmentTransaction.commit();
                    return;
                } else {
                    fragmentTransaction.replace(R.id.fragment_container, new CallsFragment());
                }

                // menu is null until onCreateOptionsMenu has run, so search visibility is set only
                // once the menu exists.
                if (menu != null) menu.findItem(R.id.action_search).setVisible(true);
                findViewById(R.id.tabs).setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle(R.string.calls);
                break;

            case FRAGMENT_FILE_STORAGE:
                if (fragment instanceof FileStorageFragment) {
                    fragmentTransaction.commit();
                    return;
                } else {
                    fragmentTransaction.replace(R.id.fragment_container, new FileStorageFragment());
                }

                if (menu != null) menu.findItem(R.id.action_search).setVisible(true);
                findViewById(R.id.tabs).setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle(R.string.file_storage);
                break;

            case FRAGMENT_MAP:
                if (fragment instanceof MapFragment) {
                    fragmentTransaction.commit();
                    return;
                } else {
                    fragmentTransaction.replace(R.id.fragment_container, new MapFragment());
                }

                // The map is the only fragment that hides the search action and the tab strip; the
                // others show both.
                if (menu != null) menu.findItem(R.id.action_search).setVisible(false);
                findViewById(R.id.tabs).setVisibility(View.GONE);
                getSupportActionBar().setTitle(R.string.map);
                break;

            case FRAGMENT_BROADCASTING:
                if (fragment instanceof BroadcastingFragment) {
                    fragmentTransaction.commit();
                    return;
                } else {
                    fragmentTransaction.replace(R.id.fragment_container, new BroadcastingFragment());
                }

                if (menu != null) menu.findItem(R.id.action_search).setVisible(true);
                findViewById(R.id.tabs).setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle(R.string.broadcasting);
                break;

            default:
                // Any identifier other than the four fragment constants ends here, e.g.
                // FRAGMENT_SETTINGS (4) would throw if passed in.
                throw new RuntimeException("No fragment with ID " + fragmentId + " found");
        }

        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Crosswalk timers and page visibility follow the activity, so the map's scripts pause
        // while the screen is hidden.
        if (xWalkView != null) {
            xWalkView.pauseTimers();
            xWalkView.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(CalrevexHome.class.getName(), "Entered onResume");

        // Coming back to the screen clears the quit flag that a confirmed disconnect had set.
        if (prefProviderWrapper != null) {
            prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", false);
        }

        // The SIP service is started on each resume; its start and the follow-up setup check run
        // on a separate thread.
        startSipService();

        Log.i(CalrevexHome.class.getName(), "Sip Service started");

        // Runs after every resume, so a profile deleted elsewhere sends the user to the splash
        // screen on return.
        checkAccount();

        Log.i(CalrevexHome.class.getName(), "Account checked");

        if (xWalkView != null) {
            xWalkView.resumeTimers();
            xWalkView.onShow();
        }

        Log.i(CalrevexHome.class.getName(), "XWalk timers resumed");

    }

    @Override
    protected void onDestroy() {
        disconnect(false);
        // The watcher ends with the screen
        networkWatcherNeeded = false;

        // Destroying the web view after disconnect releases its resources last; it is null when
        // onCreate returned early.
        if (xWalkView != null) {
            xWalkView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Cleared first so that a menu without a search item leaves searchView null rather than
        // pointing at an old view.
        this.searchView = null;

        if (searchItem != null) {
            this.searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            // Linking the view to this activity's searchable configuration makes submitted queries
            // come back as ACTION_SEARCH intents, which onNewIntent forwards to fragments.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setHintTextColor(Color.WHITE);
            searchAutoComplete.setTextColor(Color.WHITE);
        }

        // Stored so makeTransition can show or hide the search action when fragments change.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass activity result to fragments.

        Log.d(this.getClass().getName(), "on activity result called with intent: " + (data != null ? data.toString() : "null"));

        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to the messaging fragments' static instances whether or not they
        // started the request, so each must check the request code itself.
        if (ContactMessagingFragment.getInstance() != null)
            ContactMessagingFragment.getInstance().onActivityResult(requestCode, resultCode, data);

        if (GroupMessagingFragment.getInstance() != null)
            GroupMessagingFragment.getInstance().onActivityResult(requestCode, resultCode, data);

        // Returning from global preferences asks the SIP service to restart so the new settings
        // apply, and notifies the backup wrapper that data changed.
        if (requestCode == CHANGE_PREFS) {
            sendBroadcast(new Intent("com.normetix.service.ACTION_SIP_REQUEST_RESTART"));
            BackupWrapper.getInstance(this).dataChanged();
        }

        if (xWalkView != null) {
            xWalkView.onActivityResult(requestCode, resultCode, data);
        }

        // Runs after every result, so changes made in the wizard or settings that removed all
        // profiles lead back to the splash screen.
        checkAccount();
    }

    /*-------------------------------------------------------- private methods */

    /*
     * Start the call service
     */
    public void startSipService() {

        // Runs off the main thread and is also called from the watcher thread when connectivity
        // returns; postStartSipService then runs on this same thread.
        Thread t = new Thread("StartSip") {
            @Override
            public void run() {
                Intent serviceIntent = new Intent("com.normetix.service.SipService");
                // Optional, but here we bundle so just ensure we are using
                // normetix package
                serviceIntent.setPackage(getPackageName());
                // The service is given this activity's component as its outgoing activity;
                // disconnect sends the same component when it unregisters.
                serviceIntent.putExtra("outgoing_activity",
                        new ComponentName(CalrevexHome.this, CalrevexHome.class));
                // Start the service
                startService(serviceIntent);
                postStartSipService();
            }
        };
        t.start();
    }

    private void postStartSipService() {
        // Without the wrapper, or once first setup is done, only the account check runs; otherwise
        // the fast setup screen is shown.
        boolean hasAlreadySetup = (prefProviderWrapper != null &&
                prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false));

        if (prefProviderWrapper == null || hasAlreadySetup) {
            checkAccount();
        } else {
            // The flag lets the setup screen be started from this background thread through the
            // activity context as a new task.
            Intent prefsIntent = new Intent("com.normetix.ui.action.PREFS_FAST");
            prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(prefsIntent);
        }

    }

    // quit true is the user's own disconnect. It stops the PTT Player if it is running, stops
    // CalrevexService and forces the SIP service to stop. quit false, from onDestroy, only
    // unbinds. In both cases unregistering is broadcast first and the activity then finishes.
    private void disconnect(boolean quit) {

        // The unregister broadcast carries the same outgoing activity component that
        // startSipService passed to the service.
        Intent intent = new Intent("com.normetix.service.ACTION_OUTGOING_UNREGISTER");
        intent.putExtra("outgoing_activity",
                new ComponentName(this, CalrevexHome.class));
        sendBroadcast(intent);

        if (quit) {

            boolean isPTTRunning = false;
            // All running services are listed and matched by the Player class name to tell whether
            // push-to-talk playback is active before stopping it.
            for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
                if (Player.class.getName().equals(service.service.getClassName())) isPTTRunning = true;
            if (isPTTRunning)
                stopService(new Intent(this, Player.class));
            stopService(new Intent(this, CalrevexService.class));

            // service is null when the binding was lost, in which case the forced stop is skipped;
            // exceptions from the remote call are ignored.
            if (this.service != null) {
                try {
                    this.service.forceStopService();
                } catch (Exception e) {
                    // Service may already be gone
                }
            }

        } else {

            try {
                // Unbinding throws if the connection is not bound, e.g. when onCreate returned
                // before bindService; that case is ignored.
                unbindService(connection);
            } catch (Exception e) {
                // Service may not be bound
            }

        }
        // Both paths finish the activity; on the onDestroy path the activity is already being
        // destroyed.
        finish();
    }

    /**
     * Check whether or not current profile exists. If not, go back to the splash screen.
     */
    private void checkAccount() {

        // When a profile exists, its first entry's SIP user name is stored as default_caller_id on
        // each check.
        if (!SipProfile.getAllProfiles(getApplicationContext(), false).isEmpty()) {

            if (prefProviderWrapper != null)
                prefProviderWrapper.setPreferenceStringValue("default_caller_id",
                    SipProfile.getAllProfiles(getApplicationContext(), false).get(0).getSipUserName());

        } else {
            // With no profile left the splash screen starts as a new task and this activity
            // finishes.
            final Intent mIntent = new Intent(getApplicationContext(), CalrevexSplash.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mIntent);
            finish();
        }
    }

    public XWalkView getXWalk() {
        return xWalkView;
    }

    public FloatingActionMenuWrapper getFloatingActionMenuWrapper() {
        return floatingActionMenuWrapper;
    }

    /**
     * Indicate whether available SIP profile is fully operational and ready to initiate a call.
     */
    public boolean isSipValidForCall() {
        // Reflects the watcher's last poll, at most about 500 ms old, and false whenever the
        // service is unbound or the state query fails.
        return isSipValidForCall;
    }

    /**
     * Starts a support action mode, finishing any one already running.
     */
    public ActionMode startSAM(ActionMode.Callback actionModeCallback) {
        Log.d(this.getClass().getName(), "SAM start issued");
        // Finishing the current mode first keeps at most one action mode tracked in actionMode.
        if (actionMode != null) stopSAM();
        actionMode = startSupportActionMode(actionModeCallback);
        return actionMode;
    }

    public void stopSAM() {
        // Calling this with no mode running does nothing.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {

        // Starts true so every back key event, down or up, is consumed here and never reaches the
        // default back handling.
        boolean res = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (drawer != null) drawer.closeDrawer();
            // Only the first down event of a press counts: press one shows the hint and makes the
            // count 1, press two makes it 2 and finishes the activity.
            if (event.getRepeatCount() == 0) {
                Toast alert = Toast.makeText(getApplicationContext(), "Tap back once more to exit", Toast.LENGTH_SHORT);
                alert.show();
                backPressedCount++;
                if (backPressedCount == 2) {
                    finish();
                }
            } else {
                // A held back key produces repeat events, which set the count back to 0, so the
                // next press shows the hint again.
                backPressedCount = 0;
            }
        } else if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            // Key code 229 opens push-to-talk
            if (event.getKeyCode() == 229 && event.getAction() == KeyEvent.ACTION_DOWN) {
                boolean isPTTRunning = false;
                // With playback running, the key opens the push-to-talk screen joined to the
                // current channel from the broadcasting state machine.
                for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
                    if (Player.class.getName().equals(service.service.getClassName())) isPTTRunning = true;
                if (isPTTRunning) {
                    Intent launchIntent = new Intent(this, PTTActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra(getString(R.string.broadcasting_channel), CalrevexApplication.getBroadcastingStateMachine().getPTTChannel());
                    launchIntent.putExtra(getString(R.string.broadcasting_operation), PTTActivity.OPERATION_JOIN);
                    startActivity(launchIntent);
                } else {
                    // Without playback the drawer selection is set to the broadcasting identifier
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawer.setSelection(FRAGMENT_BROADCASTING);
                        }
                    });
                }
            } else {
                // Every other key goes through normal dispatch, and its result is returned.
                res = super.dispatchKeyEvent(event);
            }
        }
        return res;
    }

    /*------------------------------------------------- active network watcher */

    /**
     * Creates the thread that watches network connectivity and SIP profile state.
     */
    private final class NetworkWatcherFactory {

        /*--------------------------------------------------------------- fields: */

        private static final int STATE_ALIVE = 1;
        /**
         * state records the last connectivity seen by the watcher: ALIVE means the SIP service
         * should be running, DEAD means it was stopped.
         */
        private static final int STATE_DEAD = 0;
        /**
         * Starting at ALIVE means a connected network on the first pass triggers no extra start;
         * the first action is a stop when the network drops.
         */
        private int state = STATE_ALIVE;
        private Thread networkWatcher;

        /*-------------------------------------------------------- public methods: */

        public synchronized Thread getNetworkWatcher() {
            // A new thread is built when none exists or the previous one is not alive, which
            // includes one that was created but not yet started.
            if (networkWatcher == null || !networkWatcher.isAlive()) {
                networkWatcher = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop checks networkWatcherNeeded after each 500 ms sleep, so after
                        // onDestroy sets it false the thread ends within about half a second.
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        while (networkWatcherNeeded) {
                            SystemClock.sleep(500);

                            // Provide information on call stack state.

                            if (service != null) {
                                try {
                                    // Only the first SIP profile is polled, its id cast to int; no
                                    // profile, no bound service or a remote failure all leave the
                                    // flag false.
                                    isSipValidForCall = service.getSipProfileState((int) SipProfile.getAllProfiles(getApplicationContext(), false).get(0).id).isValidForCall();
                                } catch (Exception e) {
                                    isSipValidForCall = false;
                                }
                            } else {
                                isSipValidForCall = false;
                            }

                            // Start or restart call service when ready.

                            NetworkInfo netInfo = cm.getActiveNetworkInfo();
                            // State changes only on transitions: connected then lost calls sipStop
                            // and sets DEAD; lost then connected calls startSipService and sets
                            // ALIVE; repeated passes in the same state do nothing.
                            if (netInfo != null && netInfo.isConnected()) {
                                if (state != STATE_ALIVE) {
                                    startSipService();
                                    state = STATE_ALIVE;
                                }
                            } else {
                                // A null service or a failing remote call is ignored here, yet
                                // state still becomes DEAD, so the next connected pass starts the
                                // service again.
                                if (state != STATE_DEAD) {
                                    try {
                                        service.sipStop();
                                    } catch (Exception e) {
                                        // Service may be unavailable
                                    }
                                    state = STATE_DEAD;
                                }
                            }
                        }
                    }
                });
            }
            return networkWatcher;
        }
    }
}

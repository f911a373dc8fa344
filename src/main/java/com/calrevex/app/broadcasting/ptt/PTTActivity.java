/*
 * Runs the push-to-talk screen for one channel. onCreate binds the VoIP service, makes sure a
 * network watcher thread is running and calls init, which builds the channel's multicast address
 * and then, on a background thread, starts or joins the session. After that it starts a
 * KeepAliveThread and, back on the UI thread, starts the Player service and a Recorder.
 * MicrophoneSwitcher turns touches and the hardware key into recorder resume/pause calls and tells
 * the Player when to drop incoming audio. It also polls the Player's packet count to disable the
 * microphone while another device talks. The static AES key is shared with Player, which reads it
 * when it sets up decryption.
 */
package com.calrevex.app.broadcasting.ptt;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingPreferences;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.network.NetworkManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Activity launch for PTT mode of operation.
 */
public class PTTActivity extends Activity
{

    /**
     * Static, so one factory and its watcher thread outlive any single activity instance; it is
     * created lazily in onCreate.
     */
    private static NetworkWatcherFactory networkWatcherFactory;
    /**
     * Static, so a later activity instance can shut down the recorder an earlier one started
     * before init starts a new one.
     */
    private static Recorder recorder;
    /**
     * Replaced each time init starts or joins a session; onDestroy interrupts it to end its
     * five-minute sleep.
     */
    private KeepAliveThread keepAliveThread;
    /**
     * Created lazily by the key handlers, by init's UI step and by the network watcher when
     * connectivity returns.
     */
    private MicrophoneSwitcher microphoneSwitcher;
    /**
     * Set and cleared on the main thread by the connection callbacks; the OPERATION_START path in
     * init polls until it is non-null.
     */
    private ISipService service;
    /**
     * Operation intent extra value that joins an existing channel.
     */
    public static final int OPERATION_JOIN = 32;
    /**
     * Operation intent extra value that starts a session; if starting fails, init falls through to
     * joining.
     */
    public static final int OPERATION_START = 16;

    /**
     * Connection with VoIP service.
     */
    private ServiceConnection connection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            // The OPERATION_START branch in init waits for this assignment before calling
            // startPTT.
            service = ISipService.Stub.asInterface(arg1);
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            service = null;
        }
    };

    /**
     * Key used to encrypting frames.
     */
    static SecretKey key;

    /**
     * Sets a new key used to encrypt frames by Recorder thread and used
     * to decrypt frames by Player thread.
     * @param newKey New key, received from PTT server, in Base64 encoding.
     */
    public static void setNewKey(String newKey)
    {
        // Malformed Base64 throws inside the try and is only logged, so key keeps its previous
        // value.
        try
        {
            Log.d(PTTActivity.class.getName(), "New key set");
            // URL_SAFE decoding matches the encoding used by generateNewKey; the decoded byte
            // length decides the AES key size, for example 32 bytes for a key from generateNewKey.
            key = new SecretKeySpec(Base64.decode(newKey, Base64.URL_SAFE), "AES");
        }
        catch(Exception exception)
        {
            Log.e(PTTActivity.class.getName(), exception.getMessage(), exception);
        }
    }

    /**
     * Overrides default onKeyDown method - starts microphone when hardware
     * microphone key is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, @Nonnull KeyEvent event)
    {
        // Only this key code is handled here; all other keys keep the default behaviour.
        if(keyCode == 229) // hardware microphone key
        {
            try
            {
                // The key can arrive before init's UI step has created a switcher; the constructor
                // binds Player and starts polling.
                if(microphoneSwitcher == null)
                {
                    microphoneSwitcher = new MicrophoneSwitcher();
                }
                // Acting only from NORMAL makes auto-repeated key-down events no-ops and keeps the
                // key from overriding a DISABLED microphone.
                if(microphoneSwitcher.microphoneState == MicrophoneSwitcher.MIC_STATE_NORMAL)
                {
                    recorder.resumeAudio();
                    microphoneSwitcher.setMicrophoneState(MicrophoneSwitcher.MIC_STATE_PRESSED);
                }
                return true;
            }
            catch(Exception exception)
            {
                // If recorder or player is not set yet, the call throws and the key is reported as
                // not handled.
                return false;
            }
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Overrides default onKeyUp method - switch microphone off when hardware
     * microphone key is released.
     */
    @Override
    public boolean onKeyUp(int keyCode, @Nonnull KeyEvent event)
    {
        if(keyCode == 229) // hardware microphone key
        {
            try
            {
                if(microphoneSwitcher == null)
                {
                    microphoneSwitcher = new MicrophoneSwitcher();
                }
                // Only ends a transmission this key started; if the poller disabled the microphone
                // meanwhile, it has already paused the recorder.
                if(microphoneSwitcher.microphoneState == MicrophoneSwitcher.MIC_STATE_PRESSED)
                {
                    // State is reset first so Player resumes playback, then recording stops, the
                    // reverse of the key-down order.
                    microphoneSwitcher.setMicrophoneState(MicrophoneSwitcher.MIC_STATE_NORMAL);
                    recorder.pauseAudio();
                }
                return true;
            }
            catch(Exception exception)
            {
                return false;
            }
        }
        else
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Toggles broadcasting state and modifies view accordingly.
     */
    private class MicrophoneSwitcher implements Runnable, View.OnTouchListener
    {

        public final static int MIC_STATE_NORMAL = 0;
        public final static int MIC_STATE_PRESSED = 1;
        public final static int MIC_STATE_DISABLED = 2;
        /**
         * Poll interval in milliseconds for checking the Player's packet count.
         */
        private final static int PROGRESS_CHECK_PERIOD = 100;

        private ImageView microphoneImage;
        private final Handler handler = new Handler();
        private final Object mutex = new Object();
        /**
         * Read directly by the activity's key handlers and by isBroadcasting.
         */
        public int microphoneState = MIC_STATE_NORMAL;
        /**
         * Packet count seen at the previous poll; a higher current count means audio arrived in
         * the last interval.
         */
        private int previousProgress = 0;
        /**
         * Cleared by shutdown so a poll already queued does not post itself again.
         */
        private Boolean running = true;
        /**
         * Set and cleared under mutex by PlayerServiceConnection; null until binding completes,
         * and while it is null onTouch ignores touches.
         */
        private Player player;
        private ServiceConnection playerServiceConnection;

        /**
         * Default constructor.
         */
        public MicrophoneSwitcher()
        {
            init();
        }

        /**
         * Initializes all resources needed by MicrophoneSwitcher.
         */
        public void init()
        {
            // Needs the ptt_activity layout to be set and must run on the UI thread, since it
            // touches views.
            microphoneImage = (ImageView) findViewById(R.id.microphone_image);
            microphoneImage.setOnTouchListener(this);
            microphoneImage.setOnClickListener(null);
            microphoneImage.setImageDrawable(getResources().getDrawable(R.drawable.microphone_normal_image));

            Intent intent = new Intent(PTTActivity.this, Player.class);
            playerServiceConnection = new PlayerServiceConnection();
            // BIND_AUTO_CREATE creates the Player service if needed; player is filled in later by
            // the asynchronous callback.
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);

            // First poll; run posts itself again after each check.
            handler.postDelayed(this, PROGRESS_CHECK_PERIOD);
        }

        /**
         * Periodically checks if player thread is receiving data and if so, disables microphone switching and
         * appropriately paints microphone button.
         */
        public void run()
        {
            // Holding mutex keeps the player reference and the running flag from changing in the
            // middle of a check.
            synchronized(mutex)
            {
                // Polling continues only while running is true and a player is bound.
                if(running && player != null)
                {
                    int currentProgress = player.getProgress();
                    // Example: previous 40, current 43, so remote audio played in the last 100 ms
                    // and the microphone is disabled. A next reading of 43 re-enables it. Player
                    // counts only packets it plays while not broadcasting, so this device's own
                    // transmission never disables it.
                    if(currentProgress > previousProgress)
                    {
                        if(microphoneState != MIC_STATE_DISABLED)
                        {
                            // Recording stops before the state changes, so a held button stops
                            // sending as soon as remote audio arrives.
                            recorder.pauseAudio();
                            setMicrophoneState(MIC_STATE_DISABLED);
                        }
                    }
                    else
                    {
                        if(microphoneState == MIC_STATE_DISABLED)
                        {
                            setMicrophoneState(MIC_STATE_NORMAL);
                        }
                    }
                    previousProgress = currentProgress;
                    handler.postDelayed(this, PROGRESS_CHECK_PERIOD);
                }
            }
        }

        /**
         * Identifies pressing and releasing action of microphone button.
         */
        public boolean onTouch(View v, MotionEvent e)
        {
            // Touches are ignored while disabled or unbound, but true is still returned so the
            // view consumes every gesture event.
            if(microphoneState != MIC_STATE_DISABLED && player != null)
            {
                switch(e.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        recorder.resumeAudio();
                        setMicrophoneState(MIC_STATE_PRESSED);
                        return true;
                    case MotionEvent.ACTION_UP:
                        setMicrophoneState(MIC_STATE_NORMAL);
                        recorder.pauseAudio();
                        return true;
                }
            }
            return true;
        }

        /**
         * Sets the state of the microphone, each state has a different
         * graphic representation and impacts on microphone activation.
         * @param newState New state of the microphone button.
         */
        public void setMicrophoneState(int newState)
        {
            // Each state also sets Player's broadcasting flag, and only PRESSED makes it drop
            // incoming audio. A bound player is required, and unknown values change nothing.
            switch(newState)
            {
                case MIC_STATE_DISABLED:
                {
                    player.setIsBroadcasting(false);
                    microphoneState = MIC_STATE_DISABLED;
                    microphoneImage.setImageResource(R.drawable.microphone_disabled_image);
                    break;
                }
                case MIC_STATE_PRESSED:
                {
                    player.setIsBroadcasting(true);
                    microphoneState = MIC_STATE_PRESSED;
                    microphoneImage.setImageResource(R.drawable.microphone_pressed_image);
                    break;
                }
                case MIC_STATE_NORMAL:
                {
                    player.setIsBroadcasting(false);
                    microphoneState = MIC_STATE_NORMAL;
                    microphoneImage.setImageResource(R.drawable.microphone_normal_image);
                    break;
                }
            }
        }

        /**
         * Shuts down all resources used by MicrophoneSwitcher.
         */
        public void shutdown()
        {
            // Resetting to NORMAL before unbinding clears Player's broadcasting flag. Callers wrap
            // this in try/catch because it throws when no player is bound.
            synchronized(mutex)
            {
                setMicrophoneState(MIC_STATE_NORMAL);
                unbindService(playerServiceConnection);
                handler.removeCallbacks(microphoneSwitcher);
                running = false;
            }
        }

        /**
         * ServiceConnection used to monitor connection to Player
         * service.
         */
        private class PlayerServiceConnection implements ServiceConnection
        {

            /**
             * Assigns connected service to player variable.
             */
            public void onServiceConnected(ComponentName arg0, IBinder arg1)
            {
                synchronized(mutex)
                {
                    // The cast works because Player runs in this process and returns a
                    // PlayerBinder from onBind.
                    player = ((Player.PlayerBinder) arg1).getService();
                }
            }

            /**
             * Removes assignment of player variable.
             */
            public void onServiceDisconnected(ComponentName arg0)
            {
                synchronized(mutex)
                {
                    player = null;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptt_activity);


        // setPackage limits the action intent to this app; the binding completes asynchronously in
        // connection.
        Intent serviceIntent = new Intent("com.normetix.service.SipService");
        serviceIntent.setPackage(getPackageName());
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);

        if(getActionBar() != null)
        {
            getActionBar().hide();
        }

        // Reused across activity instances; created once here.
        if(networkWatcherFactory == null)
        {
            networkWatcherFactory = new NetworkWatcherFactory();
        }
        // A running watcher is kept; otherwise getNetworkWatcher hands back a fresh, unstarted
        // thread, which is started here.
        if(!networkWatcherFactory.getNetworkWatcher().isAlive())
        {
            networkWatcherFactory.getNetworkWatcher().start();
        }
        init();
    }

    /**
     * Closes all resources threads used in PTT.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            // Unbinds Player and stops polling. Exceptions are ignored, since the switcher may
            // still be null if init's background work has not finished.
            microphoneSwitcher.shutdown();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Stops the keep-alive and unbinds from the VoIP service.
     */
    @Override
    protected void onDestroy()
    {
        if(keepAliveThread != null)
        {
            // The keep-alive loop treats the interrupt as leaving PTT and exits.
            keepAliveThread.interrupt();
        }
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Initializes all resources used by PTT and creates a keep-alive thread needed to maintain connection with server.
     */
    private void init()
    {
        // Volume keys then adjust the music stream, which Player's AudioTrack plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        boolean isPTTRunning = false;
        // A Player service left from an earlier session is stopped so that a new one starts with
        // the new address and key.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if("com.calrevex.app.broadcasting.ptt.Player".equals(service.service.getClassName()))
            {
                isPTTRunning = true;
            }
        }
        if(isPTTRunning)
        {
            stopService(new Intent(this, Player.class));
        }

        // -1 means the intent carries no channel, which leads to shutdown instead of a session.
        final int channel = getIntent().getIntExtra(getString(R.string.broadcasting_channel), -1);
        if(channel != -1)
        {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.broadcasting_preferences_name), Activity.MODE_PRIVATE);
            String multicastPrefix = BroadcastingUtilities.getMulticastPrefix(sharedPreferences);
            InetAddress inetAddressBuffer;
            try
            {
                // The address is the stored prefix joined with the channel number, for example
                // prefix 10.0.0 and channel 7 give 10.0.0.7.
                inetAddressBuffer = InetAddress.getByName(multicastPrefix + "." + String.valueOf(channel));
            }
            catch(UnknownHostException exception)
            {
                Log.e(getClass().getName(), exception.getMessage(), exception);
                // An address that cannot be resolved aborts activity creation.
                throw new RuntimeException("Wrong network address");
            }
            final InetAddress inetAddress = inetAddressBuffer;

            final NetworkManager networkManager = CalrevexApplication.getNetworkManager();

            final int operation = getIntent().getIntExtra(getString(R.string.broadcasting_operation), -1);
            // Runs off the UI thread because the START case sleeps until the VoIP service is
            // bound.
            new Thread(new Runnable()
            {

                public void run()
                {
                    switch(operation)
                    {
                        case OPERATION_START:
                            // service is assigned on the main thread by onServiceConnected; this
                            // polls it every 100 ms.
                            while(service == null)
                            {
                                SystemClock.sleep(100);
                            }
                            // On success the switch ends; on failure the missing break lets
                            // control fall into the join case for the same channel.
                            if(CalrevexApplication.getBroadcastingStateMachine().startPTT(channel, service, PTTActivity.this, networkManager))
                            {
                                break;
                            }
                        case OPERATION_JOIN:
                            // A failed join shows a toast on the UI thread, closes the activity
                            // and returns before any keep-alive, player or recorder is started.
                            if(!CalrevexApplication.getBroadcastingStateMachine().joinPTT(channel, networkManager))
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        Toast.makeText(PTTActivity.this, "PTT join operation failed", Toast.LENGTH_LONG).show();
                                    }
                                });
                                finish();
                                return;
                            }
                            break;
                        default:
                            // A missing operation extra (default -1) or any other value ends this
                            // background thread with an exception.
                            throw new RuntimeException("Wrong mode of operation");
                    }
                    // Ensures only one keep-alive thread per activity pings the server.
                    if(keepAliveThread != null)
                    {
                        keepAliveThread.interrupt();
                    }
                    keepAliveThread = new KeepAliveThread(channel, networkManager);
                    keepAliveThread.start();
                    // The remaining steps create views and services, so they run on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {

                            // Must come before the Player starts: Player's init reads this address
                            // for its socket and group join.
                            BroadcastingPreferences.setPTTMulticastAddress(inetAddress);
                            microphoneSwitcher = new MicrophoneSwitcher();
                            Intent intent = new Intent(PTTActivity.this, Player.class);
                            // Starting the service as well as binding keeps Player alive when
                            // MicrophoneSwitcher unbinds it.
                            startService(intent);
                            if(recorder != null)
                            {
                                // The static recorder from an earlier session is shut down before
                                // it is replaced.
                                recorder.shutdown();
                            }
                            recorder = new Recorder(getApplicationContext());
                            recorder.start();
                        }
                    });
                }
            }).start();
        }
        else
        {
            // Without a channel, any running playback, recording and network watching is stopped.
            shutdown();
        }

    }

    /**
     * Shuts down player and recorded threads and stops the service.
     */
    private void shutdown()
    {
        stopService(new Intent(this, Player.class));
        if(recorder != null)
        {
            recorder.shutdown();
        }
        networkWatcherFactory.getNetworkWatcher().interrupt();
    }

    /**
     * Creates a new AES key which is used to encrypt data sent in PTT mode.
     * @return Base-64 encoded key.
     * @throws NoSuchAlgorithmException
     */
    public static String generateNewKey() throws NoSuchAlgorithmException
    {
        // 256-bit AES key, stored in key so Player decrypts with it; the URL-safe Base64 string
        // returned is the form setNewKey accepts.
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);
        key = keyGen.generateKey();
        return Base64.encodeToString(key.getEncoded(), Base64.URL_SAFE);
    }

    /**
     * @return true if the device is currently broadcasting data, false
     * otherwise
     */
    public boolean isBroadcasting()
    {
        // Only PRESSED counts as broadcasting; NORMAL and DISABLED, or no switcher yet, give
        // false.
        return microphoneSwitcher != null && microphoneSwitcher.microphoneState == MicrophoneSwitcher.MIC_STATE_PRESSED;
    }

    /**
     * Monitors network connectivity state and if necessary stops all PTT
     * processes.
     */
    private final class NetworkWatcherFactory
    {

        private static final int STATE_DEAD = 0;
        private static final int STATE_ALIVE = 1;
        private Thread networkWatcher;
        /**
         * Starts ALIVE, so a connected network at startup triggers nothing; only a loss followed
         * by a recovery re-runs init.
         */
        private int state = STATE_ALIVE;

        /**
         * Creates a new NetworkWatcher object if necessary.
         * @return NetworkWatcher object used to monitor network state.
         */
        public synchronized Thread getNetworkWatcher()
        {
            // A new thread is built when none exists or the previous one is not alive, which
            // includes one never started.
            if(networkWatcher == null || !networkWatcher.isAlive())
            {
                networkWatcher = new Thread(new Runnable()
                {

                    public void run()
                    {
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo;
                        while(!Thread.interrupted())
                        {
                            // Polls connectivity every 500 ms until the watcher thread is
                            // interrupted.
                            SystemClock.sleep(500);
                            netInfo = cm.getActiveNetworkInfo();
                            if(netInfo != null && netInfo.isConnected())
                            {
                                if(state != STATE_ALIVE)
                                {
                                    state = STATE_ALIVE;
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // Recovery repeats the whole session setup from the
                                            // intent's channel and operation extras, then creates
                                            // a new switcher.
                                            init();
                                            microphoneSwitcher = new MicrophoneSwitcher();
                                        }
                                    });
                                }

                            }
                            else
                            {
                                if(state != STATE_DEAD)
                                {
                                    // On loss, the recorder is paused and the switcher shut down;
                                    // either may be null, so exceptions are ignored.
                                    state = STATE_DEAD;
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            try
                                            {
                                                recorder.pauseAudio();
                                                microphoneSwitcher.shutdown();
                                            }
                                            catch(Exception exception)
                                            {
                                            }
                                        }
                                    });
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

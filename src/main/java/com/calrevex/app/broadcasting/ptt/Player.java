package com.calrevex.app.broadcasting.ptt;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingPreferences;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.notifications.NotificationsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A service used to play received audio portions in PTT mode
 */
public class Player extends Service
{
    
    /**
     * Instance of inner class extending Binder, used for 
     * connecting to service.
     */
    private final IBinder playerBinder = new PlayerBinder();

    /**
     * Monitors incoming calls and pausing play when any call occurs
     */
    private PhoneCallListener phoneCallListener;

    /**
     * Represents state of microphone. Is effects on what thread will be 
     * doing. When true, PlayerThread will not play audio.
     */
    private boolean isBroadcasting;

    /**
     * Factory used for creating a PlayerThread object.
     */
    private PlayerThreadFactory playerThreadFactory;
    
    /**
     * Telephony manager used to monitor the 
     * phone state and pause playback when phone call is active.
     */
    private TelephonyManager telephonyManager; 
    
    @Override
    public void onCreate()
    {
        if(playerThreadFactory == null)
        {
            playerThreadFactory = new PlayerThreadFactory();
        }
        if(!playerThreadFactory.getPlayerThread().isAlive())
        {
            playerThreadFactory.getPlayerThread().start();
        }
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneCallListener = new PhoneCallListener();
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);

        new Thread(new Runnable()
        {
            public void run()
            {
                NotificationsManager.displayPTTRunningNotification(Player.this);
            }
        }).start();
    }

    /**
     * Pauses and resumes playback according to
     * phone state.
     */
    private class PhoneCallListener extends PhoneStateListener
    {    
        /**
         * Pauses / resumes audio track according to phone call state.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            if(state == TelephonyManager.CALL_STATE_OFFHOOK)
            {
                playerThreadFactory.getPlayerThread().pauseAudio();
            }
            else if(state == TelephonyManager.CALL_STATE_IDLE)
            {
                playerThreadFactory.getPlayerThread().resumeAudio();
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return playerBinder;
    }
    
    /**
     * Stops player thread.
     */
    @Override
    public void onDestroy()
    {
        playerThreadFactory.getPlayerThread().shutdown();
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
    }
    
    /**
     * Inner class extending Thread. Responsible for reading 
     * audio packets from network and playing them.
     */
    private class PlayerThread extends Thread
    {
        
        private final AtomicInteger progress;
        private  Cipher cipher;
        private volatile boolean running;
        private volatile boolean playing; 
        private AudioTrack player;
        private DatagramPacket packet;
        private DatagramSocket socket;
        
        /**
         * Default constructor.
         */
        public PlayerThread()
        {
            progress = new AtomicInteger(0);
            running = true;
            playing = true;
        }
        
        /**
         * Main method responsible for playing audio. When state of the 
         * microphone is set to broadcasting incoming packets are read,
         * but not played till microphone is set to normal.
         */
        @Override
        public void run()
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while(isRunning())
            {
                init();
                while(true)
                {
                    if(isPlaying())
                    {
                        boolean received;
                        try
                        {
                            socket.receive(packet);
                            received = true;
                        }
                        catch(Exception exception)
                        {
                            received = false;
                        }
                        if(received)
                        {
                            if(!isBroadcasting)
                            {
                                try
                                {
                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                                    cipherOutputStream.write(packet.getData());
                                    cipherOutputStream.flush();
                                    cipherOutputStream.close();
                                    byte[] decryptedFrame = outputStream.toByteArray();
                                    player.write(decryptedFrame, 0, decryptedFrame.length);
                                    progress.incrementAndGet();
                                }
                                catch(IOException exception)
                                {
                                    Log.e(getClass().getName(), exception.getMessage());
                                }
                            }
                            continue;
                        }
                    }
                    // paused or receiving failed: release the track, wait while paused, then set up again
                    player.stop();
                    player.release();
                    synchronized(this)
                    {
                        try
                        {
                            if(isRunning() && !isPlaying())
                            {
                                wait();
                            }
                        }
                        catch(InterruptedException exception)
                        {
                            Log.e(getClass().getName(), exception.getMessage());
                        }
                    }
                    break;
                }
            }
        }
        
        /**
         * Initializes player - audio track and network socket responsible 
         * with receiving data via network.
         */
        private void init()
        {
            try
            {
                Log.i(getClass().getName(), "Stepped into player initiation");
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.broadcasting_preferences_name), Activity.MODE_PRIVATE);
                player = new AudioTrack(AudioManager.STREAM_MUSIC, 
                        BroadcastingUtilities.getPTTSampleRate(sharedPreferences),
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        BroadcastingUtilities.getPTTTrackBufferSize(sharedPreferences),
                        AudioTrack.MODE_STREAM);

                socket = new MulticastSocket(new InetSocketAddress(BroadcastingPreferences.getPTTMulticastAddress(), BroadcastingUtilities.getPTTPort(sharedPreferences)));
                ((MulticastSocket)socket).joinGroup(BroadcastingPreferences.getPTTMulticastAddress());
                packet = new DatagramPacket(new byte[BroadcastingUtilities.getPTTEncryptedFrameSize(sharedPreferences)], BroadcastingUtilities.getPTTEncryptedFrameSize(sharedPreferences));
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec ivSpec = new IvParameterSpec(BroadcastingPreferences.ENCRYPTION_IV);
                cipher.init(Cipher.DECRYPT_MODE, PTTActivity.key, ivSpec);

                player.play();
                Log.i(getClass().getName(), "Player initiation finished");
            }
            catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IOException exception)
            {
                Log.e(getClass().getName(), exception.getMessage());
                shutdown();
            }
        }

        /**
         * Monitors if thread is running;
         * @return true if thread is running, false otherwise
         */
        private synchronized boolean isRunning()
        {
            return running;
        }

        /**
         * Monitors if thread is playing audio
         * @return true if thread is playing audio, false otherwise
         */
        private synchronized boolean isPlaying()
        {
            return playing;
        }

        /**
         * Stops playing audio and sets playing variable to false
         */
        public synchronized void pauseAudio()
        {
            playing = false;
            try
            {
                if(socket instanceof MulticastSocket)
                {
                    ((MulticastSocket)socket).leaveGroup(BroadcastingPreferences.getPTTMulticastAddress());
                }
                socket.close();
            }
            catch(Exception exception)
            {
                Log.e(getClass().getName(), exception.getMessage());
            }
        }

        /**
         * Starts playing audio and sets playing variable to true
         */
        public synchronized void resumeAudio()
        {
            playing = true;
            notify();
        }
        
        /**
         * Stops the player thread. Used when destroying service.
         */
        private synchronized void shutdown()
        {
            pauseAudio();
            running = false;
            notify();
        }
        
        /**
         * Returns the number of received packets
         * @return number of received packets
         */
        public int getProgress()
        {
            return progress.intValue();
        }

    }

    /**
     * Factory class responsible for providing PlayerThread object.
     * Make sure that only one such thread is run in the same time.
     */
    private final class PlayerThreadFactory
    {
        
        /**
         * Instance of player thread.
         */
        private PlayerThread playerThread;

        /**
         * Constructs a playerThread if none is alive.
         * @return PlayerThread instance
         */
        public synchronized PlayerThread getPlayerThread()
        {
            if(playerThread != null && playerThread.isAlive())
            {
                return playerThread;
            }
            else
            {
                playerThread = new PlayerThread();
                return playerThread;
            }           
        }
    }

    /**
     * Binds the service to a context
     */
    public class PlayerBinder extends Binder
    {
        /**
         * Returns current instance of Player
         * @return active instance of Player
         */
        public Player getService()
        {
            return Player.this;
        }
    }
    
    /**
     * Returns number of decoded packets. Used to disable the microphone while receiving in PTT
     * @return number of packets read from network and decoded. 
     */
    public int getProgress()
    {
        return playerThreadFactory.getPlayerThread().getProgress();
    }

    /**
     * Sets whether the microphone is broadcasting; while true, received
     * audio is not played.
     */
    public void setIsBroadcasting(boolean isBroadcasting)
    {
        this.isBroadcasting = isBroadcasting;
    }
}

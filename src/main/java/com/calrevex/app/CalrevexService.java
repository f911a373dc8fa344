/*
 * Runs three self-rescheduling jobs on one background handler thread. One reports the device
 * location every five minutes, one checks authentication and SIP status every fifteen seconds to
 * refresh the notification, and one marks the user online with the Wi-Fi IP every two minutes.
 * onCreate builds the thread and handler, the first onStartCommand posts each job once, and each
 * job then posts its own next run. onDestroy queues a GPS shutdown and quits the looper, which
 * ends the cycles.
 */
package com.calrevex.app;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;

import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.LocationObtainer;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.notifications.NotificationsManager;

public class CalrevexService extends Service {
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Keeps the jobs from starting twice, since onStartCommand runs on every start request to a
     * service that is already running; a recreated service is a new instance, with this false
     * again.
     */
    private boolean informersStarted;

    /**
     * Delays in milliseconds: 1000 * 60 * 2 = 120000 ms (two minutes) for the online status, five
     * minutes for location and 15000 ms for authentication.
     */
    private static final long STATUS_INFORMER_TIMEOUT = 1000 * 60 * 2;
    private static final long GPS_INFORMER_TIMEOUT = 1000 * 60 * 5;
    private static final long AUTH_STATUS_TIMEOUT = 1000 * 15;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        private void handleGpsInformerShutdownMessage() {
            Log.d(this.getClass().getName(), "handleGpsInformerShutdownMessage");
            if (LocationObtainer.getInstance() != null) {
                LocationObtainer.getInstance().stopObtaining();
            }
        }

        private void handleAuthStatusMessage() {
            Log.d(this.getClass().getName(), "handleAuthStatusMessage");
            try {
                // An exception from either status call or from the notification update is logged
                // by the catch below, so the next run is still scheduled.
                int authenticationStatus = CalrevexApplication.getNetworkManager().checkUser();
                boolean sipStatus = CalrevexHome.getInstance().isSipValidForCall();
                NotificationsManager.updateAuthenticationStatus(authenticationStatus, sipStatus);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
            }
            // Posting to the same handler keeps every run on the background thread. The delay
            // counts from the end of this run, so the real interval is 15 s plus the time the
            // checks took.
            CalrevexService.this.mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleAuthStatusMessage();
                }
            }, AUTH_STATUS_TIMEOUT);
        }

        private void handleStatusInformerMessage() {
            Log.d(this.getClass().getName(), "handleStatusInformerMessage");
            try {
                WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);

                int ip = wm.getConnectionInfo().getIpAddress();

                String wifi_loc_ip = String.format("%d.%d.%d.%d",
                        (ip & 0xff),
                        (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff),
                        (ip >> 24 & 0xff));
                CalrevexApplication.getNetworkManager().setUserOnline(wifi_loc_ip);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
            }
            CalrevexService.this.mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleStatusInformerMessage();
                }
            }, STATUS_INFORMER_TIMEOUT);
        }

        private void handleGpsInformerMessage() {
            Log.d(this.getClass().getName(), "handleGpsInformerMessage");
            // A latitude or longitude of exactly 0 counts as having no fix yet, so nothing is sent
            // and only a warning is logged.
            if (LocationObtainer.getInstance() != null && LocationObtainer.getLatitude() != 0 && LocationObtainer.getLongitude() != 0) {
                Log.d(this.getClass().getName(), "Location obtainer returned values: lat ==" + String.valueOf(LocationObtainer.getLatitude())
                        + ", lon == " + String.valueOf(LocationObtainer.getLongitude()));
                try {
                    CalrevexApplication.getNetworkManager().setUserLocation(LocationObtainer.getLatitude(),
                            LocationObtainer.getLongitude());
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), e.getLocalizedMessage(), e);
                }
            } else if (LocationObtainer.getInstance() != null) {
                Log.w(this.getClass().getName(), "Location obtainer has zeros");
            } else {
                Log.e(this.getClass().getName(), "Location obtainer is null");
                // With no obtainer, one is created and started here, and the next run five minutes
                // later can report its values.
                LocationObtainer.createAndStart();
            }
            CalrevexService.this.mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleGpsInformerMessage();
                }
            }, GPS_INFORMER_TIMEOUT);
        }
    }

    @Override
    public void onCreate() {
        Log.d(this.getClass().getName(), "onCreate");
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        NotificationsManager.displayForegroundAuthenticationStatus(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(this.getClass().getName(), "onStartCommand");
        // Start the periodic GPS, authentication and status informers, on the first start only
        if (!informersStarted) {
            informersStarted = true;
            // The three jobs are queued in this order and run one after another on the handler
            // thread, GPS first.
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    mServiceHandler.handleGpsInformerMessage();
                }
            });
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    mServiceHandler.handleAuthStatusMessage();
                }
            });
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    mServiceHandler.handleStatusInformerMessage();
                }
            });
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // recreation starts the jobs again through onCreate and onStartCommand.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(this.getClass().getName(), "onDestroy");
        super.onDestroy();
        // Send a message to stop GPS
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                mServiceHandler.handleGpsInformerShutdownMessage();
            }
        });
        // The thread ends after that; the informers' next runs are dropped with it
        mServiceLooper.quitSafely();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
}

/*
 * Application entry point that sets up crash reporting, keeps the application context in a static
 * field and, when at least one SIP profile is stored, starts a login attempt at launch. The static
 * getters hand out the network manager and broadcasting state machine singletons.
 */
package com.calrevex.app;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.normetix.api.SipProfile;
import com.calrevex.app.broadcasting.BroadcastingStateMachine;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.utils.Log;

import io.fabric.sdk.android.Fabric;

public class CalrevexApplication extends Application {

    /**
     * Set in onCreate, so getAppContext returns null if it is called before the application has
     * been created.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        appContext = getApplicationContext();
        Log.d(this.getClass().getName(), "Calrevex Application created");

        if (!SipProfile.getAllProfiles(appContext, false).isEmpty()) {
            relogin();
        }

    }

    public static NetworkManager getNetworkManager() {
        return NetworkManager.getInstance();
    }

    public static void relogin() {
        getNetworkManager().tryLogin();
    }

    public static BroadcastingStateMachine getBroadcastingStateMachine() {
        return BroadcastingStateMachine.getInstance();
    }

    public static Context getAppContext() {
        return appContext;
    }


}

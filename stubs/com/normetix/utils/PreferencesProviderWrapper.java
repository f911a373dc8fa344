/*
 * Stand-in for the SIP library's preferences (com.normetix), kept in the app's default shared
 * preferences and edited by com.normetix.ui.prefs.SipPreferences.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class PreferencesProviderWrapper {
    /**
     * Whether calls are taken in over Wi-Fi, and over mobile data.
     */
    public static final String USE_WIFI_IN = "use_wifi_in";
    public static final String USE_MOBILE_IN = "use_3g_in";

    private final Context context;
    private final SharedPreferences preferences;

    public PreferencesProviderWrapper(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getPreferenceBooleanValue(String key) {
        return getPreferenceBooleanValue(key, false);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setPreferenceStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Whether the network in use now is one that calls are taken in over.
     */
    public boolean isValidConnectionForIncoming() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return getPreferenceBooleanValue(USE_WIFI_IN);
        }
        return network.getType() == ConnectivityManager.TYPE_MOBILE && getPreferenceBooleanValue(USE_MOBILE_IN);
    }

    /**
     * The networks that calls are taken in over, whichever is in use.
     */
    public ArrayList<String> getAllIncomingNetworks() {
        ArrayList<String> networks = new ArrayList<>();
        if (getPreferenceBooleanValue(USE_WIFI_IN)) {
            networks.add("WIFI");
        }
        if (getPreferenceBooleanValue(USE_MOBILE_IN)) {
            networks.add("MOBILE");
        }
        return networks;
    }
}

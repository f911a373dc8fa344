/*
 * Stand-in for the SIP library's settings screens (com.normetix): PREFS_GLOBAL opens them from the
 * app's settings, PREFS_FAST at first setup, which marks the setup as done. Both edit the
 * preferences that PreferencesProviderWrapper reads.
 */
package com.normetix.ui.prefs;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.normetix.utils.PreferencesProviderWrapper;

public class SipPreferences extends PreferenceActivity {
    public static final String ACTION_PREFS_FAST = "com.normetix.ui.action.PREFS_FAST";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.addPreference(checkBox(PreferencesProviderWrapper.USE_WIFI_IN, "Receive calls over Wi-Fi"));
        screen.addPreference(checkBox(PreferencesProviderWrapper.USE_MOBILE_IN, "Receive calls over mobile data"));
        setPreferenceScreen(screen);
        if (ACTION_PREFS_FAST.equals(getIntent().getAction())) {
            new PreferencesProviderWrapper(this).setPreferenceBooleanValue("has_already_setup", true);
        }
    }

    private CheckBoxPreference checkBox(String key, String title) {
        CheckBoxPreference checkBox = new CheckBoxPreference(this);
        checkBox.setKey(key);
        checkBox.setTitle(title);
        return checkBox;
    }
}

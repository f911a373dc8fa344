package com.calrevex.app.broadcasting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calrevex.app.R;

/**
 * Edits the broadcasting settings that BroadcastingUtilities reads, in their own preferences file.
 */
public class BroadcastingSettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(getString(R.string.broadcasting_preferences_name));
        addPreferencesFromResource(R.xml.broadcasting_preferences);
    }
}

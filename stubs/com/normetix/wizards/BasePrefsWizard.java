/*
 * Stand-in for the SIP library's account wizard screen (com.normetix). It shows the fields of the
 * distribution's wizard for a new account, or for the account whose id it is given, and on Save
 * has the wizard build the account, stores it and finishes with RESULT_OK.
 */
package com.normetix.wizards;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.normetix.utils.CustomDistribution;
import com.normetix.wizards.impl.AlternateServerImplementation;

public class BasePrefsWizard extends PreferenceActivity {
    private AlternateServerImplementation wizard;
    private SipProfile account;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            wizard = (AlternateServerImplementation) CustomDistribution.getCustomDistributionWizard()
                    .classObject.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        account = SipProfile.getProfileFromDbId(this, getIntent().getLongExtra(SipProfile.FIELD_ID, -1));
        if (account == null) {
            account = new SipProfile();
        }
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        wizard.fillLayout(this, screen, account);

        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        getListView().addFooterView(save);
    }

    private void save() {
        if (!wizard.canSave()) {
            Toast.makeText(this, "Fill in the server, user name and password", Toast.LENGTH_SHORT).show();
            return;
        }
        account = wizard.buildAccount(account);
        account.wizard = CustomDistribution.getCustomDistributionWizard().id;
        if (account.id < 0) {
            getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        } else {
            getContentResolver().update(SipProfile.ACCOUNT_URI, account.getDbContentValues(),
                    SipProfile.FIELD_ID + "=?", new String[]{String.valueOf(account.id)});
        }
        if (wizard.needRestart()) {
            sendBroadcast(new Intent(SipService.ACTION_SIP_REQUEST_RESTART));
        }
        setResult(RESULT_OK);
        finish();
    }
}

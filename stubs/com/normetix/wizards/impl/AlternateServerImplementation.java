/*
 * Stand-in for the SIP library's wizard base (com.normetix) for accounts on a server of the user's
 * choice: the server, user name and password fields that BasePrefsWizard shows.
 */
package com.normetix.wizards.impl;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceGroup;
import android.text.InputType;

import com.normetix.api.SipProfile;

public abstract class AlternateServerImplementation {
    protected EditTextPreference accountServer;
    protected EditTextPreference accountUsername;
    protected EditTextPreference accountPassword;

    protected abstract String getDomain();

    protected abstract String getDefaultName();

    /**
     * Adds the fields to the screen, filled from the account being edited.
     */
    public void fillLayout(Context context, PreferenceGroup screen, SipProfile account) {
        accountServer = field(context, screen, "server", "Server", InputType.TYPE_TEXT_VARIATION_URI,
                account.acc_id == null ? null : account.getSipDomain());
        accountUsername = field(context, screen, "username", "User name", InputType.TYPE_CLASS_TEXT, account.username);
        accountPassword = field(context, screen, "password", "Password",
                InputType.TYPE_TEXT_VARIATION_PASSWORD, account.data);
    }

    /**
     * Whether every field holds text.
     */
    public boolean canSave() {
        return !getText(accountServer).isEmpty() && !getText(accountUsername).isEmpty()
                && !getText(accountPassword).isEmpty();
    }

    protected String getText(EditTextPreference field) {
        return field.getText() == null ? "" : field.getText().trim();
    }

    public SipProfile buildAccount(SipProfile account) {
        account.display_name = getDefaultName();
        return account;
    }

    public boolean needRestart() {
        return false;
    }

    private static EditTextPreference field(Context context, PreferenceGroup screen, String key, String title,
                                            int inputType, String value) {
        EditTextPreference field = new EditTextPreference(context);
        field.setKey(key);
        field.setTitle(title);
        field.setPersistent(false);
        field.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        screen.addPreference(field);
        field.setText(value);
        return field;
    }
}

/*
 * Stand-in for the SIP library's account (com.normetix): the fields the app's wizard sets, stored
 * in the accounts table of com.normetix.db.DBProvider.
 */
package com.normetix.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SipProfile {
    public static final Uri ACCOUNT_URI = Uri.withAppendedPath(SipManager.BASE_URI, "accounts");

    public static final String FIELD_ID = "id";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_WIZARD = "wizard";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_ACC_ID = "acc_id";
    public static final String FIELD_REG_URI = "reg_uri";
    public static final String FIELD_REALM = "realm";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_TRANSPORT = "transport";
    public static final String FIELD_PROXY = "proxy";

    public long id = -1;
    public boolean active = true;
    public String wizard;
    public String display_name;
    public String acc_id;
    public String reg_uri;
    public String realm;
    public String username;
    public String data;
    public int transport;
    public String[] proxies;

    public SipProfile() {
    }

    public SipProfile(Cursor c) {
        id = c.getLong(c.getColumnIndex(FIELD_ID));
        active = c.getInt(c.getColumnIndex(FIELD_ACTIVE)) != 0;
        wizard = c.getString(c.getColumnIndex(FIELD_WIZARD));
        display_name = c.getString(c.getColumnIndex(FIELD_DISPLAY_NAME));
        acc_id = c.getString(c.getColumnIndex(FIELD_ACC_ID));
        reg_uri = c.getString(c.getColumnIndex(FIELD_REG_URI));
        realm = c.getString(c.getColumnIndex(FIELD_REALM));
        username = c.getString(c.getColumnIndex(FIELD_USERNAME));
        data = c.getString(c.getColumnIndex(FIELD_DATA));
        transport = c.getInt(c.getColumnIndex(FIELD_TRANSPORT));
        String proxy = c.getString(c.getColumnIndex(FIELD_PROXY));
        proxies = TextUtils.isEmpty(proxy) ? null : proxy.split(",");
    }

    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_ACTIVE, active);
        values.put(FIELD_WIZARD, wizard);
        values.put(FIELD_DISPLAY_NAME, display_name);
        values.put(FIELD_ACC_ID, acc_id);
        values.put(FIELD_REG_URI, reg_uri);
        values.put(FIELD_REALM, realm);
        values.put(FIELD_USERNAME, username);
        values.put(FIELD_DATA, data);
        values.put(FIELD_TRANSPORT, transport);
        values.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(",", proxies));
        return values;
    }

    /**
     * The stored accounts in the order they were made; only the active ones when asked.
     */
    public static List<SipProfile> getAllProfiles(Context context, boolean onlyActive) {
        List<SipProfile> profiles = new ArrayList<>();
        Cursor c = context.getContentResolver().query(ACCOUNT_URI, null,
                onlyActive ? FIELD_ACTIVE + "=?" : null, onlyActive ? new String[]{"1"} : null, FIELD_ID + " ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    profiles.add(new SipProfile(c));
                }
            } finally {
                c.close();
            }
        }
        return profiles;
    }

    /**
     * The stored account of that id, or null.
     */
    public static SipProfile getProfileFromDbId(Context context, long id) {
        for (SipProfile profile : getAllProfiles(context, false)) {
            if (profile.id == id) {
                return profile;
            }
        }
        return null;
    }

    /**
     * The user part of acc_id: "user" for "<sip:user@host>".
     */
    public String getSipUserName() {
        String address = SipUri.getCanonicalSipContact(acc_id).substring(4);
        int at = address.indexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }

    /**
     * The host of acc_id, or of reg_uri when acc_id names none.
     */
    public String getSipDomain() {
        String address = SipUri.getCanonicalSipContact(acc_id).substring(4);
        int at = address.indexOf('@');
        if (at >= 0) {
            return address.substring(at + 1);
        }
        return reg_uri == null ? "" : SipUri.getCanonicalSipContact(reg_uri).substring(4);
    }
}

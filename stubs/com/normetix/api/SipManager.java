/*
 * Stand-in for the SIP library's content addresses (com.normetix).
 */
package com.normetix.api;

import android.net.Uri;

public final class SipManager {
    public static final String AUTHORITY = "com.normetix.db";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * The call log, with the columns of android.provider.CallLog.Calls and "account_id".
     */
    public static final Uri CALLLOG_URI = Uri.withAppendedPath(BASE_URI, "calllogs");

    private SipManager() {
    }
}

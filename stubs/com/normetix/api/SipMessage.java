/*
 * Stand-in for the SIP library's instant message (com.normetix): a row of the messages table of
 * com.normetix.db.DBProvider. "sender" holds the other party of the thread in both directions.
 */
package com.normetix.api;

import android.database.Cursor;
import android.net.Uri;

public class SipMessage {
    public static final Uri MESSAGE_URI = Uri.withAppendedPath(SipManager.BASE_URI, "messages");
    /**
     * One row per thread: the other party in "sender" and "full_sender", "read" 0 while any of its
     * messages is unread.
     */
    public static final Uri THREAD_URI = Uri.withAppendedPath(SipManager.BASE_URI, "thread");
    /**
     * Followed by the other party's address, the messages of that thread.
     */
    public static final Uri THREAD_ID_URI_BASE = THREAD_URI;

    public static final String FIELD_ID = "_id";
    public static final String FIELD_FROM = "sender";
    public static final String FIELD_FROM_FULL = "full_sender";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_MIME_TYPE = "mime_type";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_READ = "read";

    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;

    private final String from;
    private final String body;
    private final String mimeType;
    private final int type;
    private final long date;

    public SipMessage(Cursor c) {
        from = c.getString(c.getColumnIndex(FIELD_FROM));
        body = c.getString(c.getColumnIndex(FIELD_BODY));
        mimeType = c.getString(c.getColumnIndex(FIELD_MIME_TYPE));
        type = c.getInt(c.getColumnIndex(FIELD_TYPE));
        date = c.getLong(c.getColumnIndex(FIELD_DATE));
    }

    public String getRemoteNumber() {
        return from;
    }

    public String getBody() {
        return body;
    }

    public String getBodyContent() {
        return body;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public boolean isOutgoing() {
        return type == MESSAGE_TYPE_SENT;
    }
}

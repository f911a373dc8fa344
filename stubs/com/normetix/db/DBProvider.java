/*
 * Stand-in for the SIP library's content provider (com.normetix): accounts, the call log and the
 * instant messages with their threads, on SQLite. Selections and orders come from the callers.
 */
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.normetix.api.SipManager;
import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;

public class DBProvider extends ContentProvider {
    private static final int ACCOUNTS = 1;
    private static final int CALLLOGS = 2;
    private static final int MESSAGES = 3;
    private static final int THREADS = 4;
    private static final int THREAD = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(SipManager.AUTHORITY, "accounts", ACCOUNTS);
        MATCHER.addURI(SipManager.AUTHORITY, "calllogs", CALLLOGS);
        MATCHER.addURI(SipManager.AUTHORITY, "messages", MESSAGES);
        MATCHER.addURI(SipManager.AUTHORITY, "thread", THREADS);
        MATCHER.addURI(SipManager.AUTHORITY, "thread/*", THREAD);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        Uri notification = uri;
        switch (MATCHER.match(uri)) {
            case THREADS:
                c = db.rawQuery("SELECT MAX(_id) AS _id, sender, full_sender, MIN(read) AS read, MAX(date) AS date"
                        + " FROM messages GROUP BY sender ORDER BY date DESC", null);
                break;
            case THREAD:
                c = db.query("messages", projection, SipMessage.FIELD_FROM + "=?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                notification = SipMessage.THREAD_URI;
                break;
            default:
                c = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), notification);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ACCOUNTS:
                return "accounts";
            case CALLLOGS:
                return "calllogs";
            case MESSAGES:
                return "messages";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * A message change shows in the thread list and the threads as well.
     */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if (MATCHER.match(uri) == MESSAGES) {
            getContext().getContentResolver().notifyChange(SipMessage.THREAD_URI, null);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "normetix.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE accounts (" + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SipProfile.FIELD_ACTIVE + " INTEGER, " + SipProfile.FIELD_WIZARD + " TEXT, "
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT, " + SipProfile.FIELD_ACC_ID + " TEXT, "
                    + SipProfile.FIELD_REG_URI + " TEXT, " + SipProfile.FIELD_REALM + " TEXT, "
                    + SipProfile.FIELD_USERNAME + " TEXT, " + SipProfile.FIELD_DATA + " TEXT, "
                    + SipProfile.FIELD_TRANSPORT + " INTEGER, " + SipProfile.FIELD_PROXY + " TEXT)");
            db.execSQL("CREATE TABLE calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numberlabel TEXT,"
                    + " numbertype INTEGER, duration INTEGER, date INTEGER, new INTEGER, number TEXT, type INTEGER,"
                    + " account_id INTEGER)");
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, full_sender TEXT,"
                    + " body TEXT, mime_type TEXT, type INTEGER, date INTEGER, read INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

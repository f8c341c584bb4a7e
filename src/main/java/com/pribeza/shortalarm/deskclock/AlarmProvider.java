/*
 * Rows are chosen by the URI alone: the collection URI reaches every row and an item URI reaches
 * the row with that _id. Each write notifies the content resolver, so cursors returned by query,
 * which watch their URI, learn of changes and can requery.
 */
package com.pribeza.shortalarm.deskclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarms, one SQLite table behind content://com.pribeza.shortalarm/alarm and
 * content://com.pribeza.shortalarm/alarm/{id}. Alarms reads and writes them through here.
 */
public class AlarmProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.pribeza.shortalarm/alarm");

    public static final String _ID = "_id";
    public static final String HOUR = "hour";
    public static final String MINUTES = "minutes";
    public static final String DAYS_OF_WEEK = "daysofweek";
    public static final String ALARM_TIME = "alarmtime";
    public static final String ENABLED = "enabled";
    public static final String VIBRATE = "vibrate";
    public static final String MESSAGE = "message";
    public static final String ALERT = "alert";

    private static final String TABLE = "alarms";

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + _ID + " INTEGER PRIMARY KEY, "
                    + HOUR + " INTEGER, " + MINUTES + " INTEGER, " + DAYS_OF_WEEK + " INTEGER, "
                    + ALARM_TIME + " INTEGER, " + ENABLED + " INTEGER, " + VIBRATE + " INTEGER, "
                    + MESSAGE + " TEXT, " + ALERT + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** .../alarm/{id} stands for that one row; the id goes in as a parameter. */
    private static String where(Uri uri) {
        return uri.getPathSegments().size() < 2 ? null : _ID + "=?";
    }

    private static String[] whereArgs(Uri uri) {
        return uri.getPathSegments().size() < 2 ? null : new String[]{uri.getLastPathSegment()};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection,
                where(uri), whereArgs(uri), null, null, sortOrder);
        // Cursors watching the collection URI are also told of changes to item URIs below it, such
        // as the one insert notifies.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // One path segment is the whole table; two or more mean a single alarm.
        return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/alarms"
                : "vnd.android.cursor.item/alarms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI passed in is not used; SQLiteDatabase.insert returns -1 when the row cannot be
        // added, and the returned URI then ends in -1.
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Called with the collection URI this updates every row and returns how many there were.
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values,
                where(uri), whereArgs(uri));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Same rule as update: the collection URI deletes every alarm.
        int count = mOpenHelper.getWritableDatabase().delete(TABLE,
                where(uri), whereArgs(uri));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}

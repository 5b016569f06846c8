/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which a device
 * brings and no registry serves: calendars, events and reminders tables in an in-memory SQLite
 * database, with the columns ReminderManager reads and writes. It starts with one visible local
 * calendar, as a phone does; deleting an event deletes its reminders. Tests register it with
 * Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarProvider.AUTHORITY).
 */
package com.miretra.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves calendars, events and reminders from an in-memory SQLite database that starts with one
 * local calendar; matcher code 2i names table i and 2i+1 one row of it by id, and deleting events
 * deletes their reminders first.
 */
public class CalendarProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";
    private static final String[] TABLES = {"calendars", "events", "reminders"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(AUTHORITY, TABLES[i], i * 2);
            MATCHER.addURI(AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT,"
                        + " visible INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " description TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventLocation TEXT,"
                        + " eventTimezone TEXT, visibility INTEGER, transparency INTEGER, eventStatus INTEGER,"
                        + " hasAlarm INTEGER)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER,"
                        + " minutes INTEGER)");
                ContentValues local = new ContentValues();
                local.put("name", "local");
                local.put("calendar_displayName", "Phone");
                db.insert("calendars", null, local);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String where(Uri uri, int code, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Nothing here checks calendar permissions, which the platform calendar provider requires.
        int code = match(uri);
        return db.query(TABLES[code / 2], projection, where(uri, code, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLES[match(uri) / 2], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        return db.update(TABLES[code / 2], values, where(uri, code, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        String where = where(uri, code, selection);
        if (TABLES[code / 2].equals("events")) {
            db.delete("reminders", "event_id IN (SELECT _id FROM events" + (where == null ? "" : " WHERE " + where) + ")",
                    selectionArgs);
        }
        return db.delete(TABLES[code / 2], where, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the platform calendar provider reports a MIME type.
        return null;
    }
}

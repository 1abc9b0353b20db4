/*
 * The tables start empty in memory on each run, unlike the platform's telephony provider, which
 * keeps APNs in a database file; preferapn here holds its own apn_id rows, where the platform
 * answers with the preferred carrier row.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the telephony carriers provider (authority "telephony"): content://telephony/carriers
 * with query, insert, update by id (carriers/<id>) and delete, and carriers/preferapn, each over a
 * small in-memory SQLite table.
 */
public class CarriersProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT, mcc TEXT, mnc TEXT,"
                + " type TEXT, current INTEGER, apn TEXT, user TEXT, password TEXT, authtype INTEGER)");
        db.execSQL("CREATE TABLE preferapn (apn_id INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().contains("preferapn") ? "preferapn" : "carriers";
    }

    /** carriers/<id> narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(last);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

/*
 * Backs ContentResolver calls with one in-memory SQLite table, files, whatever URI is used.
 * Queries pass straight through, inserts return the URI with the new row id appended, deletes
 * remove only the row whose id ends the URI, and updates change nothing.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test support: the host's media store as far as the app reads and deletes files, one table of
 * files (MediaStoreUtilsTest, UploadListActivityTest).
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        // create(null) opens an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, media_type INTEGER, date_added INTEGER)");
        return true;
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("files", projection, selection, args, null, null, sort);
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        // Selection and args are ignored; the row is chosen only by the id at the end of the URI.
        return db.delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public String getType(Uri uri) { return null; }
}

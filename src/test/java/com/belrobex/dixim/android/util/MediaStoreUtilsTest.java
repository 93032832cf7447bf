package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreUtilsTest {

    /** The system's media store as far as files go: one table of paths. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("files", projection, selection, args, null, null, sort);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            return db.delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test
    public void deletesTheMediaStoreRowOfAPath() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        for (String path : new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            resolver.insert(files, values);
        }

        MediaStoreUtils.deleteByPath(resolver, "/sdcard/DCIM/a.jpg");
        MediaStoreUtils.deleteByPath(resolver, "/sdcard/DCIM/none.jpg");

        List<String> left = new ArrayList<>();
        try (Cursor cursor = resolver.query(files, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null)) {
            while (cursor.moveToNext()) left.add(cursor.getString(0));
        }
        assertEquals(Arrays.asList("/sdcard/DCIM/b.jpg"), left);
    }
}

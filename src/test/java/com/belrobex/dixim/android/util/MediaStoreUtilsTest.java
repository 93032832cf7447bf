/*
 * Registers MediaStoreProvider under the media store authority, inserts two file rows through the
 * resolver, and checks that deleteByPath removes only the row whose DATA column matches the given
 * path.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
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

    @Test
    public void deletesTheMediaStoreRowOfAPath() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        for (String path : new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            resolver.insert(files, values);
        }

        // The provider deletes only by an id at the end of the URI, so this check passes only if
        // deleteByPath addresses the row by its item URI.
        MediaStoreUtils.deleteByPath(resolver, "/sdcard/DCIM/a.jpg");
        // A path with no row must remove nothing and must not throw.
        MediaStoreUtils.deleteByPath(resolver, "/sdcard/DCIM/none.jpg");

        List<String> left = new ArrayList<>();
        // With a null selection the query returns every remaining row.
        try (Cursor cursor = resolver.query(files, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null)) {
            while (cursor.moveToNext()) left.add(cursor.getString(0));
        }
        assertEquals(Arrays.asList("/sdcard/DCIM/b.jpg"), left);
    }
}

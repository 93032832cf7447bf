/*
 * Finds the MediaStore row whose file path equals the given path, using the external Files table,
 * and deletes it through a URI built from its _ID. Only the first matching row is deleted. A null
 * cursor, no match or a missing _ID column ends the call without deleting anything. The cursor is
 * closed in the finally block on every path, including exceptions.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** パス文字列から MediaStore 上の ID を割り出して削除する処理. */
public class MediaStoreUtils
{
    /**
     * パスに一致するファイルを MediaStore から検索して削除する.
     * 
     * @param resolver
     *            ContentResolver.
     * @param file_location
     *            削除するファイルのパス.
     */
    public static void deleteByPath(ContentResolver resolver, final String file_location)
    {
        final String[] projection = new String[]{MediaStore.Files.FileColumns._ID};
        final Uri files = MediaStore.Files.getContentUri("external");
        // The path is bound as a selection argument rather than joined into the query string, so
        // quotes in it need no escaping.
        final String selection = MediaStore.Files.FileColumns.DATA + " = ?";
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(files, projection, selection, new String[]{file_location}, null);
            if (cursor == null)
            {
                return;
            }
            if (cursor.moveToFirst())
            {
                final int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                if (columnIndex < 0)
                {
                    return;
                }
                final long id = cursor.getLong(columnIndex);
                // For example, _ID 42 yields the Files content URI with "/42" appended, which
                // deletes exactly that row.
                resolver.delete(ContentUris.appendId(files.buildUpon(), id).build(), null, null);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}

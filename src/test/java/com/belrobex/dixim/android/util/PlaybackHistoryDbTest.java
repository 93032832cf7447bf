/*
 * Checks that PlaybackHistoryDb keeps video, music and photo histories with one row per object id
 * and the newest on top, changes a resume point matched by server UDN and object id, and trims
 * rows beyond MAX_HISTORY_SIZE. Every call goes through a ContentResolver to SettingProvider,
 * which stores rows in an in-memory SQLite database. The provider uses the URI's last path segment
 * as the table name, so each history URI must end in one of the table names created in onCreate.
 * setUp registers the provider before each test, and SettingsDbTest reuses
 * resolverWithSettingProvider.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHistoryDbTest {

    /** The caller's SettingProvider: one SQLite table per path (player settings and the three histories). */
    public static class SettingProvider extends ContentProvider {
        /**
         * Created in onCreate and held only by this provider instance, so its rows go away when
         * Robolectric builds a new provider.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path opens an in-memory database with no file behind it.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE player_settings (_id INTEGER PRIMARY KEY, name TEXT, data INTEGER)");
            for (String kind : new String[]{"video", "music", "photo"}) {
                // Builds one table per kind, for example video_playback_history, with every column
                // as TEXT, so resume points and dates read back as strings.
                db.execSQL("CREATE TABLE " + kind + "_playback_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, udn TEXT,"
                        + " object_id TEXT, title TEXT, date TEXT, duration TEXT, album TEXT, channel_name TEXT,"
                        + " artist TEXT, genre TEXT, resume_point TEXT, rating TEXT)");
            }
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Uses the last path segment directly as the table name and passes no group-by or
            // having, so a URI that does not end in a table name makes the query fail.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sort);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Appends the row id from db.insert to the URI, for example
            // .../video_playback_history/3, or -1 if the insert failed.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getLastPathSegment(), null, values)));
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getLastPathSegment(), values, selection, args);
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getLastPathSegment(), selection, args);
        }
        @Override public String getType(Uri uri) { return null; }
    }

    static ContentResolver resolverWithSettingProvider() {
        // Registers the provider under the package name plus ".SettingProvider", so calls reach it
        // only when the URIs used by the code under test carry that authority.
        Robolectric.setupContentProvider(SettingProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".SettingProvider");
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = resolverWithSettingProvider();
    }

    /**
     * Returns "object_id value" strings newest first, because _id is AUTOINCREMENT and the sort is
     * _id DESC; a null column prints as "null".
     */
    private List<String> rows(Uri uri, String column) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{"object_id", column}, null, null, "_id DESC")) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        return rows;
    }

    @Test
    public void historiesKeepOneNewestRowPerItem() {
        PlaybackHistoryDb.saveVideoHistory(resolver, "uuid:s", "o1", "First", "2024-01-01", "01:00:00", null, "ch", "0", "0");
        PlaybackHistoryDb.saveVideoHistory(resolver, "uuid:s", "o2", "Second", null, null, null, null, "0", "0");
        PlaybackHistoryDb.saveVideoHistory(resolver, "uuid:s", "o1", "First again", null, null, null, null, "0", "0");
        // Two rows remain after three saves, and o1 is listed first with its new title, so saving
        // o1 again gave it a higher _id than o2's row rather than changing its old row in place.
        assertEquals(Arrays.asList("o1 First again", "o2 Second"), rows(PlaybackHistoryUris.VIDEO_HISTORY_URI, "title"));

        // Returns true because a row matches both the UDN and the object id.
        assertTrue(PlaybackHistoryDb.updateResumePoint(resolver, "uuid:s", "o2", "00:12:00"));
        // The other UDN matches no row, so nothing changes and o2 keeps 00:12:00, while o1 keeps
        // the "0" it was saved with.
        assertFalse(PlaybackHistoryDb.updateResumePoint(resolver, "uuid:other", "o2", "00:01:00"));
        assertEquals(Arrays.asList("o1 0", "o2 00:12:00"), rows(PlaybackHistoryUris.VIDEO_HISTORY_URI, "resume_point"));

        PlaybackHistoryDb.saveMusicHistory(resolver, "uuid:s", "m1", "Song", "Album", "Artist", "Pop", "00:03:00");
        PlaybackHistoryDb.savePhotoHistory(resolver, "uuid:s", "p1", "Photo", "2024-02-02", "Holiday");
        // Music and photo rows go to their own tables, so each list holds one row and none of the
        // video rows.
        assertEquals(Arrays.asList("m1 Artist"), rows(PlaybackHistoryUris.MUSIC_HISTORY_URI, "artist"));
        assertEquals(Arrays.asList("p1 Holiday"), rows(PlaybackHistoryUris.PHOTO_HISTORY_URI, "album"));
    }

    @Test
    public void aSaveBeyondTheLimitDropsTheOldestRows() {
        // MAX_HISTORY_SIZE is a writable static, so it is restored in the finally block and later
        // tests still get the real limit even if a save throws.
        int limit = PlaybackHistoryDb.MAX_HISTORY_SIZE;
        PlaybackHistoryDb.MAX_HISTORY_SIZE = 2;
        try {
            for (String id : new String[]{"a", "b", "c", "d"}) {
                PlaybackHistoryDb.savePhotoHistory(resolver, "uuid:s", id, id, null, null);
            }
        } finally {
            PlaybackHistoryDb.MAX_HISTORY_SIZE = limit;
        }
        // With the limit at 2, the four saves leave only d and c, the two most recent, newest
        // first.
        assertEquals(Arrays.asList("d d", "c c"), rows(PlaybackHistoryUris.PHOTO_HISTORY_URI, "title"));
    }
}

/*
 * Stores integer player settings as name/data rows behind a content provider at the player
 * settings content URI. Each operation selects rows by name. Reads return NOT_FOUND when no row
 * matches, and writes update the row, inserting one only when no row was updated. The bulk methods
 * loop over ALL_KEYS, one provider call per key.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belrobex.dixim.android.definitions.SettingProviderContract;

import java.util.HashMap;

public class SettingsDb {

    /**
     * Returned by getSetting for a missing key, so a stored value of -1 cannot be told apart from
     * an absent one.
     */
    public static final int NOT_FOUND = -1;

    public static final String SKIP_NEXT            = "SKIP_NEXT";
    public static final String SKIP_PREV            = "SKIP_PREV";
    public static final String MUSIC_REPEAT         = "MUSIC_REPEAT";
    public static final String MUSIC_SHUFFLE        = "MUSIC_SHUFFLE";
    public static final String IMAGE_REPEAT         = "IMAGE_REPEAT";
    public static final String IMAGE_SHUFFLE        = "IMAGE_SHUFFLE";
    public static final String SLIDESHOW_INTERVAL_MSEC = "SLIDESHOW_INTERVAL_MSEC";
    public static final String VIDEO_CONTINUOUS     = "VIDEO_CONTINUOUS";

    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_DATA = "data";

    /**
     * Every key the bulk methods touch; a new setting name must be added here to be included in
     * deleteAllSettings and getAllSettings.
     */
    public static final String ALL_KEYS[] = { SKIP_NEXT,
                                              SKIP_PREV,
                                              MUSIC_REPEAT,
                                              MUSIC_SHUFFLE,
                                              IMAGE_REPEAT,
                                              IMAGE_SHUFFLE,
                                              SLIDESHOW_INTERVAL_MSEC,
                                              VIDEO_CONTINUOUS };

    private static final Uri settingsUri =
            SettingProviderContract.PlayerSettingsContract.contentUri;

    public void deleteSetting(final ContentResolver resolver, final String settingName) {
        final String where = "NAME = ?";
        final String[] args = { settingName };
        resolver.delete(SettingsDb.settingsUri, where, args);
    }

    public void deleteAllSettings(final ContentResolver resolver) {
        for(String key : SettingsDb.ALL_KEYS) {
            this.deleteSetting(resolver, key);
        }
    }

    /**
     * Walks all returned rows and compares the name column exactly with the requested name,
     * returning the first match's data as an int. The cursor is closed on both the match path and
     * the no-match path. A null cursor also yields NOT_FOUND.
     */
    public int getSetting(final ContentResolver resolver, final String settingName) {
        final String selection = "NAME = ?";
        final String[] selectionArgs = { settingName };
        final Cursor cur =
                resolver.query(SettingsDb.settingsUri, null, selection, selectionArgs, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                final int nameIdx = cur.getColumnIndex(COLUMN_NAME);
                final int dataIdx = cur.getColumnIndex(COLUMN_DATA);
                do {
                    final String currentName = cur.getString(nameIdx);
                    final int value = cur.getInt(dataIdx);
                    if (currentName.equals(settingName)) {
                        cur.close();
                        return value;
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        return SettingsDb.NOT_FOUND;
    }

    /**
     * Keys without a row map to NOT_FOUND rather than being left out, so the map holds one entry
     * per key in ALL_KEYS.
     */
    public HashMap<String, Integer> getAllSettings(final ContentResolver resolver) {
        final HashMap<String, Integer> result = new HashMap<>();
        for(String key : SettingsDb.ALL_KEYS) {
            result.put(key, this.getSetting(resolver, key));
        }
        return result;
    }

    /**
     * Tries an update first and inserts only when the update changed no rows. It returns true
     * whatever the provider reports.
     */
    public boolean putSetting(final ContentResolver resolver, final String name, final int data) {
        final String selection = "NAME = ?";
        final String[] selectionArgs = { name };
        final ContentValues value = new ContentValues(2);
        value.put(COLUMN_NAME, name);
        value.put(COLUMN_DATA, data);

        final int count= resolver.update(SettingsDb.settingsUri, value, selection, selectionArgs);
        if (count == 0) {
            resolver.insert(SettingsDb.settingsUri, value);
        }
        return true;
    }
}

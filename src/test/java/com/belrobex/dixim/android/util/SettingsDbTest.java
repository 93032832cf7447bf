/*
 * Checks SettingsDb's integer settings keyed by name, stored through the same SettingProvider that
 * PlaybackHistoryDbTest registers, whose player_settings table has name and data columns.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsDbTest {

    @Test
    public void settingsAreReadWrittenAndDeletedByName() {
        ContentResolver resolver = PlaybackHistoryDbTest.resolverWithSettingProvider();
        SettingsDb settings = new SettingsDb();

        // A name that has never been written reads back as NOT_FOUND.
        assertEquals(SettingsDb.NOT_FOUND, settings.getSetting(resolver, SettingsDb.SKIP_NEXT));
        settings.putSetting(resolver, SettingsDb.SKIP_NEXT, 30);
        settings.putSetting(resolver, SettingsDb.SLIDESHOW_INTERVAL_MSEC, 5000);
        settings.putSetting(resolver, SettingsDb.SKIP_NEXT, 10);
        // The later value written for SKIP_NEXT, 10, is the one read back.
        assertEquals(10, settings.getSetting(resolver, SettingsDb.SKIP_NEXT));

        Map<String, Integer> all = settings.getAllSettings(resolver);
        // getAllSettings returns an entry for each name in ALL_KEYS, with NOT_FOUND for names
        // never written, such as MUSIC_REPEAT.
        assertEquals(SettingsDb.ALL_KEYS.length, all.size());
        assertEquals(5000, (int) all.get(SettingsDb.SLIDESHOW_INTERVAL_MSEC));
        assertEquals(SettingsDb.NOT_FOUND, (int) all.get(SettingsDb.MUSIC_REPEAT));

        settings.deleteSetting(resolver, SettingsDb.SKIP_NEXT);
        assertEquals(SettingsDb.NOT_FOUND, settings.getSetting(resolver, SettingsDb.SKIP_NEXT));
        // Deleting one name leaves the others readable; deleteAllSettings then clears the rest.
        assertEquals(5000, settings.getSetting(resolver, SettingsDb.SLIDESHOW_INTERVAL_MSEC));
        settings.deleteAllSettings(resolver);
        assertEquals(SettingsDb.NOT_FOUND, settings.getSetting(resolver, SettingsDb.SLIDESHOW_INTERVAL_MSEC));
    }
}

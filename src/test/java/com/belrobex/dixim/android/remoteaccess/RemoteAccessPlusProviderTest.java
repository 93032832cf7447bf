package com.belrobex.dixim.android.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteAccessPlusProviderTest {
    private static final Uri DEVICES =
            Uri.parse("content://com.belrobex.dixim.android.nascontrol.RemoteAccessPlusProvider/remote_plus_device");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues device(String udn, String friendlyName) {
        ContentValues values = new ContentValues();
        values.put("udn", udn);
        values.put("friendly_name", friendlyName);
        return values;
    }

    @Test
    public void rowsAreInsertedQueriedUpdatedAndDeletedThroughTheAuthority() {
        Uri row = resolver.insert(DEVICES, device("uuid:a", "NAS A"));
        resolver.insert(DEVICES, device("uuid:b", "NAS B"));

        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(ContentUris.parseId(row), cursor.getLong(cursor.getColumnIndex("_id")));
            assertEquals("uuid:a", cursor.getString(cursor.getColumnIndex("udn")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("register_status")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("connection_status")));
            assertEquals("", cursor.getString(cursor.getColumnIndex("nas_setting_udn")));
        }

        ContentValues connected = new ContentValues();
        connected.put("connection_status", 2);
        assertEquals(1, resolver.update(row, connected, null, null));
        assertEquals(0, resolver.update(DEVICES, connected, "udn = ?", new String[] {"uuid:none"}));

        try (Cursor cursor = resolver.query(DEVICES, new String[] {"udn"}, "connection_status = 2", null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("uuid:a", cursor.getString(0));
        }

        assertEquals(1, resolver.delete(DEVICES, "udn = ?", new String[] {"uuid:b"}));
        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor cursor = resolver.query(DEVICES, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void insertRefusesAMissingNameAnItemUriAndATakenUdn() {
        Uri row = resolver.insert(DEVICES, device("uuid:a", "NAS A"));

        ContentValues noName = new ContentValues();
        noName.put("udn", "uuid:b");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DEVICES, noName));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(row, device("uuid:b", "NAS B")));
        assertThrows(SQLException.class, () -> resolver.insert(DEVICES, device("uuid:a", "Other")));
    }
}

/*
 * Runs shared table checks against a device content URI that each subclass supplies. The checks
 * insert, query, update and delete rows through the ContentResolver, and they expect the
 * provider's default column values and its refusal of bad inserts. A subclass only passes its URI
 * to the constructor, and JUnit runs the inherited tests once for each subclass.
 */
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
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: what RemoteDeviceProviderTest and RemoteAccessPlusProviderTest check of their
 * provider's device table, through its authority.
 */
public abstract class DeviceTableChecks {
    private final Uri devices;
    /**
     * The test application's resolver, so each call reaches the provider registered for the URI's
     * authority.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    protected DeviceTableChecks(String devicesUri) {
        devices = Uri.parse(devicesUri);
    }

    /**
     * Builds the two columns that most inserts here set and leaves every other column to the
     * provider.
     */
    private static ContentValues device(String udn, String friendlyName) {
        ContentValues values = new ContentValues();
        values.put("udn", udn);
        values.put("friendly_name", friendlyName);
        return values;
    }

    @Test
    public void rowsAreInsertedQueriedUpdatedAndDeletedThroughTheAuthority() {
        // The returned value is the new row's item URI; its last segment is the _id checked below.
        Uri row = resolver.insert(devices, device("uuid:a", "NAS A"));
        resolver.insert(devices, device("uuid:b", "NAS B"));

        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(ContentUris.parseId(row), cursor.getLong(cursor.getColumnIndex("_id")));
            assertEquals("uuid:a", cursor.getString(cursor.getColumnIndex("udn")));
            // The insert set neither status column, so 1 and 0 are the table's values for a new
            // row.
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("register_status")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("connection_status")));
        }

        ContentValues connected = new ContentValues();
        connected.put("connection_status", 2);
        assertEquals(1, resolver.update(row, connected, null, null));
        // A selection that matches no row updates nothing and returns 0 rather than failing.
        assertEquals(0, resolver.update(devices, connected, "udn = ?", new String[] {"uuid:none"}));

        try (Cursor cursor = resolver.query(devices, new String[] {"udn"}, "connection_status = 2", null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("uuid:a", cursor.getString(0));
        }

        assertEquals(1, resolver.delete(devices, "udn = ?", new String[] {"uuid:b"}));
        // Deleting through the item URI removes that one row; after both deletes the table must be
        // empty.
        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor cursor = resolver.query(devices, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void insertRefusesAMissingNameAnItemUriAndATakenUdn() {
        Uri row = resolver.insert(devices, device("uuid:a", "NAS A"));

        ContentValues noName = new ContentValues();
        noName.put("udn", "uuid:b");
        // friendly_name is required, so an insert with only a udn is refused.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(devices, noName));
        // Inserts go to the collection URI; an item URI as the target is refused.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(row, device("uuid:b", "NAS B")));
        // A second row with udn uuid:a breaks a uniqueness rule of the table and comes back as
        // SQLException.
        assertThrows(SQLException.class, () -> resolver.insert(devices, device("uuid:a", "Other")));
    }
}

/*
 * Checks how WhiteListCache parses key,value records into DeviceIdentity lists and how it uses its
 * cache file. With no data and no file the result is null. A parsed list writes the file, and a
 * later null input returns the cached list.
 */
package com.belrobex.dixim.android.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhiteListCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void assertIdentity(String manufacturer, String modelName, String modelNumber, DeviceIdentity device) {
        assertEquals(manufacturer, device.getManufacturer());
        assertEquals(modelName, device.getModelName());
        assertEquals(modelNumber, device.getModelNumber());
    }

    private static void assertList(List<DeviceIdentity> list) {
        assertEquals(2, list.size());
        // The quoted value keeps its comma: "NAS, 1" is one field.
        assertIdentity("Maker A", "NAS, 1", "N1", list.get(0));
        // A key the record lacks stays empty; it is not taken from the record before.
        assertIdentity("Maker B", "NAS-2", null, list.get(1));
    }

    @Test
    public void eachRecordIsReadOnItsOwnAndTheListIsCachedForWhenNoneArrives() {
        assertFalse(WhiteListCache.hasCacheFile(context));
        // No cache file exists yet, so null input has nothing to fall back on.
        assertNull(WhiteListCache.updateWhiteList(context, null));

        assertList(WhiteListCache.updateWhiteList(context,
                "manufacturer,Maker A,modelName,\"NAS, 1\",modelNumber,N1\r\nmodelName,NAS-2,manufacturer,Maker B\r\n"));
        assertTrue(WhiteListCache.hasCacheFile(context));

        assertList(WhiteListCache.updateWhiteList(context, null));
    }
}

/*
 * Checks how VdmsHelper decides whether a DTCP-protected item from a server carrying the VDMS
 * property may be played. The item's refID names an origin UDN and an object id, split at the
 * first unescaped comma. The origin must appear in the given device list, be registered in the
 * RemoteAccessContract device table, and list DTCP+ at an accepted version in its DLPA capability.
 * checkRemoteItem returns a result code, isRemotePlaybackAllowed returns a yes or no, and
 * findRemoteDevice returns the list entry that matched.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.belrobex.dixim.android.definitions.RemoteAccessContract;
import com.belrobex.dixim.android.dmp.DmpDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VdmsHelperTest {

    /**
     * vdms adds DIXIM_V_DMS_KEY with "1" to the properties; compatible is passed straight through
     * to the DmpDevice constructor.
     */
    private static DmpDevice server(boolean vdms, boolean compatible) {
        Map<String, String> properties = new HashMap<>();
        if (vdms) properties.put(DmpDevice.DIXIM_V_DMS_KEY, "1");
        return new DmpDevice("uuid:vdms", "urn:schemas-upnp-org:device:MediaServer:1", null, null, "vdms",
                null, null, properties, null, compatible, true);
    }

    /**
     * Builds a video item whose content format is DTCP-wrapped MPEG, with the given refID.
     */
    private static MediaItem protectedVideo(String refId) {
        Bundle bundle = new Bundle();
        bundle.putString("class", "object.item.videoItem");
        bundle.putString("contentFormat", "application/x-dtcp1;CONTENTFORMAT=video/mpeg");
        bundle.putString("objectId", "o1");
        bundle.putString("refID", refId);
        return new MediaItem(bundle);
    }

    private static RemoteDeviceList.RemoteDevice origin(String udn, String dlpa, String dixim) {
        RemoteDeviceList.RemoteDevice device = new RemoteDeviceList.RemoteDevice();
        device.udn = udn;
        device.dlpaCapability = dlpa;
        device.diximCapability = dixim;
        return device;
    }

    @Test
    public void remotePlaybackNeedsADtcpPlusOriginThatIsRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put(RemoteAccessContract.DeviceColumns.udnColumn, "uuid:origin");
        row.put(RemoteAccessContract.DeviceColumns.friendlyNameColumn, "Origin");
        // Registers uuid:origin in the remote device table through the application's content
        // resolver; uuid:unregistered is never inserted.
        context.getContentResolver().insert(RemoteAccessContract.RemoteDeviceTable.CONTENT_URI, row);
        List<RemoteDeviceList.RemoteDevice> devices = Arrays.asList(
                origin("uuid:other", null, null), origin("UUID:ORIGIN", "has-tuner:1,dtcp-plus:1.0", null));
        DmpDevice vdms = server(true, true);

        assertEquals(VdmsHelper.NO_ERROR, VdmsHelper.checkRemoteItem(0, context, vdms, devices, protectedVideo("uuid:origin,o9")));
        assertTrue(VdmsHelper.isRemotePlaybackAllowed(0, context, vdms, devices, protectedVideo("uuid:origin,o9")));
        // The lower-case UDN in the refID finds the upper-case entry, so UDNs are matched without
        // regard to case.
        assertEquals("UUID:ORIGIN", VdmsHelper.findRemoteDevice(devices, protectedVideo("uuid:origin,o9")).udn);

        // Refused: an origin that is not registered, lacks DTCP+ or only has the old version, or is unknown.
        assertFalse(VdmsHelper.isRemotePlaybackAllowed(0, context, vdms,
                Collections.singletonList(origin("uuid:unregistered", "dtcp-plus:1", null)), protectedVideo("uuid:unregistered,o9")));
        // DTCP+ at version 0.5 in the DLPA capability gives ERROR_UNSUPPORTED_DTCPPLUS.
        assertEquals(VdmsHelper.ERROR_UNSUPPORTED_DTCPPLUS, VdmsHelper.checkRemoteItem(0, context, vdms,
                Collections.singletonList(origin("uuid:origin", "dtcp-plus:0.5", null)), protectedVideo("uuid:origin,o9")));
        // With no DLPA capability and DTCP+ listed only in the other capability field, the result
        // is ERROR_DTCPPLUS_VERSION_1.
        assertEquals(VdmsHelper.ERROR_DTCPPLUS_VERSION_1, VdmsHelper.checkRemoteItem(0, context, vdms,
                Collections.singletonList(origin("uuid:origin", null, "dtcp-plus:1.0")), protectedVideo("uuid:origin,o9")));
        assertFalse(VdmsHelper.isRemotePlaybackAllowed(0, context, vdms, devices, protectedVideo("uuid:gone,o9")));
        // One refID names a UDN missing from the list, and the other has no comma, so no origin
        // can be found.
        assertFalse(VdmsHelper.isRemotePlaybackAllowed(0, context, vdms, devices, protectedVideo("no origin")));

        // Allowed without the origin check: a server without VDMS, one not connected remotely, a free item.
        assertEquals(VdmsHelper.NOT_VDMS_ITEM, VdmsHelper.checkRemoteItem(0, context, server(false, true), devices, protectedVideo("x")));
        // server(true, false) is allowed even though the refID names no origin.
        assertTrue(VdmsHelper.isRemotePlaybackAllowed(0, context, server(true, false), devices, protectedVideo("x")));
        // An item built from an empty bundle gets NO_ERROR.
        assertEquals(VdmsHelper.NO_ERROR, VdmsHelper.checkRemoteItem(0, context, vdms, devices, new MediaItem(new Bundle())));

        // Escaped commas belong to the origin's UDN.
        assertEquals(Arrays.asList("uuid:a,b", "o9"), Arrays.asList(VdmsHelper.splitEscaped("uuid:a\\,b,o9")));
    }
}

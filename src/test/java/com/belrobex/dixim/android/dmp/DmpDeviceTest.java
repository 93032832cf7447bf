/*
 * Checks DmpDevice records that are not built by discovery. The first test makes a record with
 * createManual, changes its state, writes it to a Parcel and reads it back through CREATOR,
 * expecting every field, property and state to match. A second record made without caps checks the
 * empty case. The second test parses an IPPLTV description and checks that the parsed info
 * survives the same Parcel round trip, then tries an older list and one with no version.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.belrobex.dixim.android.util.DeviceInfo;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A device record made from remote-access caps (no discovery, no engine call) and handed across
 * processes as a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class DmpDeviceTest {

    @Test
    public void manualDeviceTakesItsCapsAndCrossesAParcelWhole() {
        // The cap list "tshr:1.0,v-dms 1.0" is expected to give DIXIM_V_DMS_KEY the value "1.0",
        // even though that entry uses a space where the first entry uses a colon.
        DmpDevice device = DmpDeviceFactory.createManual("uuid:remote", "urn:schemas-upnp-org:device:MediaServer:1",
                "remote.test", "Remote NAS", "tshr:1.0,v-dms 1.0", "dtcp-plus:1.0");
        assertEquals("1.0", device.getProperty(DmpDevice.DIXIM_V_DMS_KEY));
        assertTrue(device.hasVdms());
        device.markConnected();
        // Setting both SC keys to "2" before parcelling is what the copy's isScValid and
        // VALID_FOUND asserts rely on.
        device.addProperties(Map.of(DmpDevice.SC_PRODUCT_ID_KEY, "2", DmpDevice.SC_STATE_KEY, "2"));

        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Writing leaves the Parcel's position at its end, so it is rewound to zero before CREATOR
        // reads; recycle then returns the Parcel to the pool.
        parcel.setDataPosition(0);
        DmpDevice copy = DmpDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("uuid:remote", copy.getUdn());
        assertEquals("remote.test", copy.getIpAddress());
        assertEquals("Remote NAS", copy.getFriendlyName());
        assertEquals(device.getProperties(), copy.getProperties());
        assertTrue(copy.isMediaServer());
        assertTrue(copy.isConnected());
        assertTrue(copy.isScValid());
        assertEquals(DmpDevice.ScState.VALID_FOUND, copy.getScState());
        assertNull(copy.getParsedDescription());

        // Without caps the record has no properties and no VDMS.
        DmpDevice bare = DmpDeviceFactory.createManual("uuid:bare", "urn:schemas-upnp-org:device:MediaRenderer:1",
                "bare.test", "Bare", null, null);
        assertTrue(bare.getProperties().isEmpty());
        assertFalse(bare.hasVdms());
    }

    @Test
    public void ippltvInfoOfADescriptionTravelsWithTheRecord() {
        DeviceInfo info = DeviceInfo.parseDeviceInfo("<root xmlns:vli=\"urn:schemas-vli:device-1-0\"><device>"
                + "<vli:X_IPPLTV_LIST><vli:X_IPPLTV_VERSION>IPPLTV-1.1</vli:X_IPPLTV_VERSION>"
                + "<vli:X_IPPLTV_RECMODE>MS,DR</vli:X_IPPLTV_RECMODE><vli:X_IPPLTV_CAP>REC_PAUSE</vli:X_IPPLTV_CAP>"
                + "</vli:X_IPPLTV_LIST><vli:X_IPPLTV_VERSION>IPPLTV-0.5</vli:X_IPPLTV_VERSION></device></root>");
        // The parsed info is passed straight to the constructor, so the parcel round trip below
        // must carry it for getParsedDescription to return it.
        DmpDevice device = new DmpDevice("uuid:tv", "urn:schemas-upnp-org:device:MediaServer:1", "http://tv.test/d.xml",
                "tv.test", "TV", "tv.test", null, null, info, true, true);

        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DeviceInfo copy = DmpDevice.CREATOR.createFromParcel(parcel).getParsedDescription();
        parcel.recycle();

        // Elements after the end of the list are not read.
        assertTrue(copy.isSupported());
        assertArrayEquals(new String[] {"MS", "DR"}, copy.getRecModes());
        assertEquals(1, copy.getRecState());
        // Below version 1.0 the list is not supported; without a version there is no info at all.
        DeviceInfo old = DeviceInfo.parseDeviceInfo("<r xmlns:vli=\"urn:x\"><vli:X_IPPLTV_LIST><vli:X_IPPLTV_VERSION>IPPLTV-0.9</vli:X_IPPLTV_VERSION></vli:X_IPPLTV_LIST></r>");
        assertFalse(old.isSupported());
        assertNull(old.getRecModes());
        assertNull(DeviceInfo.parseDeviceInfo("<r xmlns:vli=\"urn:x\"><vli:X_IPPLTV_LIST/></r>"));
    }
}

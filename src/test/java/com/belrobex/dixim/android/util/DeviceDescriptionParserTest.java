/*
 * Checks DeviceDescriptionParser on small device descriptions built by description(). That helper
 * wraps the given elements in a MediaServer device under a root that declares the dlpa and dixim
 * namespaces. A full description yields the manufacturer, the tshr and v-dms values from the dixim
 * CAP list, and DTCP info from the dlpa CAP list. Absent elements give null, and malformed XML
 * throws SAXException.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

/**
 * The UPnP device description as the device factory and the renderer check read it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDescriptionParserTest {

    public static String description(String deviceElements) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlpa=\"urn:schemas-dlpa-jp:device-1-0\""
                + " xmlns:dixim=\"urn:schemas-vendor:device-1-0\"><specVersion><major>1</major></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                + "<friendlyName>NAS</friendlyName>" + deviceElements + "</device></root>";
    }

    @Test
    public void descriptionGivesTheDeviceFactsAndCapabilities() throws Exception {
        DeviceDescriptionParser parser = DeviceDescriptionParser.parse(description(
                "<manufacturer>Maker</manufacturer>"
                        + "<dixim:CAP>tshr: 1.2,v-dms 2.0</dixim:CAP>"
                        + "<dlpa:CAP>dtcp-plus:1.0,has-tuner:1</dlpa:CAP>"));

        assertEquals("Maker", parser.getManufacturer());
        // Space after the colon is dropped: "tshr: 1.2" gives 1.2.
        assertEquals("1.2", parser.getTshrValue());
        assertEquals("2.0", parser.getVdmsVersion());
        DeviceDescriptionParser.DtcpInfo dtcpInfo = parser.getDtcpInfo();
        assertEquals(2, dtcpInfo.protocolLevel);
        // The dtcp-plus and has-tuner values are kept as the strings after their colons.
        assertEquals("1.0", dtcpInfo.dtcpPlus);
        assertEquals("1", dtcpInfo.hasTuner);
    }

    @Test
    public void missingCapabilitiesGiveNullAndBrokenXmlThrows() throws Exception {
        DeviceDescriptionParser parser = DeviceDescriptionParser.parse(description("<dlpa:CAP>has-tuner:1</dlpa:CAP>"));
        assertNull(parser.getManufacturer());
        assertNull(parser.getVdmsVersion());
        assertNull(parser.getTshrValue());
        // A tuner without DTCP+ is no DTCP+ device.
        assertNull(parser.getDtcpInfo());
        // A v-dms entry with no colon and no value gives no version.
        assertNull(DeviceDescriptionParser.extractVdms("tshr:1.0,v-dms"));

        try {
            DeviceDescriptionParser.parse("<root><device>");
            fail("an unterminated description must not parse");
        } catch (SAXException expected) {
        }
    }
}

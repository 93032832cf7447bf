package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A box found on the LAN: its host and icon come from the numeric address it was found at. */
@RunWith(RobolectricTestRunner.class)
public class NasDeviceTest {

    @Test
    public void anAddressThatKnowsItsHostNameStillGivesTheNumericHost() throws Exception {
        InetAddress address = InetAddress.getByAddress("nas.local", new byte[] {10, 0, 0, 7});
        NasDevice box = new NasDevice("Box", address, 80);

        assertEquals("10.0.0.7", box.getHost());
        assertEquals("http://10.0.0.7/icon-l.png", box.getSummary());
    }
}

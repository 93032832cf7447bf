/*
 * Checks that DMR_ACTION_FLAG_ALL equals the bitwise OR of the play, pause, stop and seek flags,
 * so it sets exactly those four flags' bits.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmpHelperTest {
    @Test
    public void allActionFlagsAreEachFlagTogether() {
        assertEquals(DmpHelper.DMR_ACTION_FLAG_PLAY | DmpHelper.DMR_ACTION_FLAG_PAUSE | DmpHelper.DMR_ACTION_FLAG_STOP
                | DmpHelper.DMR_ACTION_FLAG_SEEK, DmpHelper.DMR_ACTION_FLAG_ALL);
    }
}

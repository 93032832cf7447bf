package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The protocolInfo rules under the resource model: DLNA.ORG_OP seek bits, DLNA.ORG_FLAGS transfer
 * modes and the loopback rewrite of DTCP hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaUtilsTest {

    @Test
    public void seekOperationsAndTransferModesFollowTheDlnaParameters() {
        // DLNA.ORG_OP is <TimeSeekRange><Range>.
        assertTrue(DlnaUtils.isByteSeekSupported("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01"));
        assertFalse(DlnaUtils.isTimeSeekSupported("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01"));
        assertFalse(DlnaUtils.isByteSeekSupported("DLNA.ORG_PN=MP3"));

        // Before DLNA 1.5 (flag bit 20 clear) the class decides; from 1.5 on only the flags do.
        String music = "object.item.audioItem.musicTrack";
        assertTrue(DlnaUtils.isStreamable(music, "DLNA.ORG_PN=MP3"));
        assertFalse(DlnaUtils.isStreamable(music, "DLNA.ORG_FLAGS=00100000000000000000000000000000"));
        assertTrue(DlnaUtils.isSeekable("object.item.imageItem.photo", "*"));
        assertTrue(DlnaUtils.isSeekable(music, "DLNA.ORG_FLAGS=00900000000000000000000000000000"));
        // Flags shorter than eight hex digits read as none set.
        assertNull(DlnaUtils.getFlagsBinary("DLNA.ORG_FLAGS=0170"));
        assertFalse(DlnaUtils.isPlayableProfile("DLNA.ORG_FLAGS=0170"));
    }

    @Test
    public void dtcpHostsAreRewrittenToTheLoopback() {
        assertEquals("application/x-dtcp1;DTCP1HOST=127.0.0.1;DTCP1PORT=8000",
                DlnaUtils.replaceDtcpHost("application/x-dtcp1;DTCP1HOST=nas.test;DTCP1PORT=8000"));
        assertEquals("application/x-dtcp1", DlnaUtils.replaceDtcpHost("application/x-dtcp1"));
        assertEquals("http://127.0.0.1:8080/a", DlnaUtils.replaceUrlHost("http://nas.test:8080/a"));
        // Without a port the URL stays as it is.
        assertEquals("http://nas.test/a", DlnaUtils.replaceUrlHost("http://nas.test/a"));
    }
}

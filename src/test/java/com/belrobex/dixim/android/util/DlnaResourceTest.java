/*
 * Checks DlnaResource.parseResourcesAt, which reads the res entries of the DIDL-Lite item at a
 * given position into DlnaResource objects, using the DIDL builders from MediaItemTest. One test
 * covers the extra VGA and HD variant resources a server announces through pxn attributes, and how
 * they are deduplicated and appended. The other covers how the rate in Mbps, the speed level and
 * the size are derived from bitrate, or from size over duration, or from a known profile. It also
 * covers what an unreadable duration yields.
 */
package com.belrobex.dixim.android.util;

import static com.belrobex.dixim.android.util.MediaItemTest.VIDEO;
import static com.belrobex.dixim.android.util.MediaItemTest.didl;
import static com.belrobex.dixim.android.util.MediaItemTest.item;
import static com.belrobex.dixim.android.util.MediaItemTest.res;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One <res> entry of a DIDL-Lite item: the VGA/HD variants a server announces, and the rate and
 * size that the resource comparators and choosers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaResourceTest {

    /**
     * Collects the URIs in list order, so the assertions check both which resources exist and
     * their order.
     */
    private static List<String> uris(List<DlnaResource> resources) {
        List<String> uris = new ArrayList<>();
        for (DlnaResource resource : resources) {
            uris.add(resource.getUri());
        }
        return uris;
    }

    @Test
    public void announcedVariantsAreAddedOnceAfterTheListedResources() {
        String hd = " pxn:HDContentVideoBitrate=\"4000\" pxn:HDContentProtocolInfo=\"http-get:*:video/mp4:*\"";
        String xml = didl(item("v", VIDEO,
                res("http://nas.test/a.ts", "http-get:*:video/mpeg:*", "pxn:HDContentUri=\"http://nas.test/a-hd.mp4\"" + hd),
                res("http://nas.test/b.ts", "http-get:*:video/mpeg:*", "pxn:HDContentUri=\"http://nas.test/b-hd.mp4?resolution=360\"" + hd
                        + " pxn:VgaContentUri=\"http://nas.test/b-vga.mp4\" pxn:VgaContentProtocolInfo=\"http-get:*:video/mp4:*\""),
                res("http://nas.test/b-vga.mp4", "http-get:*:video/mp4:*", "")));

        List<DlnaResource> resources = DlnaResource.parseResourcesAt(xml, 0, VIDEO, false, false);

        // Only the last announcing resource's variants count, and its VGA one is listed already.
        assertEquals(List.of("http://nas.test/a.ts", "http://nas.test/b.ts", "http://nas.test/b-vga.mp4",
                "http://nas.test/b-hd.mp4?resolution=360"), uris(resources));
        // The variant reports 640x360 (its URI carries resolution=360) and a bitrate of 500000,
        // which is HDContentVideoBitrate 4000 read as kbit/s and held in bytes per second: 4000 ×
        // 1000 / 8.
        DlnaResource variant = resources.get(3);
        assertEquals("640x360", variant.getResolution());
        assertEquals(Integer.valueOf(500000), variant.getBitrate());
        assertEquals("video/mp4", variant.getMimeType());
        // No size attribute was announced, so the size is null.
        assertNull(variant.getSize());

        // Nothing at the position, or a document that does not parse, gives no resources.
        assertTrue(DlnaResource.parseResourcesAt(xml, 1, VIDEO, false, false).isEmpty());
        assertTrue(DlnaResource.parseResourcesAt("not xml", 0, VIDEO, false, false).isEmpty());
    }

    @Test
    public void rateComesFromBitrateOrFromSizeOverDuration() {
        String xml = didl(item("v", VIDEO,
                res("u1", "http-get:*:video/mpeg:*", "bitrate=\"393216\""),
                res("u2", "http-get:*:video/mpeg:*", "size=\"1048576000\" duration=\"0:16:40\""),
                res("u3", "http-get:*:video/mpeg:SONY.COM_PN=DTCP_AVC_TS_SD_30_JP_AAC_T", "duration=\"0:10:00.000\""),
                res("u4", "http-get:*:video/mpeg:*", "duration=\"bad\"")));
        List<DlnaResource> resources = DlnaResource.parseResourcesAt(xml, 0, VIDEO, false, false);

        DlnaResource byBitrate = resources.get(0);
        // Bitrate is in bytes per second: 393216 × 8 = 3145728 bit/s, which is 3.0 when a megabit
        // is counted as 1048576 bits.
        assertEquals(3.0f, byBitrate.getMbps(), 0.001f);
        assertEquals(3, byBitrate.getSpeedLevel());
        assertTrue(byBitrate.isSlowSpeed());

        DlnaResource bySize = resources.get(1);
        // 1048576000 bytes over 0:16:40 (1000 s) is 1048576 bytes/s, which is 8.0 Mbps in the same
        // units.
        assertEquals(8.0f, bySize.getMbps(), 0.001f);
        assertEquals(5, bySize.getSpeedLevel());
        assertTrue(bySize.isFastSpeed());
        // 1048576000 / 1048576 = 1000.0, with one decimal place and an MB suffix.
        assertEquals("1000.0MB", bySize.formatSize());

        // A profile known to lack the attributes gets a fixed bitrate and resolution.
        DlnaResource byProfile = resources.get(2);
        assertEquals("720x480", byProfile.getResolution());
        // Estimated size is the profile's fixed bitrate times the 600 s duration; 393216 bytes/s
        // is the same 3.0 Mbps rate traced above.
        assertEquals(Long.valueOf(600L * 393216), byProfile.getEstimatedSize());

        DlnaResource unknown = resources.get(3);
        // With no bitrate, no size and an unparsable duration, the rate stays at -1, the speed is
        // unknown, and there is no size text.
        assertEquals(-1f, unknown.getMbps(), 0f);
        assertFalse(unknown.isSpeedKnown());
        assertNull(unknown.formatSize());
    }
}

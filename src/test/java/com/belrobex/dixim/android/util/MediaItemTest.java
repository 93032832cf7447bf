/*
 * Checks how MediaItem is built from DIDL-Lite XML in two ways: through the document constructor,
 * which takes a resource URL, a device UDN and a sort flag, or through the browse constructor,
 * which picks its own item out of the document with the summary map. Public static helpers build
 * the XML by string concatenation. Each test reads the resulting resource list through uris, then
 * checks the fields taken from the applied resource: seek and transfer flags, copy count,
 * protection, rating and the state kept across a Parcel.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.belrobex.dixim.android.util.customize.RankComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The DLNA item model: a MediaItem built from a DIDL-Lite document or from a browse result (the
 * summary map plus its DIDL chunk), with its resources, their order and filter, copy count and
 * protection.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    public static final String VIDEO = "object.item.videoItem";
    /** DLNA.ORG_FLAGS of a plain video: streaming, background, connection stalling, DLNA 1.5. */
    public static final String VIDEO_FLAGS = "01700000";

    /**
     * Wraps item fragments in a DIDL-Lite root that declares the default, dc and upnp namespaces,
     * so that dc:title and upnp:class inside item resolve.
     */
    public static String didl(String... items) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + String.join("", items) + "</DIDL-Lite>";
    }

    /**
     * Every item gets parentID c1, restricted 1 and the title "Title " plus its id, and its
     * resources follow in the given order, which is the document order the unsorted checks rely
     * on.
     */
    public static String item(String id, String upnpClass, String... resources) {
        return "<item id=\"" + id + "\" parentID=\"c1\" restricted=\"1\"><dc:title>Title " + id
                + "</dc:title><upnp:class>" + upnpClass + "</upnp:class>" + String.join("", resources)
                + "</item>";
    }

    /**
     * attributes goes in raw between protocolInfo and the closing bracket, so it must be empty or
     * already well-formed XML attributes.
     */
    public static String res(String uri, String protocolInfo, String attributes) {
        return "<res protocolInfo=\"" + protocolInfo + "\" " + attributes + ">" + uri + "</res>";
    }

    /**
     * Pads the eight primary hex digits with 24 zeros into the 32-digit DLNA.ORG_FLAGS value; for
     * example, VIDEO_FLAGS gives 01700000 followed by 24 zeros.
     */
    public static String flags(String primary) {
        return "DLNA.ORG_FLAGS=" + primary + "000000000000000000000000";
    }

    /**
     * A minimal browse summary with the id, the video class, the resource URL and restricted "1";
     * the browse constructor matches this id against the item ids in the DIDL chunk.
     */
    static Map<String, String> summary(String id, String resourceUrl) {
        Map<String, String> values = new HashMap<>();
        values.put(MediaItem.ID, id);
        values.put(MediaItem.UPNP_CLASS, VIDEO);
        values.put(MediaItem.RES, resourceUrl);
        values.put(MediaItem.RESTRICTED, "1");
        return values;
    }

    /**
     * Resource URIs in the item's current order, which is how the tests see both filtering and
     * sorting.
     */
    public static List<String> uris(MediaItem item) {
        List<String> uris = new ArrayList<>();
        for (DlnaResource resource : item.getResources()) {
            uris.add(resource.getUri());
        }
        return uris;
    }

    @Test
    public void didlDocumentGivesTheItemAndItsFirstResource() {
        String http = "http://nas.test/v1.ts";
        String local = "file:///sdcard/v1.ts";
        String xml = didl(item("v1", VIDEO,
                res(http, "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_JP;DLNA.ORG_OP=01;"
                        + flags(VIDEO_FLAGS), "size=\"1000\" resolution=\"720x480\""),
                res(local, "file:*:video/mpeg:*", "")));

        // With the last argument false, the resources keep their document order.
        MediaItem item = new MediaItem(xml, http, "uuid:nas", 3, false);

        assertEquals("Title v1", item.getTitle());
        assertEquals("v1", item.getObjectId());
        assertEquals(List.of(http, local), uris(item));
        // Unsorted, the first resource in document order fills the item's fields.
        assertEquals(http, item.getResourceUrl());
        assertEquals("video/mpeg", item.getResourceMimetype());
        assertEquals("720x480", item.getResolution());
        // The size attribute "1000" is read into a Long, and the resolution is taken as written.
        assertEquals(Long.valueOf(1000), item.getSize());
        // DLNA.ORG_OP=01 announces byte seek (Range) only; the flags give the transfer modes.
        assertTrue(item.isSupportedByteSeek());
        assertFalse(item.isSupportedTimeSeek());
        assertTrue(item.isAvailableConnectionStalling());
        assertTrue(item.isTransferModeStreaming());
        assertFalse(item.isTransferModeInteractive());
        assertTrue(item.isTransferModeBackground());

        // Sorted, a local file comes first and is the one applied.
        MediaItem sorted = new MediaItem(xml, http, "uuid:nas", 3, true);
        assertEquals(List.of(local, http), uris(sorted));
        assertEquals(local, sorted.getResourceUrl());
    }

    @Test
    public void browseResultKeepsRemotePlayableResourcesOfItsOwnItem() {
        // A DTCP protocolInfo without DTCP1RAPORT. The second resource adds ;DTCP1RAPORT=5000 to
        // it, and that parameter is the only difference that decides which resource survives the
        // remote filter below.
        String contentFormat = "application/x-dtcp1;DTCP1HOST=nas.test;DTCP1PORT=8000;CONTENTFORMAT=video/mpeg";
        String noRaport = "http://nas.test/local-only.ts";
        String raport = "http://nas.test/remote.ts";
        String vga = "http://nas.test/vga.mp4";
        String xml = didl(
                item("a", VIDEO, res("http://nas.test/a.ts", "http-get:*:video/mpeg:*", "")),
                item("b", VIDEO,
                        res(noRaport, "http-get:*:" + contentFormat + ":DLNA.ORG_PN=DTCP_MPEG_TS_SD_JP_T", ""),
                        res(raport, "http-get:*:" + contentFormat + ";DTCP1RAPORT=5000:DLNA.ORG_PN=DTCP_MPEG_TS_SD_JP_T",
                                "pxn:VgaContentUri=\"" + vga + "\" pxn:VgaContentVideoBitrate=\"800\""
                                        + " pxn:VgaContentProtocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520\""),
                        res("http://nas.test/b.jpg", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN", "")));
        // Only item b matches the summary id, so the resource of item a never appears.
        Map<String, String> values = summary("b", raport);
        values.put(MediaItem.OBJECT_TYPE, "CATV_JC");
        // The rating is hex, so 0C reads as 12.
        values.put(MediaItem.UPNP_RATING, "0C");

        // Connected from outside, without a VDMS: DTCP content needs a remote-access port.
        MediaItem remote = new MediaItem("uuid:nas", xml, 1, 7, values, false, true, false);
        // The VGA attributes on the remote-access resource add a second resource right after it,
        // with VgaContentUri as its URI. The DTCP resource without RAPORT and the JPEG_TN
        // thumbnail are both gone.
        assertEquals(List.of(raport, vga), uris(remote));
        DlnaResource variant = remote.getResources().get(1);
        // 640x360 is not in the document; the VGA variant gets this resolution without any
        // resolution attribute.
        assertEquals("640x360", variant.getResolution());
        // pxn:VgaContentVideoBitrate 800 comes back scaled by 1000/8: 800 * 1000 / 8 = 100000.
        assertEquals(Integer.valueOf(800 * 1000 / 8), variant.getBitrate());
        // The variant's MIME type comes from the third field of VgaContentProtocolInfo, not from
        // its DTCP parent.
        assertEquals("video/mp4", variant.getMimeType());
        // A CATV item carries its parental rating (hex).
        assertEquals(Integer.valueOf(12), remote.getRating());

        // Through a VDMS every DTCP resource stays; the thumbnail is dropped either way.
        MediaItem vdms = new MediaItem("uuid:nas", xml, 1, 7, values, false, true, true);
        assertEquals(List.of(noRaport, raport, vga), uris(vdms));

        // A DIDL chunk that does not parse leaves the item without resources.
        MediaItem broken = new MediaItem("uuid:nas", "<DIDL-Lite><item>", 0, 0, summary("x", raport), false, false, false);
        assertTrue(broken.getResources().isEmpty());
        // Without resources, the URL still comes from the RES value of the summary map.
        assertEquals(raport, broken.getResourceUrl());
    }

    @Test
    public void anItemHandedOnInAParcelKeepsItsFlags() {
        String uri = "http://nas.test/c.ts";
        Map<String, String> values = summary("c", uri);
        values.put(MediaItem.WRITE_STATUS, "WRITABLE");
        MediaItem item = new MediaItem("uuid:nas", didl(item("c", VIDEO, res(uri, "http-get:*:video/mpeg:*", ""))),
                1, 0, values, false, false, false);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel just
        // wrote.
        parcel.setDataPosition(0);

        MediaItem copy = MediaItem.CREATOR.createFromParcel(parcel);

        // restricted comes from the summary's "1" and the write status from WRITE_STATUS; both
        // must survive the round trip.
        assertTrue(copy.isRestricted());
        assertEquals("WRITABLE", copy.getWriteStatus());
        // Hands back the pooled parcel taken by Parcel.obtain.
        parcel.recycle();
    }

    @Test
    public void sortingPutsDownloadDataFirstAndEncryptedLastBeforeTheComparator() {
        // The two plain MP4 resources differ only in bitrate and resolution; fast (1000000,
        // 1920x1080) must rank ahead of slow (250000, 720x480).
        String slow = res("http://nas.test/slow.mp4", "http-get:*:video/mp4:*", "bitrate=\"250000\" resolution=\"720x480\"");
        String fast = res("http://nas.test/fast.mp4", "http-get:*:video/mp4:*", "bitrate=\"1000000\" resolution=\"1920x1080\"");
        String encrypted = res("http://nas.test/enc", "http-get:*:application/x-dixim-encrypted:*", "");
        // The URI "ignored" is never used, because the item's URL argument replaces it for this
        // download-data resource.
        String download = res("ignored", "http-get:*:application/x-dixim-encrypted-dl-data;DTCP1HOST=nas.test:*", "");
        String dtcpUrl = "http://nas.test:8080/dl";

        // Before sortResources the resources keep document order, slow then fast.
        MediaItem ranked = new MediaItem(didl(item("r", VIDEO, slow, fast)), "http://nas.test/slow.mp4", "uuid:nas", 0, false);
        ranked.sortResources(new RankComparator());
        assertEquals(List.of("http://nas.test/fast.mp4", "http://nas.test/slow.mp4"), uris(ranked));
        // Sorting also applies the new first resource, so the item's URL moves from slow to fast.
        assertEquals("http://nas.test/fast.mp4", ranked.getResourceUrl());

        MediaItem withEncrypted = new MediaItem(didl(item("e", VIDEO, encrypted, fast, slow)), dtcpUrl, "uuid:nas", 0, false);
        withEncrypted.sortResources(new RankComparator());
        // The encrypted resource is first in the document but ends up last, after the comparator
        // has ordered the other two.
        assertEquals(List.of("http://nas.test/fast.mp4", "http://nas.test/slow.mp4", "http://nas.test/enc"), uris(withEncrypted));

        // The download-data resource takes the given DTCP URL and goes first.
        MediaItem withDownload = new MediaItem(didl(item("d", VIDEO, slow, download)), dtcpUrl, "uuid:nas", 0, false);
        withDownload.sortResources(new RankComparator());
        assertEquals(List.of(dtcpUrl, "http://nas.test/slow.mp4"), uris(withDownload));
        // Refreshed, it is reached through the local DTCP proxy.
        withDownload.refreshResources();
        // Only the host is replaced; the port 8080 and the path /dl stay.
        assertEquals("http://127.0.0.1:8080/dl", withDownload.getResourceUrl());
        // The DTCP1HOST parameter in the content format is rewritten to the loopback in the same
        // way.
        assertEquals("application/x-dixim-encrypted-dl-data;DTCP1HOST=127.0.0.1", withDownload.getContentFormat());
    }

    /**
     * Builds a browse-constructed item with one DTCP resource whose flags begin with primaryFlags,
     * an optional allowedUse attribute, and at most one extra summary entry, key=value.
     */
    static MediaItem copyItem(String primaryFlags, String allowedUse, String key, String value) {
        String uri = "http://nas.test/c.ts";
        String attributes = allowedUse == null ? "" : "allowedUse=\"" + allowedUse + "\"";
        Map<String, String> values = summary("c", uri);
        if (key != null) {
            values.put(key, value);
        }
        String xml = didl(item("c", VIDEO, res(uri, "http-get:*:application/x-dtcp1;DTCP1HOST=nas.test;DTCP1PORT=8000;CONTENTFORMAT=video/mpeg:"
                + flags(primaryFlags), attributes)));
        return new MediaItem("uuid:nas", xml, 0, 0, values, false, false, false);
    }

    static int copyCount(String primaryFlags, String allowedUse, String key, String value) {
        // Asks for the count of that single resource by its URI.
        return copyItem(primaryFlags, allowedUse, key, value).getCopyCountFor("http://nas.test/c.ts");
    }

    @Test
    public void copyCountComesFromTheCopyMarkingAndTheVendorCounts() {
        // Two primary flag values that the cases below tell apart: copyFree always gives -1, while
        // copyControlled takes its count from the vendor keys or from allowedUse, and otherwise
        // gives -2.
        String copyFree = "00001000";
        String copyControlled = "00002000";
        assertEquals(-1, copyCount(copyFree, null, null, null));
        // With the plain video flags, even an allowedUse of COPY:3 gives -2, so allowedUse counts
        // only on copy-controlled content.
        assertEquals(-2, copyCount(VIDEO_FLAGS, "COPY:3", null, null));
        assertEquals(3, copyCount(copyControlled, null, MediaItem.COG_COUNT, "3"));
        // A PXN_COPY_COUNT of CF gives -1, the same as copy-free content; a decimal value such as
        // 9 is used as the count.
        assertEquals(-1, copyCount(copyControlled, null, MediaItem.PXN_COPY_COUNT, "CF"));
        assertEquals(9, copyCount(copyControlled, null, MediaItem.PXN_COPY_COUNT, "9"));
        assertEquals(4, copyCount(copyControlled, null, MediaItem.REGZA_COPY_COUNT, "4"));
        // CCNUM is read as hex, so 0A gives 10.
        assertEquals(10, copyCount(copyControlled, null, MediaItem.CCNUM, "0A"));
        // When both are present, COPY: wins (2, not MOVE:'s 1); MOVE: alone gives its own count.
        assertEquals(2, copyCount(copyControlled, "COPY:2,MOVE:1", null, null));
        assertEquals(1, copyCount(copyControlled, "MOVE:1", null, null));
        // Neither COPY: nor MOVE: gives no count.
        assertEquals(-2, copyCount(copyControlled, "PLAY:10", null, null));
        assertEquals(-2, copyCount(copyControlled, null, null, null));
    }

    @Test
    public void protectionFollowsTheAppliedResource() {
        // The copy-controlled DTCP resource is the applied one, so both protection checks are
        // true.
        MediaItem controlled = copyItem("00002000", null, null, null);
        assertTrue(controlled.isDtcp1Protected());
        assertTrue(controlled.isOwnerProtected());

        MediaItem plain = new MediaItem(didl(item("p", VIDEO, res("http://nas.test/p.ts", "http-get:*:video/mpeg:" + flags(VIDEO_FLAGS), ""))),
                "http://nas.test/p.ts", "uuid:nas", 0, false);
        assertFalse(plain.isDtcp1Protected());
        assertFalse(plain.isOwnerProtected());
        // Neither OBJECT_TYPE nor UPNP_RATING is set, so there is no rating.
        assertNull(plain.getRating());
    }
}

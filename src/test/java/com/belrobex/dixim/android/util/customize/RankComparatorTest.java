package com.belrobex.dixim.android.util.customize;

import static com.belrobex.dixim.android.util.MediaItemTest.VIDEO;
import static com.belrobex.dixim.android.util.MediaItemTest.didl;
import static com.belrobex.dixim.android.util.MediaItemTest.item;
import static com.belrobex.dixim.android.util.MediaItemTest.res;
import static com.belrobex.dixim.android.util.MediaItemTest.uris;
import static org.junit.Assert.assertEquals;

import com.belrobex.dixim.android.util.DlnaResource;
import com.belrobex.dixim.android.util.MediaItem;

import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The resource orders a player picks from, applied as MediaItem.sortResources applies them: by rate
 * and resolution (Rank), original content first (DlnaCi), around a rate threshold (Threshold*),
 * and one preferred source first.
 */
@RunWith(RobolectricTestRunner.class)
public class RankComparatorTest {

    /** A resource named by its URI, with the given rate in Mbps (bytes per second in the DIDL). */
    private static String rated(String uri, double mbps, String profile, String attributes) {
        return res(uri, "http-get:*:video/mp4:" + profile, "bitrate=\"" + (int) (mbps * 131072) + "\" " + attributes);
    }

    private static String rated(String uri, double mbps, String attributes) {
        return rated(uri, mbps, "*", attributes);
    }

    private static List<String> sorted(Comparator<DlnaResource> comparator, String... resources) {
        MediaItem mediaItem = new MediaItem(didl(item("s", VIDEO, resources)), "first", "uuid:nas", 0, false);
        mediaItem.sortResources(comparator);
        assertEquals(mediaItem.getResources().get(0).getUri(), mediaItem.getResourceUrl());
        return uris(mediaItem);
    }

    @Test
    public void rankPutsFasterThenLargerFirstAndDlnaCiPutsOriginalsBeforeThat() {
        String[] resources = {
                rated("720p", 2, "resolution=\"1280x720\""),
                rated("1080p", 2, "resolution=\"1920x1080\""),
                rated("fast", 8, "DLNA.ORG_CI=1", ""),
                res("unknown", "http-get:*:video/mp4:*", ""),
                rated("original", 1, "DLNA.ORG_CI=0", "")};
        assertEquals(List.of("fast", "1080p", "720p", "original", "unknown"), sorted(new RankComparator(), resources));
        assertEquals(List.of("original", "fast", "1080p", "720p", "unknown"), sorted(new DlnaCiComparator(), resources));
    }

    @Test
    public void thresholdsPreferProgressiveThenRatesOnTheirSide() {
        String[] resources = {
                rated("6.0", 6, ""), rated("0.5", 0.5, ""), rated("interlaced", 1, "dlpa:scanMethod=\"interlace\""),
                res("unknown", "http-get:*:video/mp4:*", ""), rated("3.0", 3, ""), rated("2.0", 2, "")};
        // At or below 2 Mbps first, highest first; then above it, lowest first.
        assertEquals(List.of("2.0", "0.5", "3.0", "6.0", "unknown", "interlaced"), sorted(new Threshold2Comparator(), resources));
        // This one puts the band above its threshold first.
        assertEquals(List.of("2.0", "3.0", "6.0", "0.5", "unknown", "interlaced"), sorted(new Threshold1Point2Comparator(), resources));

        // At equal rates Threshold2 takes the larger picture, Threshold0Point7 the smaller.
        String large = rated("large", 2, "resolution=\"1920x1080\"");
        String small = rated("small", 2, "resolution=\"720x480\"");
        assertEquals(List.of("large", "small"), sorted(new Threshold2Comparator(), small, large));
        assertEquals(List.of("small", "large"), sorted(new Threshold0Point7Comparator(), large, small));
    }

    @Test
    public void preferredSourceGoesFirstAndTheRestKeepTheirOrder() {
        assertEquals(List.of("c", "a", "b"), sorted(new PreferredSourceComparator("c"),
                rated("a", 1, ""), rated("b", 9, ""), rated("c", 4, "")));
    }
}

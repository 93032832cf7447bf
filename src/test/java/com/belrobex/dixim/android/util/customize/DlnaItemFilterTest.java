/*
 * Checks which of a video item's resources are kept for playback. kept builds a DIDL document
 * holding one video item with the given res elements through MediaItemTest's helpers, parses the
 * item at index 0, and returns the URIs of the resources that remain, in order. Without DTCP
 * resources an RA-profile resource replaces the others. With DTCP resources the preference rules
 * keep only certain profiles, and an AVC TS resource is added once the interlace preference is on.
 */
package com.belrobex.dixim.android.util.customize;

import static com.belrobex.dixim.android.util.MediaItemTest.VIDEO;
import static com.belrobex.dixim.android.util.MediaItemTest.didl;
import static com.belrobex.dixim.android.util.MediaItemTest.item;
import static com.belrobex.dixim.android.util.MediaItemTest.res;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.util.DisplayPreferences;
import com.belrobex.dixim.android.util.DlnaResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which of an item's resources a player is offered, as DlnaResource.collectResources filters them.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaItemFilterTest {

    private static List<String> kept(String... resources) {
        List<String> uris = new ArrayList<>();
        // The two false flags are passed unchanged to parseResourcesAt; each call parses a fresh
        // document, so earlier calls have no effect on later ones.
        for (DlnaResource resource : DlnaResource.parseResourcesAt(didl(item("f", VIDEO, resources)), 0, VIDEO, false, false)) {
            uris.add(resource.getUri());
        }
        return uris;
    }

    @Test
    public void withoutProtectedResourcesAnRaStreamReplacesTheOthers() {
        String ra = res("ra", "http-get:*:video/mpeg:DIXIM.NET_PN=AVC_TS_RA_AAC_T", "");
        String plain = res("plain", "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_JP", "");
        // With no protected resource, the RA resource replaces the plain one even though the plain
        // one comes first.
        assertEquals(List.of("ra"), kept(plain, ra));
        // With no RA resource, both resources are kept in their document order.
        assertEquals(List.of("plain", "other"), kept(plain, res("other", "http-get:*:video/mp4:*", "")));
    }

    @Test
    public void withProtectedResourcesThePreferredRulesDropTheRest() {
        // The DTCP protocolInfo prefix: a content type of application/x-dtcp1 with host, port and
        // the wrapped video/mpeg format.
        String dtcp = "http-get:*:application/x-dtcp1;DTCP1HOST=nas.test;DTCP1PORT=8000;CONTENTFORMAT=video/mpeg:";
        String[] resources = {
                res("mpeg", dtcp + "DLNA.ORG_PN=DTCP_MPEG_TS_SD_JP_T", ""),
                res("dtcp-ra", dtcp + "DIXIM.NET_PN=DTCP_AVC_TS_RA_AAC_T", ""),
                res("mp-ra", "http-get:*:video/mpeg:DIXIM.NET_PN=DTCP_AVC_TS_MP_RA_AAC_T", ""),
                res("hp-hd", dtcp + "DLPA.JP_PN=DTCP_AVC_TS_HP_HD_AAC_T", ""),
                res("avc-ts", dtcp + "DLNA.ORG_PN=DTCP_AVC_TS_JP_AAC_T", ""),
                res("tv-ts", dtcp + "DLNA.ORG_PN=MPEG_TS_JP_T", "")};
        // AVC TS needs the interlace setting, which is off until the user turns it on.
        assertEquals(List.of("mpeg", "mp-ra"), kept(resources));

        Context context = RuntimeEnvironment.getApplication();
        // Writes to the package's default-named preferences file; commit writes synchronously, so
        // the next parse sees the value.
        context.getSharedPreferences(DmpConstants.applicationPackage + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(DisplayPreferences.PREF_VALID_INTERLACE_RES, true).commit();
        // Once interlace is on, the AVC TS resource is kept after the two already kept, while
        // dtcp-ra, hp-hd and tv-ts are still dropped.
        assertEquals(List.of("mpeg", "mp-ra", "avc-ts"), kept(resources));
    }
}

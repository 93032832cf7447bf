/*
 * Builds, once at class initialization, a comma-separated DIDL property filter from
 * baseProperties, the two property arrays in DigaServiceConstants and three extra names. Also
 * offers the ascending and descending title and date sort strings.
 */
package com.belrobex.dixim.android.definitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class DidlFilter {
    private static final String baseProperties[] = {
            "res",
            "res@protocolInfo",
            "res@duration",
            "res@bitrate",
            "res@sampleFrequency",
            "res@bitsPerSample",
            "res@nrAudioChannels",
            "res@size",
            "res@colorDepth",
            "res@resolution",
            "res@dlna:ifoFileURI",
            "res@dixim:scanMethod",
            "res@dlpa:scanMethod",
            "res@dlna:cleartextSize",
            "dc:date",
            "dc:description",
            "dc:creator",
            "upnp:album",
            "upnp:genre",
            "upnp:albumArtURI",
            "upnp:albumArtURI@dlna:profileID",
            "upnp:artist",
            "upnp:longDescription",
            "upnp:channelName",
            "upnp:scheduledStartTime",
            "upnp:scheduledEndTime",
            "upnp:channelNr",
            "@dlna:dlnaManaged",
            "@childCount",
            "@refID",
            "arib:objectType",
            "arib:longDescription",
            "av:COGCount",
            "av:chapterInfo",
            "shp:ccnum",
            "shp:chapterList",
            "regza:copycount",
    };

    /**
     * Must stay below baseProperties, because static fields initialize in text order and
     * buildFilter reads that array. Touching DigaServiceConstants also runs its initializer, which
     * needs BaseApplication attached.
     */
    public static final String filterString = buildFilter();

    public static final String sortTitleAsc = "+dc:title";

    public static final String sortTitleDesc = "-dc:title";

    public static final String sortDateAsc = "+dc:date";

    public static final String sortDateDesc = "-dc:date";

    private static String buildFilter() {
        // The set drops any name that appears in more than one source before sorting.
        HashSet<String> set = new HashSet<>();
        set.addAll(Arrays.asList(baseProperties));
        set.addAll(Arrays.asList(DigaServiceConstants.pxnResourceProperties));
        set.addAll(Arrays.asList(DigaServiceConstants.extraProperties));
        set.add("upnp:rating");
        set.add("res@allowedUse");
        set.add("upnp:writeStatus");

        ArrayList<String> list = new ArrayList<>(set);
        // Natural String order puts '@' before lower case, e.g. "@childCount" precedes
        // "arib:objectType", which makes the output independent of HashSet iteration order.
        Collections.sort(list);

        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s).append(',');
        }
        // Drops the trailing comma, e.g. "a,b," becomes "a,b"; the empty case cannot occur here
        // because three literals are always added.
        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        }
        return "";
    }
}

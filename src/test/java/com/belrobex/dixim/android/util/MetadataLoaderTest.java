/*
 * Checks which MetadataLoader subclass create picks for an item and which chapter list it delivers
 * to the listener. Vendor servers are told apart by the DmpDevice that the local IDmpService stub
 * returns for the item's UDN, and they get their chapter XML from that stub. Other servers are
 * reached over HTTP at a local server that serves files from a map under /chapters/. AsyncTask
 * work runs inline, so each create call has delivered its one response or error before it returns,
 * and chapters parses the newest response.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.dmp.IDmpService;
import com.belrobex.dixim.android.dmp.IDmpServiceListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.nas.NasStandIn;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {

    /** The caller's DmpService: knows the servers' descriptions and their vendor chapter XML. */
    static class DmpService extends IDmpService.Stub {
        /**
         * Maps a UDN to a manufacturer string; only uuid:regza has one, so any other UDN gets a
         * null manufacturer.
         */
        final Map<String, String> manufacturers = new HashMap<>();
        /**
         * Records each chapter XML request as kind, UDN and object id or URL, in call order.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * Returned by both chapter methods; it stays null unless a test sets it.
         */
        String chapterXml;

        @Override public DmpDevice getUpnpDeviceInfo(String udn) {
            Map<String, String> properties = new HashMap<>();
            properties.put("manufacturer", manufacturers.get(udn));
            // Only uuid:tshr carries the tshr property, set to 1.
            if (udn.equals("uuid:tshr")) properties.put(DmpDevice.DIXIM_TSHR_KEY, "1");
            return new DmpDevice(udn, "urn:schemas-upnp-org:device:MediaServer:1", null, null, udn,
                    null, null, properties, null, false, true);
        }
        @Override public String getChapterXmlForDiximServer(String udn, String objectId) {
            asked.add("tshr " + udn + " " + objectId);
            return chapterXml;
        }
        @Override public String getChapterXmlForRegza(String udn, String url) {
            asked.add("regza " + udn + " " + url);
            return chapterXml;
        }
        @Override public void browseRequest(Intent intent, IDmpServiceListener listener) { }
        @Override public MediaItem createDidlObjectInfo(String udn, String didlXml, int indexInXml, int index, boolean selectResForDmr) { return null; }
    }

    private final DmpService dmp = new DmpService();
    private final List<String> responses = new ArrayList<>();
    private final MetadataLoader.MetadataListener listener = new MetadataLoader.MetadataListener() {
        @Override public void onResponse(String xml) { responses.add(xml); }
        @Override public void onError(int errorCode) { responses.add("error " + errorCode); }
    };
    private NasStandIn server;
    private final Map<String, String> files = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        // The loaders' background work runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dmp.manufacturers.put("uuid:regza", "Toshiba");
        server = new NasStandIn(NasStandIn.defaults()).start();
        // Any path under /chapters/ is looked up in files; a path that is not there gets a 404
        // with an empty body.
        server.handle("/chapters/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            NasStandIn.respond(exchange, body == null ? 404 : 200, "text/xml", body == null ? "" : body);
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    private MediaItem item(String udn, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceUdn", udn);
        bundle.putString("objectId", "o1");
        // The resource URL points at the local server, on a path the handler does not serve.
        bundle.putString("resourceUrl", server.baseUrl() + "/v.ts");
        bundle.putInt("indexInXml", 0);
        // The one key that chooses the loader: title for none, or didlXml, av:chapterInfo or
        // shp:chapterList.
        bundle.putString(key, value);
        return new MediaItem(bundle);
    }

    private List<String> chapters(MetadataLoader loader) {
        List<ParsedItem> items = new ArrayList<>();
        // Parses the newest response; each ParsedItem holds the chapter time in milliseconds in
        // nodeType and the title in text.
        assertTrue(loader.parseChapterList(responses.get(responses.size() - 1), items));
        List<String> out = new ArrayList<>();
        for (ParsedItem item : items) out.add(item.nodeType + " " + item.text);
        return out;
    }

    /**
     * Builds a chapter entry whose nodeType is its time in milliseconds.
     */
    private static ParsedItem chapter(int ms, String title) {
        ParsedItem item = new ParsedItem();
        item.nodeType = ms;
        item.text = title;
        return item;
    }

    @Test
    public void vendorServersHandTheirChapterXmlThroughTheDmpService() {
        // 3723000 ms is 1:02:03. The title's & and < must be escaped by buildChapterXml and
        // restored by the parser for the strings to match.
        dmp.chapterXml = ChapterFetchTask.buildChapterXml(Arrays.asList(chapter(0, "Opening"), chapter(3723000, "Q&A <live>")));
        MetadataLoader loader = MetadataLoader.create(dmp, item("uuid:tshr", "title", "t"), listener);
        assertTrue(loader instanceof ChapterFetchTask);
        assertEquals(Arrays.asList("0 Opening", "3723000 Q&A <live>"), chapters(loader));

        dmp.chapterXml = "<ChapterList><Chapter ID=\"1\">00:00:10</Chapter><Chapter ID=\"2\">00:01:00.5</Chapter></ChapterList>";
        loader = MetadataLoader.create(dmp, item("uuid:regza", "title", "t"), listener);
        assertTrue(loader instanceof ChapterXmlLoader);
        // 00:00:10 is 10000 ms and 00:01:00.5 is 60500 ms; the chapter ID becomes the title.
        assertEquals(Arrays.asList("10000 1", "60500 2"), chapters(loader));
        // Both requests name object o1: the tshr one as objectId, the regza one in the url
        // argument.
        assertEquals(Arrays.asList("tshr uuid:tshr o1", "regza uuid:regza o1"), dmp.asked);
    }

    @Test
    public void otherServersServeTheirChapterListsOverHttp() {
        // A chapter list named on the item's resource.
        files.put("/chapters/res.xml", "<result><chapterList><item><timeCode>00:00:05</timeCode><index>1</index></item>"
                + "<item><timeCode>00:02:00</timeCode><index>2</index></item></chapterList></result>");
        // The chapter list URL sits on the res element as pxn:ChapterList.
        String didl = "<DIDL-Lite><item id=\"o1\"><res protocolInfo=\"http-get:*:video/mpeg:*\" pxn:ChapterList=\""
                + server.baseUrl() + "/chapters/res.xml\">" + server.baseUrl() + "/v.ts</res></item></DIDL-Lite>";
        MediaItem withResource = item("uuid:other", "didlXml", didl);
        MetadataLoader loader = MetadataLoader.create(dmp, withResource, listener);
        assertTrue(loader instanceof ChapterItemParser);
        // 00:00:05 is 5000 ms and 00:02:00 is 120000 ms.
        assertEquals(Arrays.asList("5000 1", "120000 2"), chapters(loader));

        files.put("/chapters/info.xml", "<contentInfo><content_chapter_info><chapter number=\"1\"><chapter_point>0</chapter_point>"
                + "</chapter><chapter number=\"2\"><chapter_point>95.25</chapter_point></chapter></content_chapter_info></contentInfo>");
        loader = MetadataLoader.create(dmp, item("uuid:other", "av:chapterInfo", server.baseUrl() + "/chapters/info.xml"), listener);
        assertTrue(loader instanceof ChapterParser);
        // chapter_point is in seconds with a fraction, so 95.25 s is 95250 ms.
        assertEquals(Arrays.asList("0 1", "95250 2"), chapters(loader));

        files.put("/chapters/list.xml", "<chapterList><item><timeCode>00:00:30</timeCode><index>1</index></item>"
                + "<item><timeCode>01:00:00</timeCode><index>2</index></item></chapterList>");
        loader = MetadataLoader.create(dmp, item("uuid:other", "shp:chapterList", server.baseUrl() + "/chapters/list.xml"), listener);
        assertTrue(loader instanceof ChapterListParser);
        // 01:00:00 is 3600000 ms.
        assertEquals(Arrays.asList("30000 1", "3600000 2"), chapters(loader));
    }

    @Test
    public void missingServiceListOrXmlIsReportedAsAnError() {
        // Without a service there is no loader, yet the listener still receives error -1.
        assertNull(MetadataLoader.create(null, item("uuid:other", "title", "t"), listener));
        // none.xml is not in files, so the server answers 404, which is reported as -3.
        MetadataLoader.create(dmp, item("uuid:other", "shp:chapterList", server.baseUrl() + "/chapters/none.xml"), listener);
        files.put("/chapters/empty.xml", "");
        // An empty body is reported as -5.
        MetadataLoader.create(dmp, item("uuid:other", "shp:chapterList", server.baseUrl() + "/chapters/empty.xml"), listener);
        // With chapterXml still null, the tshr path reports ERROR_EMPTY and the regza path reports
        // ERROR_200.
        MetadataLoader.create(dmp, item("uuid:tshr", "title", "t"), listener);
        MetadataLoader.create(dmp, item("uuid:regza", "title", "t"), listener);
        assertEquals(Arrays.asList("error -1", "error -3", "error -5",
                "error " + ErrorCodes.ERROR_EMPTY, "error " + ErrorCodes.ERROR_200), responses);
        // An item with no chapter list of any kind gets no loader.
        assertNull(MetadataLoader.create(dmp, item("uuid:other", "title", "t"), listener));
        // The item without chapters added no error to the responses.
        assertEquals(5, responses.size());
    }
}

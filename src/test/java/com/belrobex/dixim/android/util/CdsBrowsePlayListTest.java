/*
 * Exercises CdsBrowsePlayList and BrowseQuery against an in-memory SQLite content provider
 * registered under the cache authority. Two Binder stubs are what Robolectric hands back when the
 * DmpService and CdsBrowseService components are bound. The first test fills the cache with four
 * rows and builds a play list from a query. It then steps the list with next(): rows are kept only
 * if they match every search word, they are sorted by the query's order, and each played item
 * comes from its row's remote DIDL. It also checks the monitor and session calls made on
 * CdsBrowseService and the order they are released in. The second test runs BrowseQuery's
 * selection and sort directly.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.belrobex.dixim.android.cdsbrowse.BrowseQuery;
import com.belrobex.dixim.android.cdsbrowse.ICdsBrowseService;
import com.belrobex.dixim.android.definitions.CdsBrowseContract;
import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.dmp.IDmpService;
import com.belrobex.dixim.android.dmp.IDmpServiceListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CdsBrowsePlayListTest {

    /** The caller's browse cache: one SQLite table of the container's rows. */
    public static class CacheProvider extends ContentProvider {
        /**
         * Static so the test can read URIs seen by the provider instance Robolectric creates; it
         * is never cleared, so only its last entry is checked.
         */
        static final List<Uri> queried = Collections.synchronizedList(new ArrayList<>());
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider instance starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contents (_id INTEGER PRIMARY KEY, browse_index INTEGER, container_update_id INTEGER,"
                    + " object_id TEXT, title TEXT, date TEXT, upnp_class TEXT, search_string TEXT, didl TEXT, remote_didl TEXT)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            queried.add(uri);
            // The URI is only recorded; every row sits in one table, so filtering and ordering
            // come entirely from the caller's selection, args and sort.
            return db.query("contents", projection, selection, args, null, null, sort);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the insert URI; SQLiteDatabase.insert gives -1 when the
            // insert fails.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("contents", null, values)));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The caller's CdsBrowseService: hands out ids and records the calls. */
    static class CdsBrowseService extends ICdsBrowseService.Stub {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Fixed ids, 7 for the monitor and 8 for the session, let the expected call list name
         * them.
         */
        @Override public long acquireServerMonitor(String serverUdn) { calls.add("monitor " + serverUdn); return 7; }
        @Override public void releaseServerMonitor(long monitorId) { calls.add("release monitor " + monitorId); }
        /**
         * Records the monitor id, container and object id list it was given, so their later order
         * can be checked.
         */
        @Override public long acquireBrowseSession(long monitorId, String containerId, List<String> ids) {
            calls.add("session " + monitorId + " " + containerId + " " + ids);
            return 8;
        }
        @Override public void refreshBrowseSession(long sessionId) { }
        @Override public void requestBrowseSessionIndex(long sessionId, int index) { }
        @Override public void releaseBrowseSession(long sessionId) { calls.add("release session " + sessionId); }
    }

    /** The caller's DmpService: knows one compatible server and builds items from DIDL. */
    static class DmpService extends IDmpService.Stub {
        @Override public void browseRequest(Intent intent, IDmpServiceListener listener) { }
        @Override public MediaItem createDidlObjectInfo(String udn, String didlXml, int indexInXml, int index, boolean selectResForDmr) {
            // Passes the chosen DIDL and index straight into the item, so the played items show
            // which DIDL column and index the play list used.
            return new MediaItem(didlXml, "", udn, index, false);
        }
        @Override public DmpDevice getUpnpDeviceInfo(String udn) {
            // Only uuid:server is known, as the one compatible server; any other UDN gives null.
            return udn.equals("uuid:server") ? new DmpDevice(udn, "urn:schemas-upnp-org:device:MediaServer:1",
                    null, null, "server", null, null, null, null, true, true) : null;
        }
        @Override public String getChapterXmlForDiximServer(String udn, String objectId) { return null; }
        @Override public String getChapterXmlForRegza(String udn, String url) { return null; }
    }

    private static String didl(String title) {
        // One-item DIDL-Lite whose id, title and resource URL all end in the given name; row()
        // stores a copy with a "local " prefix as didl and a plain copy as remote_didl, so the
        // resource URL shows which one was read.
        return "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"" + title + "\" parentID=\"c1\">"
                + "<dc:title>" + title + "</dc:title><res protocolInfo=\"http-get:*:video/mp4:*\">http://server/"
                + title + "</res></item></DIDL-Lite>";
    }

    /**
     * Inserts one cache row through the content resolver at the query's URI; search_string holds
     * the text that a query's words are matched against.
     */
    private static void row(Uri uri, int index, String title, String search) {
        ContentValues values = new ContentValues();
        values.put("browse_index", index);
        values.put("object_id", title);
        values.put("title", title);
        values.put("search_string", search);
        values.put("didl", didl("local " + title));
        values.put("remote_didl", didl(title));
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to about 10 s (500 rounds of 20 ms), idling the main looper each round so
        // results posted to it are delivered, then asserts the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playsTheCachedRowsOfTheContainerInTheQuerysOrder() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Routes the cache authority to this provider, both for row() inserts and for the play
        // list's own reads.
        Robolectric.setupContentProvider(CacheProvider.class, CdsBrowseContract.cacheAuthority);
        CdsBrowseService cds = new CdsBrowseService();
        // Each stub is what bindService delivers for an intent naming its component, so the play
        // list reaches these binders.
        for (IBinder service : new IBinder[]{cds, new DmpService()}) {
            ComponentName name = new ComponentName(app.getPackageName(), service instanceof DmpService
                    ? "com.belrobex.dixim.android.dmp.DmpService" : "com.belrobex.dixim.android.dmp.CdsBrowseService");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service);
        }
        // AsyncTask work then runs on the calling thread, so background steps the play list starts
        // finish inside the call that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The query's three names hold, in order: the cache's authority, the server, the container.
        BrowseQuery query = BrowseQuery.create(CdsBrowseContract.cacheAuthority, "uuid:server", "c1",
                "-dc:title", new String[]{"x"});
        row(query.uri, 0, "Alpha", "x alpha");
        row(query.uri, 1, "Gamma", "x gamma");
        row(query.uri, 2, "Beta", "x beta");
        row(query.uri, 3, "Delta", "not found");
        // The o1 and o2 ids reappear in the session call recorded on CdsBrowseService.
        CdsProviderContainer container = new CdsProviderContainer(query, 0, 3, Arrays.asList("o1", "o2"));

        Bundle first = new Bundle();
        first.putString("title", "Gamma");
        first.putString("resourceUrl", "http://server/Gamma");
        // The bundle marks Gamma as the current item, so next() moves on from Gamma's place in the
        // filtered, sorted list rather than from its start.
        MediaPlayList list = MediaPlayList.create(app, first, container);
        assertTrue(list instanceof CdsBrowsePlayList);
        final List<MediaItem> played = Collections.synchronizedList(new ArrayList<>());
        // Accepts every item, so none are skipped.
        list.setItemPredicate(item -> true);
        list.setEventListener(new MediaPlayList.PlayListCallback() {
            @Override public void onPlayItem(MediaItem item) { played.add(item); }
            @Override public void onLastItemReached() { }
        });

        // Asked before the cache is open: the request waits for it.
        assertTrue(list.next());
        // next() returns before the item is played; await idles until the callback has run.
        await(() -> played.size() == 1);
        assertTrue(list.next());
        await(() -> played.size() == 2);

        // Title descending among the rows matching "x"; the compatible server's remote DIDL is read.
        assertEquals("Beta", played.get(0).getTitle());
        // Worked order: the rows matching "x" are Alpha, Gamma and Beta (Delta's search string
        // lacks it); title descending gives Gamma, Beta, Alpha, so after Gamma, next() yields Beta
        // and then Alpha.
        assertEquals("Alpha", played.get(1).getTitle());
        assertEquals("http://server/Alpha", played.get(1).getResourceUrl());
        // 2 is Alpha's position in that filtered, sorted list (Gamma 0, Beta 1, Alpha 2).
        assertEquals(2, (int) played.get(1).getIndex());
        // The last cache read used the query's URI, with the colon in the server UDN
        // percent-encoded.
        assertEquals(Uri.parse("content://" + CdsBrowseContract.cacheAuthority + "/browse/uuid%3Aserver/c1"),
                CacheProvider.queried.get(CacheProvider.queried.size() - 1));

        // The session is released before the monitor it was opened under.
        list.release();
        assertEquals(Arrays.asList("monitor uuid:server", "session 7 c1 [o1, o2]", "release session 8",
                "release monitor 7"), cds.calls);
    }

    /**
     * Runs a BrowseQuery with its own selection, args and sort order, and returns the titles in
     * result order.
     */
    private static List<String> titles(BrowseQuery query) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(query.uri,
                new String[]{"title"}, query.selection, query.selectionArgs, query.sortOrder)) {
            while (cursor.moveToNext()) titles.add(cursor.getString(0));
        }
        return titles;
    }

    @Test
    public void browseQueriesKeepRowsWithEveryWordInTheOrderAsked() {
        Robolectric.setupContentProvider(CacheProvider.class, CdsBrowseContract.cacheAuthority);
        String cache = CdsBrowseContract.cacheAuthority;
        // Empty sort and no words: every row, in insertion order.
        BrowseQuery all = BrowseQuery.create(cache, "uuid:server", "c1", "", new String[0]);
        row(all.uri, 0, "Beta", "beta one");
        row(all.uri, 1, "Alpha", "alpha one two");
        row(all.uri, 2, "Gamma", "gamma two");
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), titles(all));
        // "+dc:title" sorts by title ascending.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(BrowseQuery.create(cache, "uuid:server", "c1", "+dc:title", new String[0])));
        // "-dc:title" with the word "two": of the rows containing it, Gamma comes before Alpha in
        // descending order.
        assertEquals(Arrays.asList("Gamma", "Alpha"), titles(BrowseQuery.create(cache, "uuid:server", "c1", "-dc:title", new String[]{"two"})));
        // Each word must match: only Alpha's search string contains both "one" and "two".
        assertEquals(Arrays.asList("Alpha"), titles(BrowseQuery.create(cache, "uuid:server", "c1", "", new String[]{"one", "two"})));
    }
}

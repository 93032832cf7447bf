/*
 * Drives MediaPlayList against a local IDmpService.Stub, which Robolectric hands out when the list
 * binds the DmpService component. The stub records each browse request and posts its reply to the
 * main looper, so a test must idle the main looper before a fetched item is played or added. The
 * listeners set in open record played titles, end-of-list calls, status reports and added items as
 * strings, and the tests compare these with expected sequences. AsyncTask work runs inline, so
 * only the posted replies are deferred.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.belrobex.dixim.android.definitions.ErrorCode;
import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.dmp.IDmpService;
import com.belrobex.dixim.android.dmp.IDmpServiceListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayListTest {

    /**
     * The caller's DmpService: answers each browse request later on the main thread, with item
     * "index" as a bundle of MediaItem keys, or with the error code set for that index.
     */
    static class DmpService extends IDmpService.Stub {
        /**
         * Every browse request in arrival order; the tests read the index, action and extras from
         * these.
         */
        final List<Intent> requests = new ArrayList<>();
        /**
         * Maps an index to an error code; a request for an index listed here gets onErrorBrowse
         * instead of an item.
         */
        final Map<Integer, Integer> errors = new HashMap<>();

        @Override
        public void browseRequest(Intent request, final IDmpServiceListener listener) {
            requests.add(request);
            if (listener == null) return;  // nobody to answer
            final int index = request.getIntExtra("index", -1);
            // requestedIndex ties the reply to its request, so the list can drop replies it never
            // asked for.
            final Intent reply = new Intent(request.getAction()).putExtra("requestedIndex", index);
            final Integer error = errors.get(index);
            if (error == null) {
                // resultCode -1 marks success; the reply carries the title item<index> and a URL
                // that ends in the index.
                reply.putExtra("resultCode", -1).putExtra("index", index)
                        .putExtra("title", "item" + index).putExtra("resourceUrl", "http://server/" + index);
            } else {
                reply.putExtra("resultCode", error);
            }
            // Posting means the reply arrives only after browseRequest has returned and the main
            // looper has been idled.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (error == null) listener.onBrowseResponsePlayList(reply);
                    else listener.onErrorBrowse(reply);
                } catch (RemoteException e) {
                    // Turns a RemoteException from the listener into a test failure.
                    throw new AssertionError(e);
                }
            });
        }

        @Override public MediaItem createDidlObjectInfo(String udn, String didlXml, int indexInXml, int index, boolean selectResForDmr) { return null; }
        @Override public DmpDevice getUpnpDeviceInfo(String udn) { return null; }
        @Override public String getChapterXmlForDiximServer(String udn, String objectId) { return null; }
        @Override public String getChapterXmlForRegza(String udn, String url) { return null; }
    }

    private final DmpService dmp = new DmpService();
    private final List<String> played = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final List<String> added = new ArrayList<>();
    /**
     * Counts the calls to onLastItemReached.
     */
    private int lastReached;
    private Application app;

    @Before
    public void bindCallersDmpService() {
        app = RuntimeEnvironment.getApplication();
        // Binding the DmpService component of this package returns dmp.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), "com.belrobex.dixim.android.dmp.DmpService"), dmp);
        // AsyncTask jobs run on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Bundle for position 0, where the list starts. Its title and URL match what dmp would send
     * for index 0, so item0 never needs a request.
     */
    private static Bundle first() {
        Bundle bundle = new Bundle();
        bundle.putInt("index", 0);
        bundle.putString("title", "item0");
        bundle.putString("resourceUrl", "http://server/0");
        return bundle;
    }

    private MediaPlayList open(PlaybackItem carrier, Bundle extras) {
        MediaPlayList list = MediaPlayList.create(app, extras, carrier);
        // Runs the work that create posted to the main looper before the listeners are attached.
        ShadowLooper.idleMainLooper();
        // Accepts every item.
        list.setItemPredicate(item -> true);
        list.setEventListener(new MediaPlayList.PlayListCallback() {
            @Override public void onPlayItem(MediaItem item) { played.add(item.getTitle()); }
            @Override public void onLastItemReached() { lastReached++; }
        });
        // Statuses are recorded as status@position, for example 2@-1.
        list.setPlayListListener((status, position) -> statuses.add(status + "@" + position));
        list.setItemAddListener((item, position) -> added.add(item.getTitle() + "@" + position));
        return list;
    }

    private String fetch(MediaPlayList list, int position) {
        list.loadItem(position);
        ShadowLooper.idleMainLooper();
        // The action of the newest request, which comes from the last constructor argument of the
        // carrier.
        return dmp.requests.get(dmp.requests.size() - 1).getAction();
    }

    @Test
    public void createPicksTheKindForEachCarrierAndItsRequest() {
        assertTrue(open(new MusicPlaybackHistory(0, 2, "", "music"), first()) instanceof ContainerPlayList);
        assertTrue(open(new PhotoPlaybackHistory(0, 2, "", "photo"), first()) instanceof PhotoPlayList);
        MediaPlayList video = open(new VideoPlaybackHistory(0, 2, "", "video"), first());
        assertTrue(video instanceof PlaybackHistoryStore);
        // The video request carries index 1 and is the first request of the test, so opening the
        // music and photo lists sent no request.
        assertEquals("video", fetch(video, 1));
        assertEquals(1, dmp.requests.get(0).getIntExtra("index", -1));
        // The fetched item is reported to the add listener at its position.
        assertEquals(Arrays.asList("item1@1"), added);

        Bundle extras = first();
        extras.putString("deviceUdn", "uuid:dms");
        extras.putString("parentId", "c1");
        // The sort criteria come from the carrier; the device and parent come from the extras.
        MediaPlayList browse = open(new BrowseContainerItem(0, 2, "+dc:title", "browse"), extras);
        assertTrue(browse instanceof BrowseRequestPlayList);
        assertEquals("browse", fetch(browse, 1));
        Intent request = dmp.requests.get(1);
        assertEquals("uuid:dms", request.getStringExtra("deviceUdn"));
        assertEquals("c1", request.getStringExtra("parentId"));
        assertEquals("+dc:title", request.getStringExtra("sortCriteria"));

        // Object ids are given per position, so the request for position 1 names o1 and a total of
        // 2, the size of that list.
        MediaPlayList local = open(new LocalContents(0, "uuid:dms", Arrays.asList("o0", "o1"), "local"), first());
        assertTrue(local instanceof DmrPlayList);
        assertEquals("local", fetch(local, 1));
        request = dmp.requests.get(2);
        assertEquals("o1", request.getStringExtra("objectId"));
        assertEquals(2, request.getIntExtra("total", 0));

        // A DIDL object's play list gives an item that carries the descriptor's ids.
        MediaPlayList didlList = open(new DidlObjectDescriptor("uuid:dms", "c1", "o7", "t"), first());
        assertTrue(didlList instanceof DidlPlayList);
        // The current item is available right after open and carries the descriptor's object,
        // parent and device ids.
        MediaItem item = didlList.getCurrentItem();
        assertEquals(Arrays.asList("o7", "c1", "uuid:dms"), Arrays.asList(item.getObjectId(), item.getParentId(), item.getDeviceUdn()));
    }

    @Test
    public void nextPreviousRepeatAndShuffleGiveTheItemOfEachPosition() {
        // Three positions, starting at 0 with item0 from the bundle.
        MediaPlayList list = open(new MusicPlaybackHistory(0, 3, "", "music"), first());
        assertFalse(list.hasPrevious());
        // Each next asks for the following index, and the item plays once the posted reply has
        // run.
        assertTrue(list.next());
        ShadowLooper.idleMainLooper();
        assertTrue(list.next());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("item1", "item2"), played);
        assertEquals(2, dmp.requests.size());

        // At the end without repeat: no load, the caller is told.
        assertFalse(list.next());
        assertEquals(1, lastReached);

        // Items already fetched play without a new request.
        assertTrue(list.previous());
        assertEquals("item1", played.get(2));
        list.setRepeat(true);
        assertTrue(list.next());
        // With repeat on, next from the last position wraps to 0: item2, then item0, with no new
        // request.
        assertTrue(list.next());
        assertEquals(Arrays.asList("item2", "item0"), played.subList(3, 5));
        assertEquals(2, dmp.requests.size());

        // Shuffled, the current item stays current and a round plays every other item once.
        list.setShuffle(true);
        // Turning shuffle on keeps position 0 as the current one.
        assertEquals(0, list.getCurrentIndex());
        assertEquals("item0", list.getCurrentItem().getTitle());
        list.next();
        list.next();
        assertEquals(new HashSet<>(Arrays.asList("item1", "item2")), new HashSet<>(played.subList(5, 7)));
        list.setShuffle(false);
        // Turning shuffle off keeps the last shuffled item current and maps its index back to its
        // own position, so item<N> sits at index N.
        assertEquals(played.get(6), list.getCurrentItem().getTitle());
        assertEquals(played.get(6), "item" + list.getCurrentIndex());
        // Releases the list at the end of the test.
        list.release();
    }

    @Test
    public void errorRepliesSkipTheSlotAndKeepTheListListening() throws RemoteException {
        MediaPlayList list = open(new MusicPlaybackHistory(0, 4, "", "music"), first());

        // A reply for an index the list never asked for is dropped; later replies still arrive.
        list.browseListener.onErrorBrowse(new Intent().putExtra("requestedIndex", 9));
        // A timed-out request is reported as status 2, and the list keeps listening.
        dmp.errors.put(3, ErrorCode.TIMEOUT.getCode());
        fetch(list, 3);
        // A timeout is reported with position -1.
        assertEquals(Arrays.asList("2@-1"), statuses);

        // A server error on the preloaded next slot reports it (status 1), preloads the slot
        // beyond, and next skips the failed slot.
        dmp.errors.put(1, ErrorCode.SERVER_ERROR.getCode());
        fetch(list, 1);
        assertEquals(Arrays.asList("2@-1", "1@1"), statuses);
        // After slot 1 fails, slot 2 is requested and added at position 2.
        assertEquals(Arrays.asList("item2@2"), added);
        assertTrue(list.next());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("item2"), played);
        // next from position 0 skips the failed slot and lands on 2.
        assertEquals(2, list.getCurrentIndex());
    }
}

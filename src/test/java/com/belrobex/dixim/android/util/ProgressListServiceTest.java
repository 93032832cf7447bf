/*
 * Checks ProgressListService's queue: items run one at a time in the order added, each through a
 * task the subclass creates, and each result comes back through finishProgressItem. Transfers is
 * the smallest such subclass; it logs every lifecycle hook in events and fails items listed in
 * failing. On the first add the service starts itself and sends a broadcast, and it stops itself
 * once its list is empty. Each test replaces the AsyncTask executor either to run background work
 * inline or to hold it until the test runs it.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ProgressListServiceTest {

    /** A caller's transfer queue: each task "transfers" its item; the items in "failing" fail. */
    public static class Transfers extends ProgressListService {
        /**
         * Hook and completion names in the order they fire, checked against the expected sequence.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Items whose doWork returns false.
         */
        final List<ProgressItem> failing = new ArrayList<>();

        public Transfers() {
            // Set in the constructor, so it is already in place when create() runs on the built
            // service.
            setChannelId("transfers");
        }

        /**
         * Exposes the protected addProgressItem to the tests.
         */
        void add(ProgressItem item) {
            addProgressItem(item);
        }

        /**
         * Gives each item a new task; on completion it logs "done" with the item's progress, sets
         * the item's state from the result, then hands the item back through finishProgressItem,
         * after which the next queued item runs.
         */
        @Override protected ProgressItemTask createTask(ProgressItem item) {
            return new ProgressItemTask(new ProgressItemTask.ProgressListener() {
                @Override public void onComplete(ProgressItem done, boolean result) {
                    events.add("done " + done.getProgress());
                    done.setState(result ? ProgressItem.STATE_DONE : ProgressItem.STATE_NONE);
                    finishProgressItem(done, result);
                }
                @Override public void onProgress() { }
            }, item) {
                @Override protected boolean doWork() {
                    return !failing.contains(getItem());
                }
            };
        }

        @Override public IBinder onBind(Intent intent) { return null; }
        @Override protected void onTaskStarted() { events.add("started"); }
        @Override protected void onTaskCanceled() { events.add("canceled"); }
        @Override protected void onTaskFailed() { events.add("failed"); }
        @Override protected void onTaskRemoved() { events.add("removed"); }
        @Override protected void onAllTasksFinished() { events.add("all finished"); }
        /**
         * The intent the service uses to start itself; the test checks that the started service is
         * this class.
         */
        @Override protected Intent createStartIntent() { return new Intent(this, Transfers.class); }
        @Override protected String getBroadcastAction() { return "test.TRANSFERS"; }
        @Override public String getTaskKey() { return "transfer"; }
        @Override public String getTag() { return "Transfers"; }
        @Override public int getBaseNotificationId() { return 100; }
        @Override public int getNotificationId() { return 99; }
        @Override public String getTaskName() { return "Transfer"; }
    }

    private static ProgressItem item() {
        return new ProgressItem(new MediaItem(new Bundle()));
    }

    @Test
    public void queuedItemsRunOneAtATimeInOrder() {
        // Runs each AsyncTask's background work at once on the calling thread instead of queueing
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Transfers service = Robolectric.buildService(Transfers.class).create().get();
        ProgressItem good = item();
        ProgressItem bad = item();
        service.failing.add(bad);
        service.add(good);
        service.add(bad);
        assertEquals(2, service.getItemCount());
        // getProgress gives 1 and 2 in the order the items were added, and only the first item has
        // status 2 at this point.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(good.getProgress(), bad.getProgress()));
        assertEquals(Arrays.asList(2, 0), Arrays.asList(good.getStatus(), bad.getStatus()));
        assertEquals(Transfers.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The first broadcast carries the action from getBroadcastAction.
        assertEquals("test.TRANSFERS", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // Runs the posted task results: the good item finishes, then the bad one runs and fails,
        // with "started" logged only once for both items.
        ShadowLooper.idleMainLooper();
        // The finished item leaves the list and the next starts; a failed one stays, marked finished.
        assertEquals(Arrays.asList("started", "done 1", "done 2", "failed", "all finished"), service.events);
        assertEquals(1, service.getItemCount());
        // The item left at index 0 is the failed one, now with status 3.
        assertEquals(3, service.getProgressItem(0).getStatus());
        // The service keeps running while an item remains in its list.
        assertFalse(shadowOf(service).isStoppedBySelf());

        assertTrue(service.removeProgressItem(bad));
        // The second removal returns false because the item is already gone.
        assertFalse(service.removeProgressItem(bad));
        assertEquals(0, service.getItemCount());
        // Emptying the list makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void removingTheRunningItemStartsTheNextOne() {
        List<Runnable> background = new ArrayList<>();
        // Collects background work instead of running it, so tasks stay unfinished until the test
        // runs them.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Transfers service = Robolectric.buildService(Transfers.class).create().get();
        ProgressItem first = item();
        ProgressItem second = item();
        service.add(first);
        service.add(second);
        ShadowLooper.idleMainLooper();
        // After idling, the first item holds status 2 while its work waits in background.
        assertEquals(2, first.getStatus());

        assertTrue(service.removeProgressItem(first));

        // Removing the running item gives the second item status 2 at once.
        assertEquals(2, second.getStatus());
        // Runs only the last queued work, the second item's; the first item's work never runs, so
        // no "done 1" appears, and "removed" is logged after "all finished".
        background.get(background.size() - 1).run();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("started", "done 2", "all finished", "removed"), service.events);
    }

    @Test
    public void clearingRemovesEveryQueuedItem() {
        Transfers service = Robolectric.buildService(Transfers.class).create().get();
        for (int i = 0; i < 4; i++) {
            service.add(item());
        }
        assertEquals(4, service.getItemCount());

        // Clears all four items without any executor set up, since none of their tasks has to run.
        service.clearProgressItems();

        assertEquals(0, service.getItemCount());
    }
}

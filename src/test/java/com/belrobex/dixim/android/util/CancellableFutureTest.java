/*
 * Drives a minimal CancellableFuture subclass that counts its execute() and onCancel() calls.
 * start() runs execute() at most once, and get() waits until setResult() or its timeout. A future
 * that already has a result ignores cancel. When execute() returns false, the future completes
 * with a null result. Cancelling before start() keeps execute() from ever running. Cancelling
 * after start() calls onCancel() once and makes get() throw CancellationException.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A future whose work starts on start() and ends with setResult(), as the registration tasks use it.
 */
@RunWith(RobolectricTestRunner.class)
public class CancellableFutureTest {

    /**
     * completesLater is what execute() returns: true leaves the result to a later finish() call,
     * false reports that the work could not start.
     */
    private static class Task extends CancellableFuture<String> {
        int executed;
        int cancelled;
        boolean completesLater = true;

        @Override
        protected boolean execute() {
            executed++;
            return completesLater;
        }

        @Override
        protected void onCancel() {
            cancelled++;
        }

        void finish(String result) {
            setResult(result);
        }
    }

    @Test(timeout = 10000)
    public void resultArrivesAfterStartAndWaitingEndsAtTheTimeout() throws Exception {
        Task task = new Task();
        task.start();
        // The second start() is ignored, so execute() has still run only once.
        task.start();
        assertEquals(1, task.executed);
        try {
            task.get(50, TimeUnit.MILLISECONDS);
            fail("no result was set, so the wait must time out");
        } catch (TimeoutException expected) {
        }

        task.finish("registered");
        assertEquals("registered", task.get(50, TimeUnit.MILLISECONDS));
        // With a result already set, cancel returns false and never reaches onCancel().
        assertFalse(task.cancel(true));
        assertEquals(0, task.cancelled);

        // Work that cannot start completes with no result.
        Task refused = new Task();
        refused.completesLater = false;
        refused.start();
        assertNull(refused.get());
    }

    @Test
    public void cancelStopsStartedWorkOnlyAndEndsTheWait() throws Exception {
        Task notStarted = new Task();
        // Cancelling an unstarted future succeeds without calling onCancel(), and a later start()
        // does nothing at all.
        assertTrue(notStarted.cancel(true));
        notStarted.start();
        assertEquals(0, notStarted.executed);
        assertEquals(0, notStarted.cancelled);

        Task started = new Task();
        started.start();
        // cancel(false) still calls onCancel() for work already started, and it ends the future.
        assertTrue(started.cancel(false));
        assertEquals(1, started.cancelled);
        assertTrue(started.isDone());
        try {
            started.get(50, TimeUnit.MILLISECONDS);
            fail("a cancelled future has no result");
        } catch (CancellationException expected) {
        }
    }
}

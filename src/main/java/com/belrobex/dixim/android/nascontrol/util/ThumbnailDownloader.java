/*
 * Fetches thumbnail bitmaps for list items on a fixed pool of worker threads, retries failed
 * loads, and tells registered listeners when each item is finished. request() parses the item's
 * summary as a URL, wraps the load in a FutureTask, records it in tasks and submits it. When the
 * task ends, its done() stores the bitmap on the item and calls notifyComplete(). That either
 * resubmits the load through retry() or hides the item, then informs the listeners and drops the
 * map entry. The tasks lock keeps the check-and-submit steps from interleaving with shutdown().
 */
package com.belrobex.dixim.android.nascontrol.util;

import android.graphics.Bitmap;

import com.belrobex.dixim.android.nascontrol.ListItem;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThumbnailDownloader
{
    private static final boolean DEBUG = true;

    /**
     * Both timeouts are set on every loader that createTask() builds, including the loaders for
     * retries.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * These are passed to each UrlBitmapLoader as the requested bitmap size.
     */
    public static final int THUMBNAIL_WIDTH = 88;
    public static final int THUMBNAIL_HEIGHT = 88;

    /**
     * This is the number of resubmissions allowed after the first load fails. With 2, an item gets
     * at most three loads: retry() sees attempts 1 and 2 pass the check, and attempt 3 exceeds it.
     * With 0, there is no retry.
     */
    private final int maxRetries;
    private final ExecutorService executor;
    /**
     * One entry per item, from request() until notifyComplete() or cancel(). The entry outlives
     * retries, so its attempt count keeps adding up across them.
     */
    private final Map<ListItem, TaskInfo> tasks = Collections.synchronizedMap(new HashMap<ListItem, TaskInfo>());
    /**
     * notifyComplete() iterates over an array copy of this set, not over the set itself.
     */
    private final Set<ThumbnailListener> listeners = Collections.synchronizedSet(new HashSet<ThumbnailListener>());

    /*
     *****************************************************************************
     *   Public Interface
     *****************************************************************************
     */

    public interface ThumbnailListener
    {
        public void onComplete(ListItem item);
        public void onCancelled(ListItem item);
    }

    /**
     * Threads are created on demand up to poolSize and are named "ThumbnailDownloader #1", "#2"
     * and so on. Thread.setPriority throws IllegalArgumentException when a thread is made if
     * priority is outside MIN_PRIORITY..MAX_PRIORITY.
     */
    public ThumbnailDownloader(final int poolSize, final int priority, final int retries)
    {
        executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            private String threadName() {
                return ThumbnailDownloader.class.getSimpleName() + " #" + counter.getAndIncrement();
            }

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName());
                t.setPriority(priority);
                return t;
            }
        });

        maxRetries = retries;
    }

    /**
     * Returns true only when a new task was submitted. It returns false if the item already has an
     * icon, is not displayable, is already pending, or the downloader is shut down. It also
     * returns false if the summary is not a valid URL, and in that case createTask() has hidden
     * the item.
     */
    public boolean request(ListItem item)
    {
        if (item.getIcon() != null)
            return false;

        if (!item.isDisplayable())
            return false;

        // The shutdown check, duplicate check, put and execute all run under one lock, so
        // shutdown() cannot run between them. The synchronizedMap uses the map itself as its
        // mutex, so this is the same lock its own methods take.
        synchronized (tasks) {
            if (executor.isShutdown())
                return false;

            if (tasks.containsKey(item))
                return false;

            FutureTask<Bitmap> task = createTask(item);

            if (task == null)
                return false;

            // The entry exists before the task can run, so retry() finds the TaskInfo even when
            // the load fails at once.
            tasks.put(item, new TaskInfo(task));
            executor.execute(task);

            return true;
        }
    }

    public void addListener(ThumbnailListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Items that are not pending are ignored. cancel(true) goes through the overridden cancel,
     * which also stops the loader. done() then sees isCancelled() and reports onCancelled.
     */
    public void cancel(ListItem item)
    {
        TaskInfo info = tasks.remove(item);
        if (info != null)
            info.getTask().cancel(true);
    }

    public void cancelAll()
    {
        ListItem[] items;

        synchronized (tasks) {
            Set<ListItem> keys = tasks.keySet();
            // The keys are copied under the lock because iterating a synchronizedMap view needs
            // it. cancel() then changes the map outside the lock.
            items = keys.toArray(new ListItem[]{});
        }

        for (ListItem item : items)
            cancel(item);
    }

    public void removeListener(ThumbnailListener listener)
    {
        listeners.remove(listener);
    }

    public void shutdown()
    {
        synchronized (tasks) {
            // shutdownNow() interrupts running workers and drops queued tasks without cancelling
            // them. cancelAll() then cancels every recorded task so each still reaches done().
            // Re-entering the tasks monitor inside cancelAll() is allowed because Java monitors
            // are reentrant.
            executor.shutdownNow();
            cancelAll();
        }
    }

    /*
     *****************************************************************************
     *   Internal Thread for requesting thumbnail loading
     *****************************************************************************
     */

    private FutureTask<Bitmap> createTask(final ListItem item) {
        // Each call builds a fresh loader, so a retry never reuses the loader of an earlier
        // attempt.
        final URL url;

        try {
            url = new URL(item.getSummary());
        } catch (MalformedURLException e) {
            // A summary that is not a URL can never load, so the item is hidden and no task is
            // made.
            item.hide();
            return null;
        }

        final UrlBitmapLoader loader = new UrlBitmapLoader(url, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        loader.setConnectTimeout(CONNECT_TIMEOUT);
        loader.setReadTimeout(READ_TIMEOUT);

        Callable<Bitmap> callable = new Callable<Bitmap>() {
            public Bitmap call() throws Exception {
                // An IOException becomes a null result, which done() treats as a failed load to
                // retry. Other exceptions reach done() as an ExecutionException from get().
                try {
                    return loader.load();
                } catch (IOException e) {
                    return null;
                }
            }
        };

        FutureTask<Bitmap> task = new FutureTask<Bitmap>(callable) {

            @Override
            public boolean cancel(final boolean mayInterruptIfRunning)
            {
                // The loader is cancelled as well as the future, since interrupting the worker
                // alone may not end a blocking read.
                loader.cancel();

                return super.cancel(mayInterruptIfRunning);
            }

            @Override
            protected void done()
            {
                try {
                    // get() does not block inside done(), because the task has already finished.
                    // If the task was cancelled or threw, setIcon is skipped and notifyComplete()
                    // decides from the icon and the cancel flag.
                    item.setIcon(get());
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                } catch (CancellationException e) {
                }

                notifyComplete(item, isCancelled());
            }
        };

        return task;
    }

    /**
     * Returns false, which ends the item, if the downloader is shut down, the entry was removed by
     * cancel(), the attempt limit is passed, or no task can be built. The attempt count only
     * changes here, under the tasks lock.
     */
    private boolean retry(ListItem item) {
        synchronized (tasks) {
            if (executor.isShutdown()) {
                return false;
            }

            TaskInfo info = tasks.get(item);
            if (info == null || info.incrementAttempts() > maxRetries) {
                return false;
            }

            FutureTask<Bitmap> task = createTask(item);
            if (task == null) {
                return false;
            }

            // The new task goes into the same TaskInfo, so the attempt count carries over and
            // cancel() reaches the latest task.
            info.setTask(task);
            executor.execute(task);

            return true;
        }
    }

    /**
     * A load that ended without being cancelled but left no icon is handed to retry(). If a retry
     * was submitted, listeners are not called and the entry stays, so each request yields one
     * callback however many attempts it takes.
     */
    private void notifyComplete(ListItem item, boolean aborted) {
        // 再試行にも失敗したらアイテムを非表示にする
        if (!aborted && item.getIcon() == null) {
            if (DEBUG) log("ThumbnailDownloader", "retry item=" + item.getTitle());

            if (retry(item)) {
                return;
            }
            else if (DEBUG) {
                log("ThumbnailDownloader", "retry failed");
            }

            item.hide();
        }

        if (DEBUG) log("ThumbnailDownloader", "notifyComplete item=" + item.getTitle() + " canceled=" + aborted);

        // Iterating over a copy lets a listener add or remove listeners from inside its callback.
        for (ThumbnailListener listener : listeners.toArray(new ThumbnailListener[]{}))
        {
            if (aborted)
                listener.onCancelled(item);
            else
                listener.onComplete(item);
        }

        // The entry is removed last, so request() accepts the item again only after the listeners
        // were told.
        tasks.remove(item);
    }

    /*
     *****************************************************************************
     *   Internal Class for retrying
     *****************************************************************************
     */

    private static class TaskInfo {

        /**
         * The current attempt's task is kept here; cancel() calls getTask() to reach the latest
         * one.
         */
        private FutureTask<Bitmap> task;
        private int attempts = 0;

        public TaskInfo(final FutureTask<Bitmap> task) {
            this.task = task;
        }

        public FutureTask<Bitmap> getTask() {
            return task;
        }

        public int incrementAttempts() {
            return ++attempts;
        }

        public void setTask(final FutureTask<Bitmap> task) {
            this.task = task;
        }
    }

    /*
     *****************************************************************************
     *   Debug methods
     *****************************************************************************
     */

    private void log(String category, String message) {
    }
}

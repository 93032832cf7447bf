package com.belrobex.dixim.android.nascontrol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches NAS information files over HTTP and reports completion to listeners.
 */
public class NasInfoFetcher {

    // Application log tag
    private static final String TAG = "NasInfoGetter";

    // Debug logging flag
    private static final boolean debug = false;

    // HTTP connection and read timeout in milliseconds
    private static int timeoutMs = 30000;

    /**
     * Callback interface for HTTP fetch results.
     */
    public interface FetchListener {
        /**
         * Indicates fetch completion.
         */
        void onComplete(NasDevice result);

        /**
         * Indicates fetch cancellation.
         */
        void onCancelled(NasDevice result);
    }

    /**
     * Stores a fetch task
     * and its current retry count.
     */
    private static class TaskEntry {
        private FutureTask<String> task; // Current fetch task bound to the device.
        private int retryCount = 0;      // Retry counter for the device.

        /**
         * Creates a task entry wrapper.
         */
        public TaskEntry(FutureTask<String> task) {
            this.task = task;
        }

        /**
         * Returns the bound fetch task.
         */
        public FutureTask<String> getTask() {
            return task;
        }

        /**
         * Increments the retry counter.
         */
        public int incrementRetry() {
            return ++retryCount;
        }

        /**
         * Replaces the bound fetch task.
         */
        public void setTask(FutureTask<String> task) {
            this.task = task;
        }
    }

    /**
     * Holds one entry per device while its fetch or retry is pending. Compound checks lock on this
     * map, which is also the wrapper's own mutex.
     */
    private final Map<NasDevice, TaskEntry> taskMap = Collections.synchronizedMap(new HashMap<NasDevice, TaskEntry>());
    /**
     * Copied to an array before notifying, so callbacks may add or remove listeners.
     */
    private final Set<FetchListener> listeners = Collections.synchronizedSet(new HashSet<FetchListener>());

    private final ExecutorService executor; // Executor for HTTP info fetch tasks.
    private final int maxRetries;   // Maximum retry count for failed tasks.

    /**
     * Creates a NAS info fetcher with an executor and retry limit.
     */
    public NasInfoFetcher(int maxConcurrent, final int priority, int maxRetries) {
        // Threads are named "NasInfoFetcher #1", "#2" and so on, and each gets the given priority.
        this.executor = Executors.newFixedThreadPool(maxConcurrent, new ThreadFactory() {
            private final AtomicInteger threadNum = new AtomicInteger(1);

            private String formatName() {
                return NasInfoFetcher.class.getSimpleName() + " #" + threadNum.getAndIncrement();
            }

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, formatName());
                t.setPriority(priority);
                return t;
            }
        });
        // With maxRetries 2, a device gets at most 3 attempts in total.
        this.maxRetries = maxRetries;
    }

    /**
     * Logs debug details when enabled.
     */
    private void log(String tag, String msg) {
        if (!debug) return;
        Log.d(tag, msg);
    }

    /**
     * Creates a fetch task for a device.
     */
    private FutureTask<String> createTask(final NasDevice device) {
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {

                final String uri = "http://" + device.getHost() + NasConstants.infoPath;

                HttpURLConnection conn = null;
                BufferedReader reader = null;
                try {
                    log(TAG, "start uri=" + uri);

                    conn = (HttpURLConnection) new URL(uri).openConnection();
                    // Connect and each read may each wait up to 30 s.
                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    conn.connect();

                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder buffer = new StringBuilder();

                    String tmp;
                    // readLine drops line breaks, so the body is joined into one line before JSON
                    // parsing.
                    while ((tmp = reader.readLine()) != null)
                        buffer.append(tmp);

                    // An empty body leaves the device state unchanged, so the retry check can
                    // still fire.
                    if (buffer.length() == 0) return null;

                    String result = new String(buffer);
                    log(TAG, "readstream=" + result);

                    // Update session state to active when receiving a response from the NAS device.
                    device.setState(NasDevice.STATE_ACTIVE);

                    try {
                        // Parse the response JSON and extract the notice flag.
                        JSONObject json = new JSONObject(result);
                        // The UDN and STATE_DONE are applied before the notice is parsed. A
                        // response lacking NASInfo therefore keeps its UDN while the notice flag
                        // stays as it was.
                        JSONObject diragInfoObj = json.getJSONObject(NasConstants.diragInfoKey);
                        final String udn = diragInfoObj.getString(NasConstants.udnKey);
                        device.setUdn(udn);
                        // Update session state to done after successfully parsing the response JSON.
                        device.setState(NasDevice.STATE_DONE);
                        log(TAG, "result uri=" + uri + " udn=" + udn);

                        // Extract the hasNotice flag from the parsed JSON and update the device accordingly.
                        JSONObject nasInfoObj = json.getJSONObject(NasConstants.nasInfoKey);
                        int suffixValue = nasInfoObj.getInt(NasConstants.noticeNewsKey);
                        // For example, 3 gives true and 0 gives false.
                        boolean hasNotice = (suffixValue != 0);
                        device.setNoticeNews(hasNotice);
                        log(TAG, "noticeNews=" + suffixValue);
                    } catch (JSONException e) {
                        // No session and notice received.
                    }
                    // The raw body is returned even when JSON parsing failed.
                    return result;
                } catch (IllegalArgumentException e) {
                    Log.e("getHttp", "invalid uri=" + uri + " e=" + e.toString());
                } catch (IOException e) {
                    Log.e("getHttp", "IOException e=" + e.toString());
                } catch (Exception e) {
                    Log.e("getHttp", "execute fail e=" + e.toString());
                } finally {
                    if (reader != null) {
                        // An IOException from close leaves call() as an exception; done() still
                        // runs.
                        reader.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Every failure yields null; completion is reported through done() in all cases.
                return null;
            }
        };
        return new FutureTask<String>(callable) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return super.cancel(mayInterruptIfRunning);
            }

            @Override
            protected void done() {
                // Runs after normal completion, an exception or cancellation, on the worker thread
                // or on the cancelling thread. Listeners are therefore called off the main thread.
                notifyComplete(device, isCancelled());
            }
        };
    }

    /**
     * Handles task completion and retry logic.
     */
    private void notifyComplete(NasDevice device, boolean cancelled) {
        // Retries only when the task was not cancelled, the device is not ACTIVE, and it still has
        // no UDN. A device already carrying a UDN is never retried.
        if (!cancelled && device.getState() != NasDevice.STATE_ACTIVE && device.getUdn() == null) {
            if (retryTask(device))
                return;
        }
        FetchListener[] array = listeners.toArray(new FetchListener[0]);
        for (FetchListener listener : array) {
            // A device that never answered (still IDLE after its retries) is not reported as
            // complete.
            if (cancelled || device.getState() == NasDevice.STATE_IDLE)
                listener.onCancelled(device);
            else
                listener.onComplete(device);
        }
        // Removed only after listeners run, so start() for the same device from inside a callback
        // returns false.
        taskMap.remove(device);
        log(TAG, "notifyComplete taskMap count=" + taskMap.size());
    }

    /**
     * Retries a failed task when allowed.
     */
    private boolean retryTask(NasDevice device) {

        // The entry is reused, so retryCount accumulates across attempts.
        synchronized (taskMap) {
            // After shutdown, a failed fetch is reported through onComplete rather than retried.
            if (executor.isShutdown())
                return false;

            TaskEntry entry = taskMap.get(device);
            // A missing entry means cancelTask already removed the device.
            if (entry == null)
                return false;
            int retryCount = entry.incrementRetry();
            if (retryCount > maxRetries)
                return false;

            FutureTask<String> newTask = createTask(device);
            if (newTask == null)
                return false;
            entry.setTask(newTask);

            executor.execute(newTask);
            log(TAG, "retry name=" + device.getTitle());
        }
        return true;
    }

    /**
     * Adds a fetch listener.
     */
    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    /**
     * Cancels a pending fetch task.
     */
    public void cancelTask(NasDevice device) {

        // Removing the entry first means the resulting done() finds no entry to retry with.
        TaskEntry entry = taskMap.remove(device);
        if (entry != null)
            entry.getTask().cancel(true);
    }

    /**
     * Cancels all pending fetch tasks.
     */
    public void cancelAll() {

        NasDevice[] array;
        synchronized (taskMap) {
            // Keys are snapshotted under the lock and cancelled outside it, because done() removes
            // entries while running.
            array = taskMap.keySet().toArray(new NasDevice[0]);
        }
        for (NasDevice device : array)
            cancelTask(device);
    }

    /**
     * Removes a fetch listener.
     */
    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shuts down the executor and cancels pending work.
     */
    public void shutdown() {

        synchronized (taskMap) {
            // Shutting down first makes any retry triggered by the interrupted tasks see
            // isShutdown and stop.
            executor.shutdownNow();
            cancelAll();
        }
    }

    /**
     * Starts an HTTP fetch task for a device.
     */
    public boolean start(final NasDevice device) {

        synchronized (taskMap) {
            if (executor.isShutdown())
                return false;
            // Only one fetch per device at a time.
            if (taskMap.containsKey(device))
                return false;

            FutureTask<String> task = createTask(device);
            if (task == null)
                return false;

            taskMap.put(device, new TaskEntry(task));
            executor.execute(task);
            log(TAG, "start taskMap count=" + taskMap.size() + " name=" + device.getTitle());
        }
        return true;
    }
}

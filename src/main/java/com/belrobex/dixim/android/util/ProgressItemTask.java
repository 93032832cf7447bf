package com.belrobex.dixim.android.util;

import android.os.AsyncTask;

/**
 * ProgressItemTask used to process an ProgressItem
 */
public abstract class ProgressItemTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Interface definition for a Listener which has to be notified when the listening task has made any progress
     */
    public interface ProgressListener {

        /**
         * Called when the registered task is finished
         */
        public void onComplete(ProgressItem item, boolean result);

        /**
         * Called when the registered task has made progress
         */
        public void onProgress();
    }

    private ProgressItem item = null;
	private ProgressListener listener;

    /**
     * Construct a new ProgressItemTask with a ProgressListener to be notified and the set ProgressItem to process
     *
     * @param processListener a process listener
     * @param progressItem a progress item
     */
    public ProgressItemTask(ProgressListener processListener, ProgressItem progressItem) {
        // A null item is stored as it is. getItem() and onComplete() then deliver null.
        if (progressItem == null) {
            new IllegalArgumentException("ProgressItem is null");
        }
		listener = processListener;
		item = progressItem;
	}

    /**
     * Cancels the task when possible
     */
    public void cancelTask() {
		// After cancellation AsyncTask skips onPostExecute, so the listener never gets onComplete
		// for a cancelled task.
		cancel(true);
	}

    /**
     * Used to perform background computation, returns a boolean result indicating the succes or failure of the task
     *
     * @param list a list of non mutable parameters used by the worker thread (can be null)
     * @return true when the task could be finished succesfully, else false
     */
    @Override
    protected Boolean doInBackground(Void... list) {
        // This runs on the worker thread; doWork() must not touch UI objects.
        return doWork();
    }

    /**
     * Sub classes needs to implement the work for this task by overriding this method, see #doInBackground()
     * since this method is called by doInBackground implementations, this method does not need list as parameters
     *
     * @return true when the task Succesded, else false
     */
    protected abstract boolean doWork();

    /**
     * Get the item from this task
     *
     * @return an progress item
     */
    protected ProgressItem getItem() {
        return item;
    }

    /**
     * Invoked on the UI thread after the backgroundwork has completed
     * when doInBackground returns a boolean this boolean is send along to this method
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // A null listener means the result is silently dropped.
        if (listener == null) {
            return;
        }
		listener.onComplete(item, result);
	}

    /**
     * Invoked on the UI thread when the worker thread publishes a progress update
     * @param list a list of progress parameters to display this progress update (can be null)
     */
    @Override
	protected void onProgressUpdate(Void... list) {
        // This fires only when a subclass calls publishProgress().
        if (listener == null) {
            return;
        }
				listener.onProgress();
		}
}

/*
 * AsyncTask that runs one MultipartUploader upload in the background and hands the uploader's int
 * result to an UploadCallback on the UI thread. Progress goes straight from the uploader to the
 * given progress listener. The int outcome is carried from doInBackground to onPostExecute in a
 * field rather than as the task's Boolean result.
 */
package com.belrobex.dixim.android.nascontrol;

import android.os.AsyncTask;

import com.belrobex.dixim.android.nascontrol.util.MultipartUploader;

class UploadTask extends AsyncTask<Void, Void, Boolean> {
	private UploadCallback listener;
	private MultipartUploader.ProgressListener progressListener;
	private String host;
	private String localPath;
	private String remotePath;
	private int port;
	private int result = 0;

	public UploadTask(String host, String localPath, String remotePath, int port,
			UploadCallback listener, MultipartUploader.ProgressListener progressListener) {
		super();
		this.host = host;
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.port = port;
		this.listener = listener;
		this.progressListener = progressListener;

		log("UploadTask", "UploadTask url=" + host + " path=" + localPath);
	}

	static private void log(String method, String message) {
	}

	@Override
	protected Boolean doInBackground(Void... argument) {
		log("UploadTask", "doInBackground");

		MultipartUploader uploader = new MultipartUploader();
		// Runs off the UI thread; AsyncTask makes this write visible to onPostExecute, which reads
		// the field on the main thread.
		result = uploader.upload(host, localPath, remotePath, port, progressListener);

		return null;
	}

	/**
	 * A cancelled task gets onCancelled instead of onPostExecute, so the callback is never told
	 * about it.
	 */
	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);
		log("UploadTask", "onCancelled");
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		log("UploadTask", "onPostExecute");

		if (listener != null) {
			listener.onUploadResult(this.result);
		}
	}

	public interface UploadCallback {
		void onUploadResult(int result);
	}
}

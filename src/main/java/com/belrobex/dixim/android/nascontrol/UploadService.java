/*
 * Background service that runs queued uploads one at a time and reports progress and results
 * through notifications and toasts. Clients bind and call IUploadServiceImpl to add files, cancel,
 * clear, or read the list. Adding a file starts an UploadTask only when no entry is RUNNING. Each
 * task reports back to onProgress and onUploadResult, and onUploadResult starts the next WAITING
 * entry or finishes the run. The uploads list is the shared state, and its monitor guards it
 * across binder calls and task callbacks.
 */
package com.belrobex.dixim.android.nascontrol;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import com.belrobex.dixim.android.nascontrol.util.MultipartUploader;
import com.belrobex.dixim.android.util.DeviceLockManager;

public class UploadService extends Service implements UploadTask.UploadCallback, MultipartUploader.ProgressListener {

	public final static int NOTIFICATION_ID_PROGRESS = 1000;
	/**
	 * Works out to 2000, keeping the error notification apart from the progress one.
	 */
	public final static int NOTIFICATION_ID_ERROR = NOTIFICATION_ID_PROGRESS * 2;

	private final static String SERVICE_TAG = "NasUploadService";
	/**
	 * onProgress refreshes the notification at most once per this interval.
	 */
	private final static long PROGRESS_INTERVAL_MS = 5000;

	private long lastUpdateTime = 0;
	/**
	 * Added to the progress notification id when cancelling; reset to 0 afterwards.
	 */
	private int notificationOffset = 0;
	private int currentIndex = 0;
	private List<TransferInfo> uploads = new ArrayList<TransferInfo>();
	private UploadTask uploadTask = null;

	protected DeviceLockManager progressNotifier = null;


	private void cancelProgressNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(getProgressNotificationId() + notificationOffset);
		notificationOffset = 0;
	}

	/**
	 * Callers hold the uploads lock, and the re-entry here is allowed because Java monitors are
	 * reentrant. The service passes itself as both result callback and progress listener, so the
	 * finished task re-enters onUploadResult.
	 */
	private void startUpload(int index) {
		// Resetting the clock here means the first refresh comes only after five seconds of the
		// new upload.
		lastUpdateTime = System.currentTimeMillis();

		synchronized (uploads) {
			currentIndex = index;
			final TransferInfo child = uploads.get(currentIndex);
			child.setStatus(TransferInfo.TaskStatus.RUNNING);
			final String id = child.getTaskId();
			final String path = child.getRemotePath();
			final String filePath = child.getLocalPath();
			final int disposition = child.getMode();
			uploadTask = new UploadTask(id, path, filePath, disposition, this, this);
			uploadTask.execute();
		}
	}

	@Override
	public void onProgress(long progress, long max) {
		TransferInfo ci;

		synchronized (uploads) {
			// clear() may empty the list while a task still reports, so an out-of-range index is
			// ignored.
			if (uploads.size() <= currentIndex) {
				return;
			}
			ci = uploads.get(currentIndex);
		}

		long now = System.currentTimeMillis();
		// Example: callbacks at 3 s and 6 s after start trigger a refresh only at 6 s, which then
		// resets the clock.
		if (now - lastUpdateTime > PROGRESS_INTERVAL_MS) {
			lastUpdateTime = now;
			refreshNotification();
		}

		ci.setBytesDone(progress);
		ci.setTotalBytes(max);
	}

	@Override
	public void onUploadResult(int status) {
		synchronized (uploads) {
			// The list was cleared mid-upload, so the service just shuts down with no result
			// notice.
			if (uploads.size() == 0) {
				uploadTask = null;
				stopForeground(true);
				stopSelf();
				return;
			}
			// Status 0 counts as success; any other value marks the entry ERRORED and is kept as
			// its error code.
			uploads.get(currentIndex).setStatus(
					status == 0
					? TransferInfo.TaskStatus.SUCCEEDED
							: TransferInfo.TaskStatus.ERRORED);
			uploads.get(currentIndex).setErrorCode(status);
		}

		if (status != 0) {
			showErrorNotification();
		}

		int errorCount = 0;
		synchronized (uploads) {
			// Starting the first WAITING entry returns at once, so the summary and shutdown below
			// run only when nothing is left to start.
			for (int i = 0; i < uploads.size(); i++) {
				if (uploads.get(i).getStatus() == TransferInfo.TaskStatus.WAITING) {
					startUpload(i);
					return;
				}
			}

			uploadTask = null;

			for (int i = 0; i < uploads.size(); i++) {
				if (uploads.get(i).getStatus() == TransferInfo.TaskStatus.ERRORED) {
					errorCount++;
				}
			}

			if (errorCount == 0) {
				Toast.makeText(this, R.string.msg_upload_complete, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, getString(R.string.msg_transfer_complete, errorCount),
						Toast.LENGTH_LONG).show();
			}
		}

		stopForeground(true);
		stopSelf();
		// Uses the current offset, then resets it to 0 before the result notification is shown.
		cancelProgressNotification();
		showResultNotification(errorCount);
	}

	protected void showResultNotification(int errorCount) {
		StringBuffer msg = new StringBuffer(
				getResources().getString(R.string.msg_upload_complete));
		if (errorCount == 0) {
			NotificationHelper.showCompletedNotification(this,
					R.drawable.ic_notification,
					msg.toString(),
					getResources().getString(R.string.msg_upload_complete), progressNotifier);
		}
		else {
			NotificationHelper.showCompletedNotification(this,
					R.drawable.ic_notification,
					msg.toString(),
					getResources().getString(R.string.msg_transfer_complete, errorCount),
					progressNotifier);
		}
	}

	public void cancelErrorNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(getErrorNotificationId());
	}

	protected void showErrorNotification() {
		NotificationHelper.showProgressNotification(this, R.drawable.ic_error,
				getResources().getString(R.string.app_name),
				getResources().getString(R.string.msg_occurred_error));
	}

	public String getServiceName() {
		return getString(R.string.service_name_upload);
	}

	public int getErrorNotificationId() {
		return NOTIFICATION_ID_ERROR;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return new IUploadServiceImpl();
	}

	@Override
	public void onCreate() {
		progressNotifier = new DeviceLockManager(this, SERVICE_TAG);
		super.onCreate();
	}

	public int getProgressNotificationId() {
		return NOTIFICATION_ID_PROGRESS;
	}

	public int getNotificationOffset() {
		return notificationOffset;
	}

	protected Intent createServiceIntent() {
		Intent sintent = new Intent(IUploadService.class.getName()).setClass(this, UploadService.class);
		return sintent;
	}

	protected void refreshNotification() {
		progressNotifier.acquire();
	}

	public void setNotificationOffset(final int offset) {
		notificationOffset = offset;
	}

	protected void showStartNotice() {
		StringBuffer msg = new StringBuffer(
				getResources().getString(R.string.msg_start_upload));
		NotificationHelper.showForegroundNotification(this,
				R.drawable.ic_notification,
				msg.toString(),
				getResources().getString(R.string.msg_keep_notification_running), progressNotifier);
	}

	/**
	 * Binder entry points; they share the uploads list and its lock with the task callbacks.
	 */
	class IUploadServiceImpl extends IUploadService.Stub {

		@Override
		public void addUploadFile(String uploadUrl, String localFile, String taskId, int mode)
				throws RemoteException {
			TransferInfo newItem = new TransferInfo(uploadUrl, localFile, taskId, mode);

			synchronized (uploads) {
				uploads.add(newItem);

				// Returns early while another entry runs, so only one UploadTask runs at a time
				// and startService is skipped. Later entries are reached from onUploadResult.
				for (int i = 0; i < getUploadCount(); i++) {
					final TransferInfo child = getListItem(i);
					if (child.getStatus() == TransferInfo.TaskStatus.RUNNING) {
						return;
					}
				}

				// execute upload: nothing runs, so the new entry is the first waiting one
				startUpload(uploads.indexOf(newItem));
				showStartNotice();
			}
			startService(createServiceIntent());
		}

		@Override
		public void cancel() throws RemoteException {
			// Cancelling the task does not clear the list; waiting and running entries are marked
			// CANCELED with progress reset.
			if (uploadTask != null) {
				uploadTask.cancel(true);
			}
			uploadTask = null;

			synchronized (uploads) {
				for (int i = 0; i < uploads.size(); i++) {
					TransferInfo info = uploads.get(i);
					if (info.getStatus() == TransferInfo.TaskStatus.WAITING
							|| info.getStatus() == TransferInfo.TaskStatus.RUNNING) {
						info.setStatus(TransferInfo.TaskStatus.CANCELED);
						info.setBytesDone(0);
					}
				}
			}

			endNotification();
			progressNotifier.release();
			stopForeground(true);
		}

		@Override
		public void clear() throws RemoteException {
			synchronized (uploads) {
				// Resets the index so later onProgress and onUploadResult calls see an empty list
				// and exit early.
				currentIndex = 0;
				uploads.clear();
			}
		}

		@Override
		public void endErrorNotification() throws RemoteException {
			cancelErrorNotification();
		}

		@Override
		public void endNotification() throws RemoteException {
			cancelProgressNotification();
		}

		@Override
		public int getCurrent() throws RemoteException {
			return currentIndex;
		}

		@Override
		public TransferInfo getListItem(int index) throws RemoteException {
			synchronized (uploads) {
				// An index past the end yields null rather than an exception.
				if (uploads.size() > index) {
					return uploads.get(index);
				}
			}

			return null;
		}

		@Override
		public int getUploadCount() throws RemoteException {
			synchronized (uploads) {
				return uploads.size();
			}
		}

		@Override
		public boolean isRunning() throws RemoteException {
			return uploadTask != null;
		}
	}
}

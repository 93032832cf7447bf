/*
 * Turns the rows of a content-provider query over a CDS browse result into DIDL media items for
 * the browse listener. The constructor binds to the CDS browse service, which then acquires a
 * server monitor and a browse session. It also queues a task that waits for device info and then
 * opens the playlist cursor. onLoadItem parks an index until that cursor exists; loadItem then
 * polls the row until its DIDL text is present and posts the result to the main thread.
 */
package com.belrobex.dixim.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.belrobex.dixim.android.cdsbrowse.ICdsBrowseService;
import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.ErrorCode;
import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.dmp.IDmpService;
import com.belrobex.dixim.android.dmp.IDmpServiceListener;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CdsBrowsePlayList extends MediaPlayList {

	private final ScheduledExecutorService executor;
	private final CdsProviderContainer container;
	private final Handler handler;
	private DmpDevice deviceInfo;
	private Cursor cursor;
	/**
	 * Index asked for before the cursor opened, or -1; a later request overwrites an earlier one.
	 */
	private int pendingIndex;

	private int didlColumnIndex;
	private String didlColumn;

	private ICdsBrowseService cdsBrowseService;
	private long serverMonitorId;
	private long browseSessionId;

	public CdsBrowsePlayList(ContextWrapper context, Bundle extras, CdsProviderContainer container) {
		super(context, extras, container);

		this.executor = Executors.newSingleThreadScheduledExecutor();
		this.container = container;
		this.didlColumnIndex = -1;
		this.handler = new Handler(context.getMainLooper());
		this.cursor = null;
		this.pendingIndex = -1;

		// CdsBrowseServiceに接続する
		final Intent cdsIntent = new Intent().setClassName(
			DmpConstants.applicationPackage, "com.belrobex.dixim.android.dmp.CdsBrowseService");
		// The browse session is acquired only once this connection reports in. release() unbinds
		// the same cdsBrowseServiceConnection instance.
		context.bindService(cdsIntent, cdsBrowseServiceConnection, Context.BIND_AUTO_CREATE);

		// プレイリストカーソルをオープンする
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				if (CdsBrowsePlayList.this.executor.isShutdown()) {
					return;
				}

				// IDmpServiceからデバイス情報を取得する
				for (int i = 0; i < 20; i++) {
					// fetchDeviceInfo gives null while dmpService is unset or on a
					// RemoteException, so this tries up to 20 times 500 ms apart, about 10 s in
					// all; an interrupt from shutdownNow ends the wait early.
					CdsBrowsePlayList.this.deviceInfo = CdsBrowsePlayList.this.fetchDeviceInfo();
					if (CdsBrowsePlayList.this.deviceInfo != null) {
						break;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						break;
					}
				}
				// Without device info no cursor opens, so a parked index is never loaded.
				if (CdsBrowsePlayList.this.deviceInfo == null) {
					return;
				}
				CdsBrowsePlayList.this.openPlayListCursor();
			}
		});
	}

	private void loadItem(final int index, final int retries) {
		if (this.executor.isShutdown()) {
			return;
		}

		final String deviceUdn = this.container.getServerUdn();
		String resourceUrl = null;

		// release shuts the executor down before taking this lock to close the cursor, so a read
		// that passes the shutdown check inside the lock never touches a closed cursor.
		synchronized (this) {
			if (this.executor.isShutdown()) {
				return;
			}
			// An index past the end, or a null DIDL value in the row, leaves resourceUrl null and
			// leads to a retry.
			if (this.cursor.moveToPosition(index)) {
				resourceUrl  = this.cursor.getString(didlColumnIndex);
			}
		}

		if (resourceUrl == null) {
			// Polls every 500 ms; once retries passes 60, that is after 61 re-polls or about 30 s,
			// a TIMEOUT result is delivered instead.
			if (retries > 60) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						CdsBrowsePlayList.this.deliverIntent(new Intent(CdsBrowsePlayList.this.container.getUdn())
							.putExtra("resultCode", ErrorCode.TIMEOUT));
					}
				});
				return;
			}

			try {
				this.executor.schedule(new Runnable() {
					@Override
					public void run() {
						CdsBrowsePlayList.this.loadItem(index, retries+1);
					}
				}, 500, TimeUnit.MILLISECONDS);
			} catch (RejectedExecutionException e) {
				// Rejected once release has shut the executor down, and the retry chain simply
				// ends.
				;
			}
			return;
		}

		MediaItem info;
		try {
			// Copied to a local so the null check and the call use the same reference; with no
			// service, or on a RemoteException, this index gets no reply.
			IDmpService service = this.dmpService;
			if (service == null) {
				return;
			}
			info = service.createDidlObjectInfo(deviceUdn, resourceUrl, 0, index, this.continuous);
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}

		final Intent intent = new DidlObjectIntent(this.container.getUdn(), deviceUdn, info.getObjectId(), this.container.getTotal(), this.container.getTitle(), info);
		// requestedIndex and index both carry the asked-for position, and resultCode is -1 rather
		// than the TIMEOUT code of the retry path.
		intent.putExtra("resultCode", -1);
		intent.putExtra("requestedIndex", index);
		intent.putExtra("index", index);
		intent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", this.ratingOption);
		intent.putExtra("select_res_for_dmr", this.continuous);

		this.handler.post(new Runnable() {
			@Override
			public void run() {
				CdsBrowsePlayList.this.deliverIntent(intent);
			}
		});
	}

	private DmpDevice fetchDeviceInfo() {
		IDmpService service = this.dmpService;
		if (service == null) {
			return null;
		}
		try {
			return service.getUpnpDeviceInfo(this.container.getServerUdn());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A compatible device reads the remote_didl column and any other device the didl column; the
	 * URI, selection, arguments and sort order all come from the container.
	 */
	private void openPlayListCursor() {
		if (this.executor.isShutdown()) {
			return;
		}

		// ContentProviderからファイル情報を取得する
	   	if (this.deviceInfo.isCompatible()) {
	   		this.didlColumn = "remote_didl";
	   	} else {
	   		this.didlColumn = "didl";
	   	}
	   	String[] projection = new String[]{
			"_id",
			"browse_index",
			"container_update_id",
			"object_id",
			"title",
			"date",
			"upnp_class",
			this.didlColumn
		};
	   	Cursor c = this.context.getContentResolver().query(this.container.getUri(), projection, this.container.getSelection(), this.container.getSelectionArgs(), this.container.getSortOrder());
	   	if (c != null) {
	   		synchronized (this) {
	   			// Under the lock, either release later closes this cursor or, if it has already
	   			// run, this code closes it.
	   			if (this.executor.isShutdown()) {
	   				c.close();
	   				return;
	   			}
	   			this.cursor = c;
	   			this.didlColumnIndex = this.cursor.getColumnIndex(this.didlColumn);
	   			// Replays the index parked by onLoadItem; scheduleLoad only queues work, so it
	   			// does not wait on this lock.
	   			if (this.pendingIndex != -1) {
	   				scheduleLoad(this.pendingIndex);
	   				this.pendingIndex = -1;
	   			}
	   		}
   		}
	}

	private void deliverIntent(Intent intent) {
		try {
			if (!this.executor.isShutdown()) {
				IDmpServiceListener listener = this.browseListener;
				if (listener != null) {
					listener.onBrowseResponsePlayList(intent);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private final ServiceConnection cdsBrowseServiceConnection = new ServiceConnection() {
		// Runs when the bind completes; the monitor comes first because the session call needs its
		// id, and a RemoteException skips any assignment after it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CdsBrowsePlayList.this.cdsBrowseService = ICdsBrowseService.Stub.asInterface(service);
			try {
				CdsBrowsePlayList.this.serverMonitorId = CdsBrowsePlayList.this.cdsBrowseService.acquireServerMonitor(CdsBrowsePlayList.this.container.getServerUdn());
				CdsBrowsePlayList.this.browseSessionId = CdsBrowsePlayList.this.cdsBrowseService.acquireBrowseSession(CdsBrowsePlayList.this.serverMonitorId, CdsBrowsePlayList.this.container.getContainerId(), CdsBrowsePlayList.this.container.getChildIds());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			CdsBrowsePlayList.this.cdsBrowseService = null;
		}
	};

	/**
	 * Shutting the executor down before closing the cursor under the lock is the order the
	 * worker's locked checks rely on; the session goes back before the monitor, and unbinding
	 * happens only while the inherited serviceBound flag is set.
	 */
	@Override
	public void release() {
		this.executor.shutdownNow();
		synchronized (this) {
			if (this.cursor != null) {
				this.cursor.close();
			}
		}
		if (this.serviceBound) {
			try {
				ICdsBrowseService service = this.cdsBrowseService;
				if (service != null) {
					service.releaseBrowseSession(this.browseSessionId);
					this.cdsBrowseService.releaseServerMonitor(this.serverMonitorId);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			this.context.unbindService(this.cdsBrowseServiceConnection);
		}
		super.release();
	}

	/**
	 * Until the cursor exists, the index only goes to pendingIndex, replacing any earlier one, for
	 * openPlayListCursor to replay.
	 */
	@Override
	protected void onLoadItem(int index) {
		synchronized (this) {
			// プレイリストが読み込まれていないときは要求をあとに延期する
			if (this.cursor == null) {
				this.pendingIndex = index;
				return;
			}
		}
		scheduleLoad(index);
	}

	/**
	 * Starts a fresh loadItem chain at retry 0; once released, the rejected task is dropped.
	 */
	private void scheduleLoad(final int index) {
		try {
			this.executor.execute(new Runnable() {
				@Override
				public void run() {
					CdsBrowsePlayList.this.loadItem(index, 0);
				}
			});
		} catch (RejectedExecutionException e) {
			;
		}
	}
}

/*
 * Keeps an ordered list of progress items and runs their tasks one after another. addProgressItem
 * numbers each item, starts it through the handler when no item has status 2, and starts the
 * service. finishProgressItem and removeProgressItem then start the first item with status 0. With
 * nothing left to run, the service leaves the foreground or stops, and adds and finishes broadcast
 * an update. items exists only after onCreate, so any method that locks it needs the service
 * created first.
 */
package com.belrobex.dixim.android.util;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public abstract class ProgressListService extends Service {

	private volatile ArrayList<ProgressItem> items = null;
	private int notificationIdOffset = 0;
	/**
	 * Next id for addProgressItem, starting at 1; removeProgressItem finds items by this id, not
	 * by position.
	 */
	private int nextIndex = 1;
	private ProgressItemTask currentTask = null;
	private final Handler handler = new Handler();
	private volatile ProgressItem activeItem = null;
	/**
	 * Set when a running item is removed; decides whether an emptied list stops the service or
	 * only leaves the foreground.
	 */
	private boolean foreground = false;
	protected DeviceLockManager notificationHelper = null;
	private String channelId = null;

	protected abstract void onTaskStarted();

	protected abstract void onTaskCanceled();

	protected abstract void onTaskFailed();

	protected abstract void onTaskRemoved();

	protected abstract ProgressItemTask createTask(ProgressItem item);

	protected abstract Intent createStartIntent();

	protected abstract String getBroadcastAction();

	public abstract String getTaskKey();
	public abstract String getTag();
	public abstract int getBaseNotificationId();
	public abstract int getNotificationId();
	public abstract String getTaskName();

	public abstract class ProgressListBinder extends Binder {
		abstract public ProgressListService getService();
	}

	protected void onAllTasksFinished() {
	}

	private void startTask(ProgressItem item) {
		synchronized (activeItem) {
			item.setStatus(2);
			currentTask = createTask(item);
			currentTask.execute();
		}
	}

	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(getBaseNotificationId() + notificationIdOffset);
		notificationIdOffset = 0;
	}

	/**
	 * Finds the item by its id, cancels its task if it has status 2, and removes it. If it was
	 * running, the first waiting item is started. Returns false when no item has that id. Example:
	 * with item 1 running and item 2 waiting, removing 1 cancels its task and starts 2.
	 */
	public boolean removeProgressItem(ProgressItem item) {
		ProgressItemTask targetTask = currentTask;
		int index = -1;
		synchronized (items) {
			int i = 0;
			int count = items.size();
			while (i < count) {
				if (items.get(i).getProgress() == item.getProgress()) {
					index = i;
					break;
				}
				i++;
			}
		}
		if (index < 0) {
			Log.i("ProgressListService", "removeProgressItem not found index=" + item.getProgress());
			return false;
		}

		boolean wasRunning = false;
		if (item != null && item.getStatus() == 2 && targetTask != null) {
			targetTask.cancelTask();
			foreground = true;
			wasRunning = true;
		}

		boolean allFinished = false;
		synchronized (items) {
			items.remove(item);
			allFinished = (items.size() == 0);
			ProgressItem next = wasRunning ? firstWaitingItem() : null;
			if (next != null) {
				currentTask = null;
				foreground = false;
				startTask(next);
			}
		}
		if (!foreground && allFinished) {
			stopSelf();
		}
		if (foreground && allFinished) {
			notificationHelper.release();
			stopForeground(true);
		}
		return true;
	}

	protected void broadcastUpdate() {
		Intent intent = new Intent(getBroadcastAction());
		BroadcastUtils.sendPackageBroadcast(this, intent);
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setNotificationIdOffset(int offset) {
		notificationIdOffset = offset;
	}

	public int getNotificationIdOffset() {
		return notificationIdOffset;
	}

	public ProgressItem getProgressItem(int index) {
		synchronized (items) {
			if (index >= items.size()) {
				return null;
			}
			return items.get(index);
		}
	}

	public ProgressItem findProgressItem(String path) {
		if (path == null) {
			return null;
		}
		synchronized (items) {
			for (ProgressItem item : items) {
				if (path.equals(item.getSubtitle())) {
					return item;
				}
			}
		}
		return null;
	}

	public int getItemCount() {
		synchronized (items) {
			return items.size();
		}
	}

	protected void refreshNotification() {
		notificationHelper.acquire();
	}

	public void clearProgressItems() {
		synchronized (items) {
			// Walks backwards so each removal leaves the indices still to visit unchanged; the
			// nested locks are on the same list, and Java monitors are re-entrant.
			for (int i = items.size() - 1; i >= 0; i--) {
				ProgressItem item = getProgressItem(i);
				removeProgressItem(item);
			}
		}
	}

	/**
	 * Gives the item the next id and appends it, then starts the service with createStartIntent
	 * and broadcasts.
	 */
	protected void addProgressItem(final ProgressItem item) {
		synchronized (items) {
			item.setProgress(nextIndex);
			items.add(item);
			nextIndex++;
			boolean isRun = false;
			for (ProgressItem entry : items) {
				if (entry.getStatus() == 2) {
					isRun = true;
					break;
				}
			}
			if (!isRun) {
				// The item is marked with status 2 before the posted start runs on the handler's
				// thread, so a second add in between only queues its item.
				activeItem = item;
				activeItem.setStatus(2);
				handler.post(new Runnable() {
					@Override
					public void run() {
						startTask(activeItem);
						onTaskStarted();
					}
				});
			}
		}
		Intent intent = createStartIntent();
		startService(intent);
		broadcastUpdate();
		Thread.yield();
	}

	public void removeAllItems() {
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				removeProgressItem(items.get(i));
			}
		}
	}

	/**
	 * True for an item not at status 3 whose thumbnail URL equals the media item's resource URL; a
	 * null resource URL never matches.
	 */
	protected boolean containsItemFor(MediaItem mediaItem) {
		synchronized (items) {
			for (ProgressItem item : items) {
				if (mediaItem.getResourceUrl() == null
						|| !mediaItem.getResourceUrl().equals(item.getThumbnailUrl())) {
					continue;
				}
				if (item.getStatus() == 3) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	public void cancelForegroundNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(getNotificationId());
	}

	/**
	 * The first item in list order still waiting to run, or null. The caller must hold the items
	 * lock.
	 */
	private ProgressItem firstWaitingItem() {
		for (ProgressItem entry : items) {
			if (entry.getStatus() == 0) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * A removed item leaves the list. Otherwise it stays with status 3, and state 12 reports
	 * onTaskCanceled while any other state reports onTaskFailed. With no waiting item left,
	 * stopSelf runs only on an empty list, so items kept at status 3 keep the service alive.
	 */
	protected void finishProgressItem(ProgressItem item, boolean removed) {
		synchronized (items) {
			if (removed) {
				items.remove(item);
			} else {
				item.setStatus(3);
				if (item.getState() == 12) {
					onTaskCanceled();
				} else {
					onTaskFailed();
				}
			}
			ProgressItem next = firstWaitingItem();
			currentTask = null;
			if (next != null) {
				foreground = false;
				startTask(next);
			} else {
				stopForeground(true);
				cancelNotification();
				onAllTasksFinished();
				if (removed && !foreground) {
					onTaskRemoved();
				}
				if (items.size() == 0) {
					stopSelf();
				}
			}
		}
		broadcastUpdate();
	}

	@Override
	public void onCreate() {
		// The helper receives channelId as it is at this moment; later setChannelId calls do not
		// reach it.
		notificationHelper = new DeviceLockManager(this, channelId);
		super.onCreate();
		items = new ArrayList<>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Asks the system to restart a killed service and redeliver its last intent.
		return START_REDELIVER_INTENT;
	}
}

/*
 * Builds and posts the upload service's notifications, and tapping any of them opens
 * UploadingListActivity. showForegroundNotification puts the service in the foreground and
 * acquires the device lock. showCompletedNotification leaves the foreground, releases the lock and
 * posts a dismissible result. Both advance an offset kept on the service that cycles from 1 to 10,
 * post under the progress id plus that offset, and cancel the id used with the previous offset.
 * showProgressNotification instead reposts a non-clearable notification under the service's error
 * id.
 */
package com.belrobex.dixim.android.nascontrol;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.belrobex.dixim.android.util.DeviceLockManager;

public class NotificationHelper {
	/**
	 * @param context コンテキスト情報
	 * @param flag ２のべき乗の論理和 FLAG_UPDATE_CURRENT, FLAG_CANCEL_CURRENT, FLAG_NO_CREATE, FLAG_ONE_SHOT
	 */
	private static PendingIntent createPendingIntent(Context context, int requestCode, Intent notifIntent, int flag) {
		// CLEAR_TOP closes any activities above an existing UploadingListActivity in its task, so
		// that activity is brought back rather than another copy being stacked on top.
		notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_IMMUTABLE is always added because recent Android versions reject a PendingIntent
		// that declares neither mutable nor immutable; any flags the caller passes are kept
		// alongside it.
		PendingIntent intent = PendingIntent.getActivity(context, requestCode, notifIntent, flag | PendingIntent.FLAG_IMMUTABLE);
		return intent;
	}

	/**
	 * 完了を知らせる通知を表示する。
	 */
	@TargetApi(16)
	public static void showCompletedNotification(UploadService service, int iconId, String serviceName, String message, DeviceLockManager lockManager) {
		NotificationManager notifManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notifIntent = new Intent();
		notifIntent.setClass(service, UploadingListActivity.class);
		PendingIntent intent = NotificationHelper.createPendingIntent(service, 0, notifIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "general")
				.setSmallIcon(iconId)
				.setWhen(0)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.setContentIntent(intent)
				.setTicker(serviceName)
				.setContentTitle(service.getServiceName())
				.setContentText(message);
		
		// Offset example: 0 becomes 1 and nothing is cancelled; 3 becomes 4, which posts under
		// progress id + 4 and cancels progress id + 3; 10 becomes 11 and is reset to 1, so ids
		// stay within progress id + 1 to + 10.
		int offset = service.getNotificationOffset();
		service.setNotificationOffset(offset + 1);
		if (service.getNotificationOffset() > 10) {
			// 10を超えたら1に戻す
			service.setNotificationOffset(1);
		}
		
		// Passing true removes the notification that was given to startForeground, and only then
		// is the device lock released; showForegroundNotification is the method that acquires it.
		service.stopForeground(true);
		lockManager.release();
		
		notifManager.notify(service.getProgressNotificationId() + service.getNotificationOffset(), builder.build());
		// An offset of 0 means no earlier notification was posted through this counter, so there
		// is nothing to cancel.
		if (offset > 0) {
			notifManager.cancel(service.getProgressNotificationId() + offset);
		}
	}

	/**
	 * ユーザーが消去できない通知を表示する。
	 */
	@TargetApi(16)
	public static void showProgressNotification(UploadService service, int iconId, String serviceName, String message) {
		NotificationManager notifManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notifIntent = new Intent();
		notifIntent.setClassName(service.getPackageName(), UploadingListActivity.class.getName());
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = NotificationHelper.createPendingIntent(service, 0, notifIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "general")
				.setSmallIcon(iconId)
				.setWhen(0)
				.setContentIntent(intent)
				.setTicker(serviceName)
				.setContentTitle(service.getServiceName())
				.setContentText(message);
		Notification notification = builder.build();

		// FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all action.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		notifManager.cancel(service.getErrorNotificationId());
		notifManager.notify(service.getErrorNotificationId(), notification);
	}

	/**
	 * フォアグラウンドサービスの通知を表示する。
	 */
	@TargetApi(16)
	public static void showForegroundNotification(UploadService service, int iconId, String serviceName, String message, DeviceLockManager lockManager) {
		NotificationManager notifManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notifIntent = new Intent();
		notifIntent.setClassName(service.getPackageName(), UploadingListActivity.class.getName());
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = NotificationHelper.createPendingIntent(service, 0, notifIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "general")
				.setSmallIcon(iconId)
				.setWhen(0)
				.setOngoing(true)
				.setContentIntent(intent)
				.setTicker(serviceName)
				.setContentTitle(service.getServiceName())
				.setContentText(message);
		
		int offset = service.getNotificationOffset();
		service.setNotificationOffset(offset + 1);
		
		if (service.getNotificationOffset() > 10) {
			// 10を超えたら1に戻す
			service.setNotificationOffset(1);
		}
		
		service.startForeground(service.getProgressNotificationId() + service.getNotificationOffset(), builder.build());
		lockManager.acquire();
		if (offset > 0) {
			notifManager.cancel(service.getProgressNotificationId() + offset);
		}
	}
}

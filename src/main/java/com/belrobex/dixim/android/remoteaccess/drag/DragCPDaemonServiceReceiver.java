/*
 * Re-sends each received intent through LocalBroadcastManager after clearing its component, so
 * local receivers registered for the intent's action get it.
 */
package com.belrobex.dixim.android.remoteaccess.drag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Forwards the service's broadcasts to local receivers.
 */
public class DragCPDaemonServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, final Intent intent) {
		intent.setComponent(null);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}

/*
 * Turns the asynchronous allowed-devices request into a blocking Callable. call() issues the
 * request with its own listener stub and waits on a one-count latch that the stub releases when
 * the result Intent arrives. It returns that Intent, or null if nothing arrives within the wait.
 */
package com.belrobex.dixim.android.diragplus;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DiragPlusTask implements Callable<Intent> {
	IDiragPlusAllowedDevicesListener.Stub listener = new IDiragPlusAllowedDevicesListener.Stub() {
		@Override
		public void onGetAllowedDevices(Intent in) throws RemoteException {
			Log.i(DiragPlusTask.class.getSimpleName(), "!!! DiragPlusTask"
					+ "onGetAllowedDevices() !!!");
			// result is written before countDown, and the latch makes that write visible to the
			// thread returning from await.
			result = in;
			latch.countDown();
		}
	};
	private final String deviceFilter;
	private CountDownLatch latch;
	private Intent result;

	public DiragPlusTask(final Context context, final String deviceFilter) {
		this.deviceFilter = deviceFilter;
		latch = new CountDownLatch(1);
	}

	public static DiragPlusTask create(final Context context,
			final String deviceFilter) {
		return new DiragPlusTask(context, deviceFilter);
	}

	@Override
	public Intent call() throws InterruptedException {
		// The returned id is not checked; if the request is refused no listener is stored, so the
		// wait runs to the timeout.
		DragCPPlusHelper.getAllowedDevices(deviceFilter, listener);

		Log.i(DiragPlusTask.class.getSimpleName(),
				"!!! getAllowedDevices() wait....");

		// Waits 30001 ms. The latch is never reset, so a second call() on the same task returns
		// without waiting.
		final boolean notTimedOut = latch.await(1000 * 30 + 1,
				TimeUnit.MILLISECONDS);
		if (!notTimedOut) {
			Log.i(DiragPlusTask.class.getSimpleName(),
					"DragCPPlusHelper.getAllowedDevices()" + " failed.");
			return null;
		}

		Log.i(DiragPlusTask.class.getSimpleName(),
				"!!! getAllowedDevices() end:" + result.getExtras());
		return result;
	}
}

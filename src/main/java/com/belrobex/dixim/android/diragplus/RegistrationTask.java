/*
 * The factories choose which helper call performRequest makes. run() invokes it once and, on
 * failure, answers the listener with an Intent shaped like the native response, so the listener
 * sees one format either way.
 */
package com.belrobex.dixim.android.diragplus;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener;

/**
 * Sends one registration or unregistration request. A success is reported later by the native
 * response; an id of 0 or less, or a request that throws, is answered here.
 */
public abstract class RegistrationTask implements Runnable {
	protected abstract int performRequest(String device_udn, String device_os_name,
			                      int time_limit_min, IDiragPlusRegistrationListener listener)
			throws Exception;

	private static final String LOG_TAG = "b";

	/**
	 * Both factories fill device_os_name with their host_os_name argument and host_os_name with
	 * time_limit_min; run() passes them back in that order, so performRequest receives them under
	 * its own parameter names.
	 */
	private final String device_udn;
	private final String device_os_name;
	private final int host_os_name;
	IDiragPlusRegistrationListener listener;

	public RegistrationTask(final String device_udn,
			                final String device_os_name, 
			                final int host_os_name,
			                IDiragPlusRegistrationListener listener) {
		this.device_udn = device_udn;
		this.device_os_name = device_os_name;
		this.host_os_name = host_os_name;
		this.listener = listener;
	}


	public static RegistrationTask createRegistration(final String device_os_name,
			                                          final String device_udn,
			                                          final String host_os_name,
			                                          final int time_limit_min, 
			                                          final IDiragPlusRegistrationListener l) {
		// device_os_name is not stored in the task; the anonymous subclass captures it from this
		// factory's parameters, while performRequest's own parameters shadow the factory's of the
		// same names.
		return new RegistrationTask(device_udn, host_os_name, time_limit_min, l) {
			@Override
			protected int performRequest(final String device_udn, final String host_os_name,
					                     final int time_limit_min, 
					                     final IDiragPlusRegistrationListener l) 
					                     throws Exception {
				return DragCPPlusHelper.registerDevice(device_udn, device_os_name, host_os_name, time_limit_min, l);
			}
		};
	}
	
	public static RegistrationTask createUnregistration(
			final String device_udn, 
			final String host_os_name, 
			final int time_limit_min, 
			final IDiragPlusRegistrationListener l) {
		return new RegistrationTask(device_udn, host_os_name, time_limit_min,
				l) {
			@Override
			protected int performRequest(final String device_udn, final String host_os_name,
					                     final int time_limit_min,
					                     final IDiragPlusRegistrationListener l) 
					                     throws Exception {
				// Unregistration sends no device OS name.
				return DragCPPlusHelper.unregisterDevice(device_udn, host_os_name, time_limit_min, l);
			}

		};
	}

	@Override
	public void run() {
		try {
			Log.i(LOG_TAG, "!!! callProcess() start");
			final IDiragPlusRegistrationListener l = this.listener;
			// A positive id means the request was accepted and the answer will come later through
			// the helper's callback; nothing more happens here.
			final int id = performRequest(device_udn, device_os_name, host_os_name, l);

			// Ids of 0 or below go into the failure Intent as they are, so the listener sees the
			// returned id.
			if (id<=0) {
				Log.i(LOG_TAG, "!!! callProcess() failed.");
				notifyFailure(id);
			}
		} catch (final RemoteException e) {
			e.printStackTrace();
			notifyFailure(0);
		} catch (final InterruptedException e) {
			e.printStackTrace();
			notifyFailure(0);
		} catch (final Exception e) {
			e.printStackTrace();
			notifyFailure(0);
		}
	}

	/**
	 * Builds an Intent with the same keys as the helper's onResponseRegistration, with type 0 and
	 * empty strings, and calls the listener directly on the current thread; a RemoteException from
	 * the listener is printed and dropped.
	 */
	private void notifyFailure(final int id) {
		final Intent result = new Intent();
		result.putExtra("requesetedId", id);
		result.putExtra("type", 0);
		result.putExtra("status", "");
		result.putExtra("code", "");
		result.putExtra("description", "");
		try {
			this.listener.onResponseRegistration(result);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Callback that reports progress as two longs, done and size; it does not extend EventListener.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

public interface ProgressListener {
	public void onProgress(long done, long size);
}

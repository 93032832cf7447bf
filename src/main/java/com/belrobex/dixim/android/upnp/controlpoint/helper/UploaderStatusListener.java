package com.belrobex.dixim.android.upnp.controlpoint.helper;

/**
 * Receives the uploader's status changes.
 */
public interface UploaderStatusListener {
	/**
	 * Declared in the native status order: UNKNOWN is 0 through ERRORED, 4.
	 */
	public enum UploaderStatus {
		UNKNOWN,
		UPLOADING,
		COMPLETED,
		CANCELED,
		ERRORED
	}

	public void onStatusChanged(UploaderStatus status);
}

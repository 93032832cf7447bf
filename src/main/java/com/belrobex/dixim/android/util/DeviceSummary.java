/*
 * Read-only view of a device's ids, names and online state.
 */
package com.belrobex.dixim.android.util;

public interface DeviceSummary {
	String getUdn();
	boolean isOnline();
	String getFriendlyName();
	String getDisplayName();
	String getNasSettingUdn();
}

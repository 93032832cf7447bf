/*
 * Supplies a display string for a key; PermissionHelper treats a null result as a missing message.
 */
package com.belrobex.dixim.android.nascontrol;

public interface MessageProvider {
	public String getMessage(String key);
}

/*
 * Looks up rows of the remote device table through a ContentResolver, matching a given id against
 * the udn, vms_udn or nas_setting_udn column. findUdn and isConnected try those columns in the
 * order vms_udn, udn, nas_setting_udn and stop at the first hit, so one id resolves whichever role
 * it plays. Cursors the helpers open themselves are closed before they return. Cursors returned by
 * the public query methods belong to the caller, who must close them.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.database.Cursor;

import com.belrobex.dixim.android.definitions.RemoteAccessContract;

public class DeviceProviderQueries {
	/**
	 * Reads the cursor's current row, so the caller must already have moved it onto a row;
	 * queryDeviceDetails fetches every column needed here.
	 */
	public static DeviceLookup.ServerDeviceInfo readDeviceInfo(Cursor cur) {
		int udnColumn = cur.getColumnIndex("udn");
		int friendlyNameColumn = cur.getColumnIndex("friendly_name");
		int nasSettingUdnColumn = cur.getColumnIndex("nas_setting_udn");
		int displayNameColumn = cur.getColumnIndex("display_name");
		return new DeviceLookup.ServerDeviceInfo(cur.getString(udnColumn), cur.getString(friendlyNameColumn),
				cur.getString(nasSettingUdnColumn), cur.getString(displayNameColumn));
	}

	/**
	 * Same as readDeviceInfo but takes vms_udn as the third value, a column queryDeviceDetails
	 * also fetches.
	 */
	public static DeviceLookup.DmsDeviceInfo readVmsDeviceInfo(Cursor cur) {
		int udnColumn = cur.getColumnIndex("udn");
		int friendlyNameColumn = cur.getColumnIndex("friendly_name");
		int  vmsUdnColumn = cur.getColumnIndex("vms_udn");
		int displayNameColumn = cur.getColumnIndex("display_name");
		return new DeviceLookup.DmsDeviceInfo(cur.getString(udnColumn), cur.getString(friendlyNameColumn),
				cur.getString(vmsUdnColumn), cur.getString(displayNameColumn));
	}

	public static String findUdn(ContentResolver cr, String connectedDeviceUdn) {
		String[] columns = new String[] {
			"udn",
			"vms_udn",
			"nas_setting_udn"
		};
		// A step counts as a hit only with a non-empty udn; otherwise the next column is tried.
		Cursor cur = queryVmsUdn(cr, connectedDeviceUdn, columns);
		if (cur != null) {
			try {
				String udn = readUdn(cur);
				if (udn != null && !udn.isEmpty())
					return udn;
			} finally {
				cur.close();
			}
		}
		cur = queryUdn(cr, connectedDeviceUdn, columns);
		if (cur != null) {
			try {
				String udn = readUdn(cur);
				if (udn != null && !udn.isEmpty())
					return udn;
			} finally {
				cur.close();
			}
		}

		// The last step returns its result as is, which can be null or empty.
		cur = queryNasSettingUdn(cr, connectedDeviceUdn, columns);
		if (cur != null) {
			try {
				return readUdn(cur);
			} finally {
				cur.close();
			}
		}
		return null;
	}

	/**
	 * Returns the udn of the first row, or null when the cursor has no rows.
	 */
	private static String readUdn(Cursor cursor) {
		if (cursor.getCount() <= 0)
			return null;
		if (!cursor.moveToFirst())
			return null;
		return cursor.getString(cursor.getColumnIndex("udn"));
	}

	public static String findNasUdn(ContentResolver cr, String serverUdn) {
		String[] columns = new String[] {
				"udn",
				"nas_setting_udn"
		};
		Cursor cur = queryUdn(cr, serverUdn, columns);
		if (cur == null)
			return null;
		try {
			if (cur.getCount() <= 0)
				return null;
			if (!cur.moveToFirst())
				return null;
			return cur.getString(cur.getColumnIndex("nas_setting_udn"));
		} finally {
			cur.close();
		}
	}

	/**
	 * Uses the same column order as findUdn and returns true as soon as any step finds an active
	 * row.
	 */
	public static boolean isConnected(ContentResolver cr, String dmsUdn) {
		String[] columns = new String[] {
			"connection_status"
		};
		Cursor cursor = queryVmsUdn(cr, dmsUdn, columns);
		if (cursor != null) {
			boolean connected;
			try {
				connected = isConnectionActive(cursor);
			} finally {
				cursor.close();
			}
			if (connected)
				return true;
		}
		cursor = queryUdn(cr, dmsUdn, columns);
		if (cursor != null) {
			boolean connected;
			try {
				connected = isConnectionActive(cursor);
			} finally {
				cursor.close();
			}
			if (connected)
				return true;
		}
		cursor = queryNasSettingUdn(cr, dmsUdn, columns);
		if (cursor != null) {
			try {
				return isConnectionActive(cursor);
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Only the first row is checked; a missing connection_status column or any status other than 2
	 * counts as inactive.
	 */
	private static boolean isConnectionActive(Cursor cur) {
		if (!cur.moveToFirst())
			return false;
		int columnIndex = cur.getColumnIndex("connection_status");
		if (columnIndex < 0)
			return false;
		int status = cur.getInt(columnIndex);
		if (status == 2)
			return true;
		return false;
	}

	public static boolean hasUdn(ContentResolver cr, String serverUdn) {
		String[] columns = new String[] {
				"udn"
		};
		Cursor cur = queryUdn(cr, serverUdn, columns);
		if (cur == null)
			return false;
		try {
			// Any number of matching rows above zero counts as present.
			return (cur.getCount() != 0);
		} finally {
			cur.close();
		}
	}

	public static boolean hasVmsUdn(ContentResolver cr, String dmsUdn) {
		String[] columns = new String[] {
				"udn"
		};
		Cursor cur = queryVmsUdn(cr, dmsUdn, columns);
		if (cur == null)
			return false;
		try {
			return (cur.getCount() != 0);
		} finally {
			cur.close();
		}
	}

	public static Cursor queryNasSettingUdn(ContentResolver cr, String nasSettingUdn, String[] columns) {
		return queryByColumn(cr, "nas_setting_udn", nasSettingUdn, columns);
	}

	/**
	 * A null id returns null without querying, so callers must handle a null cursor. The id is
	 * bound as a selection argument rather than joined into the selection text.
	 */
	private static Cursor queryByColumn(ContentResolver cr, String column, String udn, String[] columns) {
		if (udn == null)
			return null;
		String selection = column + " = ?";
		String[] selectionArgs = { udn };
		return cr.query(RemoteAccessContract.RemoteDevicePlusTable.CONTENT_URI, columns, selection, selectionArgs, null);
	}

	public static Cursor queryUdn(ContentResolver cr, String udn, String[] columns) {
		return queryByColumn(cr, "udn", udn, columns);
	}

	public static Cursor queryVmsUdn(ContentResolver cr, String vmsUdn, String[] columns) {
		return queryByColumn(cr, "vms_udn", vmsUdn, columns);
	}

	/**
	 * Fetches every column that readDeviceInfo and readVmsDeviceInfo read, for rows whose udn
	 * matches.
	 */
	public static Cursor queryDeviceDetails(ContentResolver cr, String serverUdn) {
		String[] columns = new String[] {
			"udn",
			"friendly_name",
			"vms_udn",
			"nas_setting_udn",
			"display_name"
		};
		return queryUdn(cr, serverUdn, columns);
	}
}

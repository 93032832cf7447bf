package com.belrobex.dixim.android.util;

import android.util.Log;

public class ErrorCodes2 {
	public static final int RESULT_OK = 0;

	public static final int ERROR_402 = 402;
	public static final int ERROR_501 = 501;
	public static final int ERROR_801 = 801;

	public static final int ERROR_UNKNOWN = -1;
	
	public static final int ERROR_CANCELED_IO = -100;
	public static final int ERROR_NOT_FOUND = -101;
	
	public static final int ERROR_EMPTY = -102;
	public static final int ERROR_TIMEOUT = -103;
	
	/**
	 * Null or non-numeric input is logged and mapped to ERROR_UNKNOWN (-1), which looks the same
	 * as a parsed "-1".
	 */
	public static int parseIntOrDefault(String errorCode) {
		try {
			return Integer.parseInt(errorCode);
		} catch (NumberFormatException e) {
			Log.e(ErrorCodes2.class.getSimpleName(), "parseInt err:" + errorCode);
			return ERROR_UNKNOWN;
		}
	}
}

/*
 * Integer error codes kept as constants, with no behaviour of their own. The values from 403 to
 * 606 match the standard SIP response status codes that their names describe, such as 486 for busy
 * here. The ERROR_CODE_ constants from 1200 to 2026 are named only by their numbers, and nothing
 * in this class gives them any further meaning.
 */
package com.belrobex.dixim.android.remoteaccess;

public class SipErrorCodes {

	public static final int ERROR_FORBIDDEN = 403;

	public static final int ERROR_NOT_FOUND = 404;

	public static final int ERROR_TIMEOUT = 408;

	public static final int ERROR_TEMPORARILY_UNAVAILABLE = 480;

	public static final int ERROR_BUSY_HERE = 486;

	public static final int ERROR_NOT_ACCEPTABLE_HERE = 488;
	
	public static final int ERROR_SERVICE_UNAVAILABLE = 503;

	public static final int ERROR_DOES_NOT_EXIST_ANYWHERE = 604;

	public static final int ERROR_NOT_ACCEPTABLE = 606;

	public static final int ERROR_CODE_1200 = 1200;

	public static final int ERROR_CODE_1201 = 1201;

	public static final int ERROR_CODE_1501 = 1501;

	public static final int ERROR_CODE_1502 = 1502;

	public static final int ERROR_CODE_1503 = 1503;

	public static final int ERROR_CODE_2019 = 2019;

	public static final int ERROR_CODE_2020 = 2020;

	public static final int ERROR_CODE_2021 = 2021;

	public static final int ERROR_CODE_2022 = 2022;

	public static final int ERROR_CODE_2024 = 2024;

	public static final int ERROR_CODE_2025 = 2025;

	public static final int ERROR_CODE_2026 = 2026;
}

/*
 * Holds one public constant, code, with the value 801.
 */
package com.belrobex.dixim.android.remoteaccess;

public class StatusCodes {

	public static final int code = 801;
}

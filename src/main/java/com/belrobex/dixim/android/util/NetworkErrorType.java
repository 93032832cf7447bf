/*
 * Plain enum of seven categories, from NONE through OTHER, with no behavior.
 */
package com.belrobex.dixim.android.util;

public enum NetworkErrorType {

	NONE,
	SOCKET,
	SOAP,
	HTTP,
	CANCELED,
	INVALID_ACTION,
	OTHER
}

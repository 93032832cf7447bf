/*
 * DtcpPlusException carrying an integer error code fixed at construction and read by getCode.
 */
package com.belrobex.dixim.android.dtcpplus;

class ErrorCodeException extends DtcpPlusException {

	private static final long serialVersionUID2 = 1323999804566521792L;

	private final int code;

	public ErrorCodeException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}

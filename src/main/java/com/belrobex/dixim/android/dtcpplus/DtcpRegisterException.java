/*
 * Carries the failing status code from RegisterDeviceCall; ExceptionResultMapper turns it into a
 * busy status.
 */
package com.belrobex.dixim.android.dtcpplus;

class DtcpRegisterException extends ErrorCodeException {
	private static final long serialVersionUID = -4460053158014719656L;

	public DtcpRegisterException(int code) {
		super(code);
	}
}

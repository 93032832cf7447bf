/*
 * ErrorCodeException subtype carrying a numeric code reported as a device error.
 */
package com.belrobex.dixim.android.dtcpplus;

class DeviceErrorException extends ErrorCodeException {

	private static final long serialVersionUID3 = 7802281027730540294L;

	public DeviceErrorException(int code) {
		super(code);
	}

}

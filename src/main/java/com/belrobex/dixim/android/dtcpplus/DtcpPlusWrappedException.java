/*
 * A DtcpPlusException subtype that only carries an optional cause, so wrapped failures can be told
 * apart by their type.
 */
package com.belrobex.dixim.android.dtcpplus;

class DtcpPlusWrappedException extends DtcpPlusException {
	private static final long serialVersionUID = -1513902247472222336L;

	public DtcpPlusWrappedException() {
		super();
	}

	public DtcpPlusWrappedException(Throwable cause) {
		super(cause);
	}
}

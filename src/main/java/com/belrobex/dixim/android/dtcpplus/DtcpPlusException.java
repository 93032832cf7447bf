/*
 * Checked base exception for this package's failures. HttpStatusException and
 * DtcpPlusWrappedException extend it, so catching it covers them; other exceptions are wrapped as
 * its cause.
 */
package com.belrobex.dixim.android.dtcpplus;

public class DtcpPlusException extends Exception {
	private static final long serialVersionUID = -1691739071625585772L;

	public DtcpPlusException() {
        super();
    }

    public DtcpPlusException(Throwable cause) {
        super(cause);
    }

    public DtcpPlusException(String message) {
        super(message);
    }

    public DtcpPlusException(String message, Throwable cause) {
        super(message, cause);
    }
}

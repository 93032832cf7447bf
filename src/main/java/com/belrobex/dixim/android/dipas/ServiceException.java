/*
 * Checked exception that carries an int error code alongside its message. The one-argument
 * constructor leaves the message null, and getErrorCode returns the code unchanged.
 */
package com.belrobex.dixim.android.dipas;

public class ServiceException extends Exception {
	private static final long serialVersionUID = -510678634083964905L;

	private int errorCode;

	public ServiceException(final int errorCode, final String detailMessage) {
		super(detailMessage);

		this.errorCode = errorCode;
	}

	public ServiceException(final int errorCode) {
		this(errorCode, null);
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}

/*
 * A DtcpPlusException that keeps the HTTP status of a failed reply, for example 404 from
 * DocumentFetcher. ExceptionResultMapper reports it as an error with that code.
 */
package com.belrobex.dixim.android.dtcpplus;

class HttpStatusException extends DtcpPlusException {
	private static final long serialVersionUID = 4731351770115298915L;
	private final int errorCode;
		
	public HttpStatusException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public HttpStatusException(Throwable cause, int errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

}

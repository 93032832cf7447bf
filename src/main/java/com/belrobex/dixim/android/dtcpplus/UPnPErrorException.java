/*
 * Fault exception that also carries the UPnP error code and description read from a SOAP fault's
 * detail; UPnPErrors.parseFault builds it, leaving the code at 0 or the description null when
 * those elements are absent.
 */
package com.belrobex.dixim.android.dtcpplus;

import org.ksoap2.SoapFault;

class UPnPErrorException extends UPnPFaultException {
	private static final long serialVersionUID = -7687465225781150870L;
	private final int errorCode;
	private final String errorDescription;

	public UPnPErrorException(SoapFault soapFault, int errorCode, String errorDescription) {
		super(soapFault);
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}

/*
 * Base exception for a SOAP fault from a UPnP action; it wraps the SoapFault and hands it to
 * DtcpPlusException.
 */
package com.belrobex.dixim.android.dtcpplus;

import org.ksoap2.SoapFault;

class UPnPFaultException extends DtcpPlusException {
	private static final long serialVersionUID = 7944179398570830934L;

	public UPnPFaultException(SoapFault soapFault) {
		super(soapFault);
	}
}

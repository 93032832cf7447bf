/*
 * Stand-in for the ksoap2 library's org.ksoap2.SoapFault, written for this project's callers
 * (dtcpplus.UPnPErrors, DtcpPlusServiceAction). The library is not in the registry.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Node;

/**
 * A SOAP fault read from a response body. faultstring is the text of the faultstring element, and
 * detail holds the detail element as a kdom tree (null when the fault has none).
 */
public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	public String faultstring;
	public Node detail;

	public SoapFault(String faultstring, Node detail) {
		super(faultstring);
		this.faultstring = faultstring;
		this.detail = detail;
	}
}

/*
 * Turns a ksoap2 SoapFault into an exception. When the fault string is exactly "UPnPError" and a
 * detail exists, it searches the detail depth-first for a UPnPError element in the UPnP control
 * namespace and reads that element's errorCode and errorDescription children into a
 * UPnPErrorException. Any other fault becomes a plain UPnPFaultException.
 */
package com.belrobex.dixim.android.dtcpplus;

import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class UPnPErrors {
	private static final String UPNP_CONTROL_NS = "urn:schemas-upnp-org:control-1-0";

	public static UPnPFaultException parseFault(SoapFault sopf) {
		String faultstring = sopf.faultstring;

		if ("UPnPError".equals(faultstring)) {
			Node detail = sopf.detail;

			if (detail != null) {
				Node errorElement = findUPnPErrorElement(detail);
				Element element;
				int errorCode = 0;
				String errorDescription = null;

				// A detail without a UPnPError element still yields a UPnPErrorException with code
				// 0 and a null description; only direct children are read, and a repeated child
				// overwrites the earlier value.
				for (int idx = 0; errorElement != null && idx < errorElement.getChildCount(); idx++) {
					if (errorElement.getType(idx) == Node.ELEMENT) {
						element = errorElement.getElement(idx);
						if (isElement(element, UPNP_CONTROL_NS, "errorCode")) {
							String errorCodeString = getElementText(element);
							errorCode = parseIntOrDefault(errorCodeString, 0);
						} else if (isElement(element, UPNP_CONTROL_NS, "errorDescription")) {
							errorDescription = getElementText(element);
						}
					}
				}

				return new UPnPErrorException(sopf, errorCode, errorDescription);
			}
		}

		return new UPnPFaultException(sopf);
	}

	private static boolean isElement(Element element, String ns, String name) {
		return ns.equals(element.getNamespace()) && name.equals(element.getName());
	}

	/**
	 * Depth-first, pre-order search that checks the element itself before its children and returns
	 * the first match.
	 */
	private static Element findElement(Element element, String ns, String name) {
		if (isElement(element, ns, name))
			return element;

		for (int idx=0; idx<element.getChildCount(); idx++) {
			if (element.getType(idx) == Node.ELEMENT) {
				Element res = findElement(element.getElement(idx), ns, name);

				if (res != null)
					return res;
			}
		}

		return null;
	}

	private static Element findUPnPErrorElement(Node detail) {	
		for (int idx=0; idx<detail.getChildCount(); idx++) {
			if (detail.getType(idx) == Node.ELEMENT) {
				Element res = findElement(detail.getElement(idx), UPNP_CONTROL_NS, "UPnPError");

				if (res != null)
					return res;
			}
		}

		return null;
	}

	/**
	 * Returns the first text child only, or null when there is none; any later text nodes are
	 * ignored.
	 */
	private static String getElementText(Node element) {
		for (int idx=0; idx<element.getChildCount(); idx++) {
			if (element.getType(idx) == Node.TEXT) {
				return element.getText(idx);
			}
		}

		return null;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on null as well as on non-numeric text, so a
	 * missing errorCode also yields the default: "401" gives 401, while "abc" or null gives 0.
	 */
	private static int parseIntOrDefault(String text, int defaultValue) {
		int res = defaultValue;

		try {
			res = Integer.parseInt(text);
		}
		catch (NumberFormatException ex) {
			ex.printStackTrace();
		}

		return res;
	}

}

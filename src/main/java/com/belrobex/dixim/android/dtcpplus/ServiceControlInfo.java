/*
 * Pairs the DTCP+ service type that a server offers with its absolute control URL, both read from
 * the server's device description.
 */
package com.belrobex.dixim.android.dtcpplus;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

class ServiceControlInfo {
	private final String serviceType;
	private final URL controlUrl;
	
	public ServiceControlInfo(String serviceType, URL controlUrl) {
		this.serviceType = serviceType;
		this.controlUrl = controlUrl;
	}

	/**
	 * Tries the DLPA service type first and falls back to the belrobex type, so a server that
	 * lists both is treated as DLPA. If neither is found it throws DtcpPlusException.
	 */
	public static ServiceControlInfo fromDocument(URL baseUrl, String mediaServerType, Document document)
			throws XPathExpressionException, DtcpPlusException, MalformedURLException {
		UpnpDeviceParser parser = new UpnpDeviceParser();
		String dtcpServiceType = "urn:schemas-dlpa-jp:service:X_DtcpPlus:";
		String controlUrl = parser.getServiceControlUrl(mediaServerType, document, dtcpServiceType);
		if (controlUrl == null) {
			dtcpServiceType = "urn:schemas-belrobex-com:service:X_DtcpPlus:";
			controlUrl = parser.getServiceControlUrl(mediaServerType, document, dtcpServiceType);
			if (controlUrl == null) {
				throw new DtcpPlusException("X_DtcpPlus controlUrl not found.");
			}
		}
		// The control URL is resolved against the description URL, so a relative path such as ctl
		// lands beside the description file.
		return new ServiceControlInfo(dtcpServiceType, new URL(baseUrl, controlUrl));
	}
	
	public URL getControlUrl() {
		return controlUrl;
	}
	
	public String getServiceType() {
		return serviceType;
	}
}

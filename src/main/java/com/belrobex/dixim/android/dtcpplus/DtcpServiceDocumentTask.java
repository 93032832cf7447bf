/*
 * Asks a media server for its list of registered devices. It downloads the device description,
 * finds the X_DtcpPlus control URL and calls getRegisteredDevices with the version 1 service type.
 * The returned string is encoded as UTF-8 and parsed into a Document.
 */
package com.belrobex.dixim.android.dtcpplus;

import com.belrobex.dixim.android.util.DocumentBuilders;

import java.io.ByteArrayInputStream;
import java.net.URL;

import org.w3c.dom.Document;

public class DtcpServiceDocumentTask extends CancellableTask<Document> {
	private final URL url;
	private final String serviceType;
	
	public DtcpServiceDocumentTask(URL url, String serviceType) {
		this.url = url;
		this.serviceType = serviceType;
	}
	
	@Override
	protected Document compute()
			throws Exception {
		Document controlDoc = callCancellable(new ControlDocumentCall(url));
		ServiceControlInfo controlInfo =
				ServiceControlInfo.fromDocument(url, this.serviceType, controlDoc);
		// The action's result is turned into the devices XML text through toString.
		String devicesXml = callCancellable(new ServiceActionCall(
				DtcpPlusServiceAction.getRegisteredDevices(
						controlInfo.getServiceType() + "1"), controlInfo.getControlUrl())).toString();
		return DocumentBuilders.newDocumentBuilder(true).parse(
				new ByteArrayInputStream(devicesXml.getBytes("UTF-8")));
	}
}

/*
 * Reads a UPnP device description DOM with XPath, using prefixes the constructor maps to the UPnP,
 * DLNA and two vendor namespaces. Both public methods first find the device whose UDN matches,
 * searching depth-first from the root device through nested device lists. getServiceControlUrl
 * then returns the controlURL of the first service whose type starts with the given prefix.
 * getRegiSocket returns the RSRegiSocket text in the vendor namespace picked by the exact service
 * type. Each returns null when the device, service or type is not found.
 */
package com.belrobex.dixim.android.dtcpplus;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpnpDeviceParser {

	/**
	 * These prefixes apply only inside XPath expressions; matching depends on namespace URIs, not
	 * on the prefixes the document itself uses.
	 */
	private NamespaceContext createNamespaceContext() {
		SimpleNamespaceContext	context	= new SimpleNamespaceContext();

		context.addMapping(UPNP_PREFIX, UPNP_NAMESPACE);
		context.addMapping(DLNA_PREFIX, DLNA_NAMESPACE);
		context.addMapping(DIXIM_PREFIX, DIXIM_NAMESPACE);
		context.addMapping(DLPA_PREFIX, DLPA_NAMESPACE);

		return context;
	}

	private Node findDeviceByUdn(Document document, String udn) throws XPathExpressionException {
		Node rootDevice = (Node)xpath.evaluate("/upnp:root/upnp:device", document, XPathConstants.NODE);
		if (rootDevice == null)
			return null;

		return searchDevice(rootDevice, udn);
	}

	/**
	 * The parent is tested before its children, so the first match in document order wins. UDNs
	 * compare case-insensitively, and a device with no UDN yields "" and matches no non-empty udn.
	 */
	private Node searchDevice(Node node, String udn) throws XPathExpressionException {
		if (udn.equalsIgnoreCase(getUdn(node)))
			return node;

		NodeList deviceList = (NodeList)xpath.evaluate("./upnp:deviceList/upnp:device", node, XPathConstants.NODESET);
		if (deviceList == null)
			return null;

		for (int i = 0; i < deviceList.getLength(); i++) {
			Node childDevice = searchDevice(deviceList.item(i), udn);
			if (childDevice != null)
				return childDevice;
		}

		return null;
	}

	private Node findServiceNode(Node device, String serviceType) throws XPathExpressionException {
		// starts-with lets a version-less prefix match any versioned serviceType; the first
		// matching service is returned.
		String expression = String.format(
				"./upnp:serviceList/upnp:service[starts-with(upnp:serviceType, '%s')]",
				serviceType);

		return (Node)xpath.evaluate(expression, device, XPathConstants.NODE);
	}

	private String getUdn(Node device) throws XPathExpressionException {
		return xpath.evaluate("./upnp:UDN", device);
	}

	private String getControlUrl(Node service) throws XPathExpressionException {
		return xpath.evaluate("./upnp:controlURL", service);
	}

	public String getRegiSocket(String udn, Document document, String serviceType) throws XPathExpressionException {
		Node deviceNode = findDeviceByUdn(document, udn);
		if (deviceNode == null)
			return null;

		String prefix;
		// Exact equality is required, so the argument must be one of the DtcpPlusServiceTypes
		// constants as they stand.
		if (DtcpPlusServiceTypes.SERVICE_TYPE_DLPA.equals(serviceType))
			prefix = DLPA_PREFIX;
		else if (DtcpPlusServiceTypes.SERVICE_TYPE_DIXIM.equals(serviceType))
			prefix = DIXIM_PREFIX;
		else
			return null;

		// For the DLPA type this evaluates "./dlpa:RSRegiSocket"; an absent element yields ""
		// rather than null.
		return xpath.evaluate("./" + prefix + ':' + REGI_SOCKET_ELEMENT, deviceNode);
	}

	public String getServiceControlUrl(String udn, Document document, String serviceType) throws XPathExpressionException {
		Node deviceNode = findDeviceByUdn(document, udn);
		if (deviceNode == null)
			return null;

		Node serviceNode = findServiceNode(deviceNode, serviceType);
		if (serviceNode == null)
			return null;

		return getControlUrl(serviceNode);
	}

	/**
	 * Field initializers run before the constructor body, so xpath already exists when the
	 * constructor sets its namespace context.
	 */
	private XPath	xpath	= XPathFactory.newInstance().newXPath();

	private static final String	UPNP_PREFIX			= "upnp";
	private static final String	UPNP_NAMESPACE	= "urn:schemas-upnp-org:device-1-0";

	private static final String DLNA_PREFIX			= "dlna";
	private static final String DLNA_NAMESPACE	= "urn:schemas-dlna-org:device-1-0";

	private static final String	DIXIM_PREFIX		= "dixim";
	private static final String	DIXIM_NAMESPACE	= "urn:schemas-belrobex-com:device-1-0";

	private static final String	DLPA_PREFIX			= "dlpa";
	private static final String	DLPA_NAMESPACE	= "urn:schemas-dlpa-jp:device-1-0";

	private static final String REGI_SOCKET_ELEMENT = "RSRegiSocket";

	public UpnpDeviceParser() {
		xpath.setNamespaceContext(createNamespaceContext());
	}

}

/*
 * Tests whether a registered-devices Document lists a given device id, using an XPath query whose
 * prefix is picked from the DTCP+ service type. Both prefixes are bound to their
 * local-registration namespaces once, in a static initializer, on a single XPath object that all
 * calls share.
 */
package com.belrobex.dixim.android.dtcpplus;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class LocalRegistrationLookup {
	private static final String DIXIM_NAMESPACE = "urn:schemas-belrobex-com:localregistration-1-0";
	private static final String DLPA_NAMESPACE = "urn:schemas-dlpa-jp:localregistration-1-0";
	private static final String DIXIM_PREFIX = "diximlr";
	private static final String DLPA_PREFIX = "dlpalr";
	
	private static XPath xPath = XPathFactory.newInstance().newXPath();
	
	static {
		xPath.setNamespaceContext(createNamespaceContext());
	}
	
	private static String buildDevicePath(String prefix, String id) {
		// For prefix dlpalr and id abc this yields /dlpalr:Devices/dlpalr:Device[dlpalr:ID =
		// 'abc'].
		return String.format("/%1$s:Devices/%1$s:Device[%1$s:ID = %2$s]", prefix, toXPathLiteral(id));	
	}
	
	// Quotes a value as an XPath 1.0 string literal; concat() is used when it holds both quote kinds.
	private static String toXPathLiteral(String value) {
		// A null id becomes the text null and is matched as that literal.
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		// For a'b"c the result is concat('a', "'", 'b"c'), which rejoins the pieces around each
		// single quote.
		return "concat('" + text.replace("'", "', \"'\", '") + "')";
	}
	
	private static NamespaceContext createNamespaceContext() {
		SimpleNamespaceContext context = new SimpleNamespaceContext();
		context.addMapping(DIXIM_PREFIX, DIXIM_NAMESPACE);
		context.addMapping(DLPA_PREFIX, DLPA_NAMESPACE);
		return context;
	}
	
	public static boolean hasDevice(Document document, String id, String serviceType)
			throws XPathExpressionException {
		// The DLPA type selects the dlpalr prefix; any other value, null included, selects
		// diximlr.
		String prefix = "urn:schemas-dlpa-jp:service:X_DtcpPlus:".equals(serviceType)
				? DLPA_PREFIX
				: DIXIM_PREFIX;
		
		String xPathString = buildDevicePath(prefix, id);
		return (Node) xPath.evaluate(xPathString, document, XPathConstants.NODE) != null;
		
	}
}

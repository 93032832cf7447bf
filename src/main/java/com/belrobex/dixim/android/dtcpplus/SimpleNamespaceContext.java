/*
 * Resolves XPath namespace prefixes from a mutable prefix-to-URI map. Only forward lookup is
 * supported, so it suits XPath evaluation that calls just getNamespaceURI.
 */
package com.belrobex.dixim.android.dtcpplus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

class SimpleNamespaceContext implements NamespaceContext {
	private final Map<String, String> prefixToUri;
	
	public SimpleNamespaceContext() {
		prefixToUri = new HashMap<String, String>();
		addMapping(XMLConstants.XML_NS_PREFIX, XMLConstants.NULL_NS_URI);
	}
	
	public void addMapping(String prefix, String namespaceUri) {
		// A repeated prefix replaces the earlier mapping.
		prefixToUri.put(prefix, namespaceUri);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new NullPointerException();
		}
		
		// An unknown prefix resolves to XMLConstants.NULL_NS_URI rather than to null.
		String uri = prefixToUri.get(prefix);
		return uri != null
				? uri
				: XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		throw new UnsupportedOperationException();
	}

}

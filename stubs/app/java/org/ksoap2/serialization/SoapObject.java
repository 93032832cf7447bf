/*
 * Stand-in for the ksoap2 library's org.ksoap2.serialization.SoapObject, written for this
 * project's callers (dtcpplus.DtcpPlusServiceAction). The library is not in the registry.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A request element: its namespace, its name and its named values, kept in the order they are
 * added.
 */
public class SoapObject {
	private final String namespace;
	private final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}
}

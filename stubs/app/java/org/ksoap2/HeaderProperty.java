/*
 * Stand-in for the ksoap2 library's org.ksoap2.HeaderProperty, written for this project's callers
 * (dtcpplus.SoapTransport, dtcpplus.DtcpPlusServiceAction). The library is not in the registry.
 */
package org.ksoap2;

/**
 * One HTTP header: a name and its value. Response headers may have a null key (the status line).
 */
public class HeaderProperty {
	private final String key;
	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}

/*
 * Event object carrying one uri string alongside its source, set in the constructor and read
 * through getUri.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

public class UriEvent extends EventObject {
	private static final long serialVersionUID = 7838934549584272165L;

	private String uri;
	
	public UriEvent(Object source, String uri) {
		super(source);
		this.uri = uri;
	}
	
	public String getUri() {
		return uri;
	}
}

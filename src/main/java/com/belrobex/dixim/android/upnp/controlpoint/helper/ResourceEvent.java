/*
 * Event object carrying udn, title and uri strings with no code or error type, all set once by the
 * constructor.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

public class ResourceEvent extends EventObject {
	private static final long serialVersionUID = 9147756112961651469L;

	private String uri;
	private String title;
	private String udn;

	public ResourceEvent(Object source, String udn, String title, String uri) {
		super(source);
		this.udn = udn;
		this.title = title;
		this.uri = uri;
	}
	
	public String getUri() {
		return uri;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUdn() {
		return udn;
	}
}

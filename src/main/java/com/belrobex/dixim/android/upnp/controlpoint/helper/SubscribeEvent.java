/*
 * Event object carrying a NetworkErrorType and udn, uri and title strings, with getSource narrowed
 * to a String return.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class SubscribeEvent extends EventObject {
	private static final long serialVersionUID = 3164904317114850577L;

	private String uri;
	private String udn;
	private String title;
	private NetworkErrorType type = NetworkErrorType.NONE;
	
	/**
	 * The strings come in the order udn, uri, title. The source argument still goes to
	 * EventObject, which throws IllegalArgumentException if it is null.
	 */
	public SubscribeEvent(Object source, NetworkErrorType type, String udn, String uri, String title) {
		super(source);
		this.type = type;
		this.udn = udn;
		this.uri = uri;
		this.title = title;
	}
	
	public NetworkErrorType getType() {
		return type;
	}
	
	public String getTitle() {
		return title;
	}
	
	// Returns the URI instead of the event source object.
	@Override
	public String getSource() {
		return uri;
	}
	
	public String getUdn() {
		return udn;
	}
}

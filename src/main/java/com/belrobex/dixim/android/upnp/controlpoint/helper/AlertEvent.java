/*
 * Event object carrying a NetworkErrorType plus udn and title strings from the constructor, read
 * through getters.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class AlertEvent extends EventObject {
	private static final long serialVersionUID = -5515327448905281710L;

	String udn;
	String title;
	/**
	 * The constructor always overwrites this default with its argument, null included.
	 */
	NetworkErrorType type = NetworkErrorType.NONE;
	String extra = null;
	
	public AlertEvent(Object source, NetworkErrorType type, String udn, String title) {
		super(source);
		this.type = type;
		this.udn = udn;
		this.title = title;
	}
	
	public NetworkErrorType getType() {
		return type;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUdn() {
		return udn;
	}
}

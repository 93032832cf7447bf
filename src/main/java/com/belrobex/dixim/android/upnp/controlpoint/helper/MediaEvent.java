/*
 * Event object carrying a code, a NetworkErrorType and udn, title and uri strings, each set once
 * by the constructor.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class MediaEvent extends EventObject {
	private static final long serialVersionUID = 2130266262907905408L;

	private int code;
	private String uri;
	private String udn;
	private String title;
	private NetworkErrorType type;
	
	/**
	 * The strings come in the order udn, title, uri, unlike SubscribeEvent's udn, uri, title.
	 * Mixing them up still compiles.
	 */
	public MediaEvent(Object source, int code, NetworkErrorType type, String udn, String title, String uri) {
		super(source);
		this.code = code;
		this.type = type;
		this.udn = udn;
		this.title = title;
		this.uri = uri;
	}
	
	public NetworkErrorType getType() {
		return type;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getUri() {
		return uri;
	}
	
	public String getUdn() {
		return udn;
	}
	
	public String getTitle() {
		return title;
	}
}

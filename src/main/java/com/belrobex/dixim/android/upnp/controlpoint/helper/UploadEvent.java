/*
 * Event object carrying a code, a NetworkErrorType, a udn and a uri, fixed at construction and
 * read through getters.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class UploadEvent extends EventObject {
	private static final long serialVersionUID = 8814280903647324652L;

	private String udn;
	private int code;
	private NetworkErrorType type;
	private String uri;
	
	/**
	 * Parameters follow DownloadEvent's order, udn then uri. A null source makes the EventObject
	 * constructor throw IllegalArgumentException.
	 */
	public UploadEvent(Object source, int code, NetworkErrorType type, String udn, String uri) {
		super(source);
		this.code = code;
		this.type = type;
		this.udn = udn;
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
}

/*
 * Event object carrying a code, a NetworkErrorType and four strings (udn, title, uri, author), all
 * set once in the constructor and read through getters.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class MetadataEvent extends EventObject {
	private static final long serialVersionUID = -8226466909009426902L;

	private String author;
	private String uri;
	private String title;
	private String udn;
	private int code;
	private NetworkErrorType type;
	
	/**
	 * All four strings have the same type, so callers must keep the order udn, title, uri, author;
	 * a swap still compiles.
	 */
	public MetadataEvent(Object source, int code, NetworkErrorType type, 
			String udn, String title, String uri, String author) {
		super(source);
		this.code = code;
		this.type = type;
		this.udn = udn;
		this.title = title;
		this.uri = uri;
		this.author = author;
	}
	
	public String getTitle() {
		return title;
	}

	public NetworkErrorType getType() {
		return type;
	}

	public String getUdn() {
		return udn;
	}

	public int getCode() {
		return code;
	}
	
	public String getUri() {
		return uri;
	}

	public String getAuthor() {
		return author;
	}
}

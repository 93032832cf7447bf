/*
 * Event object holding an integer code and a NetworkErrorType, each set once by the constructor
 * and read through getters with no setters.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class BrowseEvent extends EventObject {
	private static final long serialVersionUID = -1934835425753491739L;

    private int code;
	private NetworkErrorType type;
	
	public BrowseEvent(Object source, int code, NetworkErrorType type) {
		super(source);
		this.code = code;
		this.type = type;
	}
	
	public NetworkErrorType getType() {
		return type;
	}
	
	public int getCode() {
		return code;
	}
}

/*
 * Event object carrying an integer code and a NetworkErrorType. The constructor always replaces
 * the NONE default, so a null argument makes getType return null.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class ResultEvent extends EventObject {
	private static final long serialVersionUID = 2858242572312827433L;

	private int code;
	private NetworkErrorType type = NetworkErrorType.NONE;
	
	public ResultEvent(Object source, int code, NetworkErrorType type) {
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

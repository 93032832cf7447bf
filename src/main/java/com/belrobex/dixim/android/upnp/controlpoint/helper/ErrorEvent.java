/*
 * Event object carrying an error code, a NetworkErrorType and an int count, all fixed at
 * construction and read through getters.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class ErrorEvent extends EventObject {
	private static final long serialVersionUID = -5779614926980729828L;

	private int code;
	private int count;
	/**
	 * The constructor always overwrites this NONE default, so a null passed in comes back from
	 * getType.
	 */
	private NetworkErrorType type = NetworkErrorType.NONE;
	
	public ErrorEvent(Object source, int code, NetworkErrorType type, int count) {
		super(source);
		this.code = code;
		this.type = type;
		this.count = count;
	}
	
	public int getCount() {
		return count;
	}
	
	public NetworkErrorType getType() {
		return type;
	}
	
	public int getCode() {
		return code;
	}
}

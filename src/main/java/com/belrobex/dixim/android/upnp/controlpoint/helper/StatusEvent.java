/*
 * Event object with an integer code and a NetworkErrorType fixed at construction; as in
 * StateEvent, the constructor always overwrites the NONE default on type.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class StatusEvent extends EventObject {
	private static final long serialVersionUID = -1386992638931089640L;

    private int code;
	private NetworkErrorType type = NetworkErrorType.NONE;
	
	public StatusEvent(Object source, int code, NetworkErrorType type) {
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

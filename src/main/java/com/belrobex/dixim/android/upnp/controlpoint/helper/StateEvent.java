/*
 * Event object carrying an integer code and a NetworkErrorType, both set once; the constructor
 * argument always overwrites the NONE default on type.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class StateEvent extends EventObject {
	private static final long serialVersionUID = 2960473862437743114L;

    private int code;
	private NetworkErrorType type = NetworkErrorType.NONE;
	
	public StateEvent(Object source, int code, NetworkErrorType type) {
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

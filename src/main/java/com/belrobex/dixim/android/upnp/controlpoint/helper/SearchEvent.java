/*
 * Event object carrying a code, a NetworkErrorType and an int count, set once in the constructor;
 * count is returned as given, with no range check.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class SearchEvent extends EventObject {
	private static final long serialVersionUID = -6229730775919439155L;

	private int code;
	private int count;
	private NetworkErrorType type;
	
	public SearchEvent(Object source, int code, NetworkErrorType type, int count) {
		super(source);
		this.code = code;
		this.type = type;
		this.count = count;
	}
	
	public NetworkErrorType getType() {
		return type;
	}
	
	public int getCount() {
		return count;
	} 
	
	public int getCode() {
		return code;
	}
}

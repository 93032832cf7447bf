/*
 * Event object carrying a code, a NetworkErrorType and one boolean flag, all fixed at
 * construction; the flag is read through isFlag.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.NetworkErrorType;

import java.util.EventObject;

public class FlagEvent extends EventObject {
	private static final long serialVersionUID = 6542759653685568419L;

	private int code;
	/**
	 * The only constructor always replaces this default, so NONE appears only when it is passed
	 * in.
	 */
	private NetworkErrorType type = NetworkErrorType.NONE;
	private boolean flag;
	
	public FlagEvent(Object source, int code, NetworkErrorType type, boolean flag) {
		super(source);
		this.code = code;
		this.type = type;
		this.flag = flag;
	}
	
	public boolean isFlag() {
		return flag;
	}

	public NetworkErrorType getType() {
		return type;
	}
	
	public int getCode() {
		return code;
	}
}

/*
 * Event object carrying one name string alongside its source, set in the constructor and read
 * through getName.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

public class NameEvent extends EventObject {
	private static final long serialVersionUID = 3033246495786335464L;

	private String name;

	public NameEvent(Object source, String name) {
		super(source);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

/*
 * Callback interface whose single method, onName, receives a NameEvent.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface TextListener extends EventListener {
	public void onName(NameEvent event);
}

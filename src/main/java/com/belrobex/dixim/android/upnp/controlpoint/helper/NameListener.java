/*
 * Callback interface whose single method, onResource, receives a ResourceEvent.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface NameListener extends EventListener {
	public void onResource(ResourceEvent event);
}

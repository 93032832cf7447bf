/*
 * Callback interface that receives an AlertEvent through its single onAlert method.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface AlertListener extends EventListener{
	public void onAlert(AlertEvent event);
}

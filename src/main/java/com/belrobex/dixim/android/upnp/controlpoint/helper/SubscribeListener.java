/*
 * Callback interface that receives a SubscribeEvent through onSubscribe.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface SubscribeListener extends EventListener {
	public void onSubscribe(SubscribeEvent event);
}

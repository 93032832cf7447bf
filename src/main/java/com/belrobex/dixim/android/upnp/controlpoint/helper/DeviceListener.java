/*
 * Callback interface that receives a DeviceEvent through onDevice.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface DeviceListener extends EventListener {
	public void onDevice(DeviceEvent event);
}

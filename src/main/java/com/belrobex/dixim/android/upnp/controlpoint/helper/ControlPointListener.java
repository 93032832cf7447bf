/*
 * Control point callbacks: onAllowJoin answers a JoinPermissionRequest with an int, onJoin gets a
 * DeviceInfo, and onLeave gets a UriEvent.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface ControlPointListener extends EventListener {
    public int onAllowJoin(JoinPermissionRequest permissionRequest);
    public void onJoin(DeviceInfo info);
    public void onLeave(UriEvent event);
}

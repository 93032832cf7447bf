package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface ControlPointListener extends EventListener {
    /**
     * Returns an int to the caller, unlike the other callbacks here.
     */
    public int onParseError(JoinPermissionRequest permissionRequest);
    public void onAction(DeviceInfo info);
    public void onUri(UriEvent event);
}

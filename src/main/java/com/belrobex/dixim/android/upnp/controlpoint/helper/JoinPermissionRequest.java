package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

/**
 * Asks whether a device may join, as the native allowJoinHandler reports it: device type, UDN and
 * the location of its description.
 */
public class JoinPermissionRequest extends EventObject {
    private static final long serialVersionUID = -2790462216419408253L;

    private String deviceType;
    private String udn;
    private String location;

    /**
     * Arguments run deviceType, udn, location, in the order allowJoinHandler receives them.
     */
    public JoinPermissionRequest(Object source, String deviceType, String udn, String location) {
        super(source);
        this.deviceType = deviceType;
        this.udn = udn;
        this.location = location;
    }
}

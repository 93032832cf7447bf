package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

/**
 * A device that joined, as the native joinHandler reports it: device type, UDN and the location
 * of its description.
 */
public class DeviceInfo extends EventObject {
    private static final long serialVersionUID = 4218531950663187302L;

    private String deviceType;
    private String udn;
    private String location;

    /**
     * Arguments run deviceType, udn, location, in the order joinHandler receives them.
     */
    public DeviceInfo(Object source, String deviceType, String udn, String location) {
        super(source);
        this.deviceType = deviceType;
        this.udn = udn;
        this.location = location;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getUdn() {
        return udn;
    }

    public String getLocation() {
        return location;
    }
}

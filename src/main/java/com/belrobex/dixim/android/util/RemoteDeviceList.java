package com.belrobex.dixim.android.util;

/**
 * Holds the type of one remote device entry as VdmsHelper reads it.
 */
public class RemoteDeviceList {

    /**
     * The capabilities are comma-separated lists such as "dtcp-plus:1.0,has-tuner:1".
     */
    public static class RemoteDevice {
        public String udn;
        public String dlpaCapability;
        public String diximCapability;
        public String manufacturer;
        public String modelName;
        public String modelNumber;
    }
}

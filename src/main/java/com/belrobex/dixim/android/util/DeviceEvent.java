package com.belrobex.dixim.android.util;

import java.util.EventObject;

/**
 * Outcome of one chapter lookup, handed to DeviceEventListener.onChanged. Every value is fixed at
 * construction.
 */
public class DeviceEvent extends EventObject
{
    private static final long serialVersionUID = 3419226712854025574L;

    private String deviceId;

    private String transportUri;

    private String errorType;

    private int error;

    /** Chapter XML the device answered with; null when it sent none. */
    private String chapterXml;

    public DeviceEvent(Object source, String deviceId, String transportUri, String errorType, int error, String chapterXml)
    {
        // EventObject throws IllegalArgumentException for a null source.
        super(source);
        this.deviceId = deviceId;
        this.transportUri = transportUri;
        this.errorType = errorType;
        this.error = error;
        this.chapterXml = chapterXml;
    }

    public String getChapterXml()
    {
        return chapterXml;
    }
}

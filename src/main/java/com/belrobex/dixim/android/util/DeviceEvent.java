package com.belrobex.dixim.android.util;

/**
 * Outcome of one chapter lookup, handed to DeviceEventListener.onChanged: the same values as a
 * ChapterResult.
 */
public class DeviceEvent extends ChapterResult
{
    private static final long serialVersionUID = 3419226712854025574L;

    public DeviceEvent(Object source, String deviceId, String transportUri, String errorType, int error, String chapterXml)
    {
        super(source, deviceId, transportUri, errorType, error, chapterXml);
    }
}

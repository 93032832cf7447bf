package com.belrobex.dixim.android.util;

import java.util.EventObject;

/**
 * Outcome of one chapter lookup, handed to ChapterListener.onChapterResult. Every value is fixed at
 * construction.
 */
public class ChapterResult extends EventObject
{
    private static final long serialVersionUID = -6083154378862540817L;

    private String deviceId;

    private String transportUri;

    private String errorType;

    private int error;

    /** Chapter XML the device answered with; null when it sent none. */
    private String chapterXml;

    public ChapterResult(Object source, String deviceId, String transportUri, String errorType, int error, String chapterXml)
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

/*
 * A holder for one media item's ID, title and URI, with optional video size and MIME type. Values
 * are fixed at construction and exposed only through getters.
 */
package com.belrobex.dixim.android.util;

public class MediaItemInfo
{
    /** メディアオブジェクトID. */
    private String objectId;

    /** メディアのタイトル. */
    private String title;

    /** メディアのURI. */
    private String uri;

    /** width of video */
    private int width = 0;

    /** height of video */
    private int height = 0;

    /** mime type of video */
    private String mimeType = "";

    /**
     * The constructor for video items, with width and height in pixels and a MIME type.
     */
    public MediaItemInfo(String objectId, String title, String uri, int width, int height, String mimeType)
    {
        super();
        this.objectId = objectId;
        this.title = title;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
    }

    public String getUri()
    {
        return uri;
    }

    public String getTitle()
    {
        return title;
    }

    public int getHeight()
    {
        return height;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public int getWidth()
    {
        return width;
    }

    public String getObjectId()
    {
        return objectId;
    }
    
    /**
     * The short form leaves width and height at 0 and mimeType at "". Callers must treat 0 as an
     * unknown size.
     */
    public MediaItemInfo(String objectId, String title, String uri)
    {
        super();
        this.objectId = objectId;
        this.title = title;
        this.uri = uri;
    }

}

/*
 * A Serializable playback item naming a device and an ordered list of object IDs on it. The list
 * size is passed to the superclass as the item count, and the third superclass argument is always
 * "".
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;
import java.util.List;

public class LocalContents extends PlaybackItem implements Serializable
{
    private static final long serialVersionUID = 1050170901884716577L;
    private List<String> objectIds;
    private String deviceUdn;

    public LocalContents(int listType, String deviceUdn, List<String> objectIds, String title)
    {
        // A null objectIds list throws NullPointerException here, because its size is read before
        // anything is stored.
        super(listType, objectIds.size(), "", title);
        this.deviceUdn = deviceUdn;
        this.objectIds = objectIds;
    }

    @Override
    public String getTypeName()
    {
        return "localContentsType";
    }

    public List<String> getObjectIds()
    {
        return objectIds;
    }

    public String getDeviceUdn()
    {
        return deviceUdn;
    }

}

/*
 * A PlaybackItem that identifies one DIDL object by device udn, parent id and object id, with the
 * title passed up to the superclass; DidlPlayList reads these ids back from it.
 */
package com.belrobex.dixim.android.util;

public class DidlObjectDescriptor extends PlaybackItem {
    private static final long serialVersionUID = 945804843727914560L;
    private String deviceUdn;
    private String objectId;
    private String parentId;

    public DidlObjectDescriptor(final String deviceUdn, final String parentItemId,
            final String objectId, final String title) {
        super(0, 1, "", title);

        this.deviceUdn = deviceUdn;
        this.parentId = parentItemId;
        this.objectId = objectId;
    }

    @Override
    public String getTypeName() {
        // The same fixed type name is returned for every instance.
        return "didlObjectType";
    }

    public String getObjectId() {
        return objectId;
    }
    
    public String getDeviceUdn() {
      return this.deviceUdn;
    }
    
    public String getParentId() {
      return this.parentId;
    }
}

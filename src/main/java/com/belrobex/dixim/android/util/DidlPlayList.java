package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.os.Bundle;

public class DidlPlayList
  extends MediaPlayList
{
  private String deviceUdn;
  private String objectId;
  private String parentId;
  
  protected DidlPlayList(final ContextWrapper context, final Bundle bundle, final PlaybackItem parent)
  {
    super(context, bundle, parent);
    
    // parent must be a DidlObjectDescriptor, or this cast throws ClassCastException.
    final DidlObjectDescriptor item = (DidlObjectDescriptor) parent;
    deviceUdn = item.getDeviceUdn();
    parentId = item.getParentId();
    objectId = item.getObjectId();
  }
  
  @Override
  protected void onLoadItem(int index) {}
  
  @Override
  public MediaItem getCurrentItem()
  {
    // Builds a new MediaItem from the stored ids on each call, with fixed index 0 and false.
    return new MediaItem(objectId, parentId, deviceUdn, 0, false);
  }
}

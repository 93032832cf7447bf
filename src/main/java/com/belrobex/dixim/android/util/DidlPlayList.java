/*
 * A MediaPlayList tied to one DIDL object. Its constructor copies the three ids out of the parent
 * descriptor, and getCurrentItem returns a MediaItem that holds only those ids. onLoadItem does
 * nothing, so no per-index loading happens here.
 */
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
    
    // parent must be a DidlObjectDescriptor; any other PlaybackItem throws ClassCastException, and
    // a null one fails at the first getter.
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
    // Builds a new MediaItem on each call that carries the stored ids.
    final Bundle ids = new Bundle();
    ids.putString("objectId", objectId);
    ids.putString("parentId", parentId);
    ids.putString("deviceUdn", deviceUdn);
    return new MediaItem(ids);
  }
}

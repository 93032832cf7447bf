/*
 * Callback interface that receives each DeviceEvent through onChanged.
 */
package com.belrobex.dixim.android.util;

import java.util.EventListener;

public interface DeviceEventListener
  extends EventListener
{
  void onChanged(DeviceEvent event);
}

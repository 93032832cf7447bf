/*
 * Wraps one DeviceEventListener, fixed at construction and read back through getListener.
 */
package com.belrobex.dixim.android.util;

public class ListenerHolder {
  private DeviceEventListener listener;

  public ListenerHolder(DeviceEventListener listener) {
    this.listener = listener;
  }

  public DeviceEventListener getListener() {
    return this.listener;
  }
}

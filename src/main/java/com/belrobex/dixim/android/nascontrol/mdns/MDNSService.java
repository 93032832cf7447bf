/*
 * Base class for a bound Android service that reports discovered NAS devices to a ServiceListener.
 * It also gives subclasses two helpers: one tests a service name for the "dlpa-nas on" marker, and
 * one trims a name down to the text after that marker.
 */
package com.belrobex.dixim.android.nascontrol.mdns;

import android.app.Service;
import android.os.Binder;

import com.belrobex.dixim.android.nascontrol.ListItem;

import java.util.List;

public abstract class MDNSService extends Service {
  public interface ServiceListener {
    void onServicesChanged(List<ListItem> list);
  }

  /**
   * Lets a local client that binds to the service get the running MDNSService instance directly.
   */
  public class MDNSServiceBinder extends Binder {
    public MDNSServiceBinder() {
    }

    public MDNSService getService() {
      return MDNSService.this;
    }
  }

  protected final Binder binder = new MDNSServiceBinder();

  public abstract void addBinding();

  /**
   * Returns the input unchanged when it has no marker. For example, "dlpa-nas on X" becomes "X".
   */
  protected String extractServiceName(String paramString) {
    String str = paramString;
    int i = paramString.indexOf("dlpa-nas on");
    if (i != -1) {
      // Skip the marker and the separator that follows it
      i += 12;
      String localObject = paramString.substring(i);
      str = localObject;
      if (str == null) {
        str = "noun";
      }
    }
    return str;
  }

  public abstract int getStatus();

  protected boolean isNasService(String paramString) {
    if (paramString == null) {
      return false;
    }
    if (paramString.contains("dlpa-nas on")) {
      return true;
    }
    return false;
  }

  public abstract void release();

  public abstract void removeBinding();

  public abstract void setListener(ServiceListener serviceListener);
}

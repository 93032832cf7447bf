/*
 * Resolves a device udn against three sources and models the kinds of device found. findDevice
 * tries the NAS-setting query, then the VMS query, then the remote device table, and returns the
 * first row found. hasDevice and isConnected combine sources with short-circuit checks.
 * BaseDeviceInfo holds udn and friendly name and is cloneable. DeviceInfoBase adds a NAS-setting
 * udn and reports itself online. RegisteredDeviceInfo is built from the remote table, reports
 * offline, and answers with its udn for both display name and NAS-setting udn.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.database.Cursor;

public class DeviceLookup {
  public static DeviceSummary findDevice(final ContentResolver contentResolver, final String udn)
  {
    Cursor cursor = null;
    try {
      cursor = DeviceProviderQueries.queryNasSettingUdn(contentResolver, udn,
          null);
      // The finally block closes this cursor after readDeviceInfo has read from it.
      if ((cursor != null) && (cursor.moveToFirst())) {
        return DeviceProviderQueries.readDeviceInfo(cursor);
      }
      // Each cursor is closed before the variable is reused, because the finally block only sees
      // the last one.
      if (cursor != null) {
        cursor.close();
      }
    
      cursor = DeviceProviderQueries.queryVmsUdn(contentResolver, udn, null);

      if ((cursor != null) && (cursor.moveToFirst())) {
        return DeviceProviderQueries.readVmsDeviceInfo(cursor);
      }
      if (cursor != null) {
        cursor.close();
      }
    
      cursor = DeviceDatabaseQuery.queryDevice(contentResolver, udn, null);
      // No match in any of the three sources gives null.
      if ((cursor == null) || (!cursor.moveToFirst())) {
        return null;
      }
      return DeviceDatabaseQuery.readTunerDevice(cursor);
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public static boolean hasDevice(ContentResolver contentResolver, String udn)
  {
    // Checks the remote device table first and then VMS; a match in either is enough.
    if (DeviceDatabaseQuery.hasRecord(contentResolver, udn)) {
      return true;
    }
    if (DeviceProviderQueries.hasVmsUdn(contentResolver, udn)) {
      return true;
    }
    return false;
  }

  public static boolean isConnected(ContentResolver contentResolver, String udn)
  {
    // The provider check runs first, and the remote table is consulted only when it returns false.
    return ((DeviceProviderQueries.isConnected(contentResolver, udn)) || 
      (DeviceDatabaseQuery.isConnectedStatus(contentResolver, udn)));
  }

  public static abstract class BaseDeviceInfo implements Cloneable, DeviceSummary {
    private final String udn;
    private final String friendlyName;

    public BaseDeviceInfo(String udn, String friendlyName)
    {
      this.udn = udn;
      this.friendlyName = friendlyName;
    }

    @Override
    public String getUdn()
    {
      return this.udn;
    }

    @Override
    public String getFriendlyName()
    {
      return this.friendlyName;
    }

    /**
     * Object.clone copies the fields one by one. Since the class implements Cloneable,
     * CloneNotSupportedException cannot be thrown here, so it is rethrown as InternalError.
     */
    @Override
    public final BaseDeviceInfo clone() {
      try {
        return ((BaseDeviceInfo)super.clone());
      } catch (CloneNotSupportedException e) {
        throw new InternalError(e.toString());
      }
    }
  }

  public static abstract class DeviceInfoBase extends DeviceLookup.BaseDeviceInfo
  {
    private final String nasSettingUdn;

    public DeviceInfoBase(String udn, String friendlyName, String nasSettingUdn)
    {
      super(udn, friendlyName);
      this.nasSettingUdn = nasSettingUdn;
    }

    @Override
    public boolean isOnline()
    {
      // Every DeviceInfoBase subtype reports online unless it overrides this.
      return true;
    }

    @Override
    public String getNasSettingUdn()
    {
      return this.nasSettingUdn;
    }
  }

  public static class DmsDeviceInfo extends DeviceLookup.DeviceInfoBase
  {
    protected final String displayName;

    public DmsDeviceInfo(String udn, String friendlyName, String displayName, String nasSettingUdn)
    {
      super(udn, friendlyName, nasSettingUdn);
      this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
      return this.displayName;
    }
  }

  public static class RegisteredDeviceInfo extends DeviceLookup.BaseDeviceInfo
  {
    private final long expireDate;
    private final boolean hasTuner;

    public RegisteredDeviceInfo(String udn, String friendlyName, long expireData, boolean hasTuner)
    {
      super(udn, friendlyName);
      this.expireDate = expireData;
      this.hasTuner = hasTuner;
    }

    @Override
    public boolean isOnline()
    {
      // Devices read from the remote table always report offline.
      return false;
    }

    @Override
    public String getDisplayName()
    {
      // This kind has no separate display name, so its udn is returned instead.
      return getUdn();
    }

    @Override
    public String getNasSettingUdn()
    {
      return getUdn();
    }

    public long getExpireDate()
    {
      return this.expireDate;
    }

    public boolean hasTuner()
    {
      return this.hasTuner;
    }
  }

  public static class ServerDeviceInfo extends DeviceLookup.DeviceInfoBase
  {
    private final String dmsUdn;

    public ServerDeviceInfo(String udn, String friendlyName, String dmsUdn, String nasSettingUdn)
    {
      super(udn, friendlyName, nasSettingUdn);
      this.dmsUdn = dmsUdn;
    }

    @Override
    public String getDisplayName()
    {
      // This kind has no display name, and every call throws.
      throw new UnsupportedOperationException("getDmsUdn not supported.");
    }

    public String getDmsUdn()
    {
      return this.dmsUdn;
    }
  }
}

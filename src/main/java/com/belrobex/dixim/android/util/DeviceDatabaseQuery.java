/*
 * Reads device rows from the remote-access content provider, matching rows by udn. queryDevice
 * builds each query. hasTuner, isConnectedStatus and hasRecord call it, read one value, and close
 * the cursor in a finally block. getRegistrationStatus and readTunerDevice work on a cursor the
 * caller has already positioned, and closing it is left to the caller.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.database.Cursor;

import com.belrobex.dixim.android.definitions.RemoteAccessContract;

import java.util.Date;

public class DeviceDatabaseQuery {
    public static enum RegistrationStatus {
        NoError, Unregistered, Expired, NearlyExpired
    }
    
    public static boolean hasTuner(ContentResolver contentResolver, String udn)
    {
      // No cursor, no row, or no such column each yields false rather than an exception.
      Cursor cursor = queryDevice(contentResolver, udn,
        new String[] { "has_tuner" });
      if (cursor == null) {
        return false;
      }
      try {
        if (!cursor.moveToFirst()) {
          return false;
        }
        int index = cursor.getColumnIndex("has_tuner");
        if (index < 0) {
          return false;
        }
        return cursor.getInt(index) != 0 ? true : false;
      }
      finally {
        cursor.close();
      }
    }

    /**
     * Expects a positioned row with expire_date and register_status. A register_status of 0 wins
     * over any date, and an expire_date of zero or below means no expiry. For example, with now at
     * 1,000,000 s, an expire_date of 1,864,000 is 864,000 s ahead, which is 10 days, so
     * NearlyExpired; 999,999 gives Expired; 4,000,000 gives NoError.
     */
    public static RegistrationStatus getRegistrationStatus(Cursor cursor, Date date)
    {
        final int expireIndex = cursor.getColumnIndex("expire_date");
        final int registerStatusIndex = cursor.getColumnIndex("register_status");
        final long expireDate = cursor.getLong(expireIndex);
        final int registerStatus = cursor.getInt(registerStatusIndex);

        if (registerStatus == 0) {
            return RegistrationStatus.Unregistered;
        } else if (expireDate <= 0L)
            return RegistrationStatus.NoError;
        else {
            // Date.getTime is in milliseconds, so dividing by 1000 gives seconds for the
            // comparison with expire_date.
            final long nowUTC = date.getTime() / 1000L;
            if (expireDate < nowUTC)
                return RegistrationStatus.Expired;
            // Integer division truncates, so 29.9 days counts as 29. An expiry equal to now gives
            // day 0, which is NearlyExpired rather than Expired.
            final int day = (int) ((expireDate - nowUTC) / 86400L);
            if (day < 30) {
                return RegistrationStatus.NearlyExpired;
            }
        }
        return RegistrationStatus.NoError;
    }

    /**
     * Column indexes are not checked here, so the cursor must include all four columns and sit on
     * a row. Any nonzero has_tuner maps to true.
     */
    public static DeviceLookup.RegisteredDeviceInfo readTunerDevice(Cursor cursor)
    {
      int udnIndex = cursor.getColumnIndex("udn");
      int friendlyNameIndex = cursor.getColumnIndex("friendly_name");
      int expireDateIndex = cursor.getColumnIndex("expire_date");
      int hasTunerIndex = cursor.getColumnIndex("has_tuner");
      return new DeviceLookup.RegisteredDeviceInfo(cursor.getString(udnIndex),
        cursor.getString(friendlyNameIndex), cursor.getLong(expireDateIndex), cursor
        .getInt(hasTunerIndex) != 0);
    }

    public static boolean isConnectedStatus(ContentResolver contentResolver, String udn)
    {
      Cursor cursor = queryDevice(contentResolver, udn,
        new String[] { "connection_status" });
      if (cursor == null) {
        return false;
      }
      try {
        if (!cursor.moveToFirst()) {
          return false;
        }
        int index = cursor.getColumnIndex("connection_status");
        if (index < 0) {
          return false;
        }
        // Only a connection_status of exactly 2 counts as connected.
        return cursor.getInt(index) == 2 ? true : false;
      }
      finally {
        cursor.close();
      }
    }

    public static boolean hasRecord(ContentResolver contentResolver, String udn)
    {
        final Cursor cursor = DeviceDatabaseQuery.queryDevice(contentResolver, udn, new String[] {
          "udn" });
        if (cursor == null) {
          return false;
        }
        try {
          // Counts matching rows without moving the cursor.
          return cursor.getCount() != 0;
        } finally {
          cursor.close();
        }
    }

    public static Cursor queryDevice(ContentResolver contentResolver, String udn, String[] projection)
    {
      // A null udn gives a null cursor, which every caller here treats as "no device".
      if (udn == null) {
        return null;
      }
      String[] selectionArgs = { udn };
      // udn is passed as a bound selection argument, so it is matched as a value and never becomes
      // part of the SQL text.
      return contentResolver.query(RemoteAccessContract.RemoteDeviceTable.CONTENT_URI, projection,
        "udn = ?", selectionArgs, null);
    }
}

package com.belrobex.dixim.android.util;

import android.util.Log;

public class ErrorCodes {
  public static final int ERROR_NONE = 0;   
  public static final int ERROR_UNKNOWN = -1;
  public static final int ERROR_200 = -200;
  public static final int ERROR_201 = -201;
  public static final int ERROR_402 = 402;
  public static final int ERROR_501 = 501;
  public static final int ERROR_801 = 801;
  
  /**
   * Any unparsable input, null included, yields ERROR_UNKNOWN (-1), so a genuine "-1" cannot be
   * told apart from a failure.
   */
  public static int parseIntSafe(final String s)
  {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException  e) {
      Log.e(ErrorCodes.class.getSimpleName(), "parseInt err:" + s);
      return ERROR_UNKNOWN;
    }
  }
}

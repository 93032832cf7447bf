/*
 * Integer result and error codes plus two parse helpers. ChapterXmlLoader reports ERROR_200 and
 * ERROR_201 from here. RESULT_OK and ERROR_NONE are both 0. Both parsers return ERROR_UNKNOWN (-1)
 * on bad input, so an input of "-1" cannot be told apart from a parse failure.
 */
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

  public static final int RESULT_OK = 0;

  public static final int ERROR_CANCELED_IO = -100;
  public static final int ERROR_NOT_FOUND = -101;

  public static final int ERROR_EMPTY = -102;
  public static final int ERROR_TIMEOUT = -103;
  
  /**
   * A null string also lands in the catch, since Integer.parseInt(null) throws
   * NumberFormatException. parseIntOrDefault below behaves the same way.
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

  public static int parseIntOrDefault(String errorCode) {
    try {
      return Integer.parseInt(errorCode);
    } catch (NumberFormatException e) {
      Log.e(ErrorCodes.class.getSimpleName(), "parseInt err:" + errorCode);
      return ERROR_UNKNOWN;
    }
  }
}

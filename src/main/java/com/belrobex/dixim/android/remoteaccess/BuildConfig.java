package com.belrobex.dixim.android.remoteaccess;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrobex.dixim.android.remoteaccess";
  public static final String BUILD_TYPE = "release";
}

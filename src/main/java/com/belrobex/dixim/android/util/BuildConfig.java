package com.belrobex.dixim.android.util;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belrobex.dixim.android.util";
    public static final String BUILD_TYPE = "release";
}

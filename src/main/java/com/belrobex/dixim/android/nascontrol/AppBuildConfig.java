/*
 * Holds fixed build constants: a debug flag set to false, and the application id, build type and
 * flavor as strings.
 */
package com.belrobex.dixim.android.nascontrol;

public final class AppBuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.belrobex.dixim.android.nascontrol";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "partner";
}

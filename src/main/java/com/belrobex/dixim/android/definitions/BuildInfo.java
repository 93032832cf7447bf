/*
 * Fixed build flags: a release build type with debug off, and the definitions package name.
 */
package com.belrobex.dixim.android.definitions;

public final class BuildInfo {
    public static final String definitionsPackage = "com.belrobex.dixim.android.definitions";

    public static final String buildType = "release";

    public static final boolean debug = false;
}

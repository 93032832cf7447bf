/*
 * Holds fully qualified activation activity class names built from one package string, the extra
 * keys deviceKey and orientation, and the state codes 2 and 3.
 */
package com.belrobex.dixim.android.definitions;

public class ActivationConstants {
    /**
     * Set at class initialization, so first use before BaseApplication attaches makes getInstance
     * throw.
     */
    public static final String applicationPackage = BaseApplication.getAppPackageName();

    private static final String activationPackage = "com.belrobex.dixim.android.activation";

    public static final String activationActivity = activationPackage + ".ActivationActivity";

    public static final String getActivationStateActivity = activationPackage + ".GetActivationStateActivity";

    public static final String activationStateActivity = activationPackage + ".ActivationStateActivity";

    public static final String extraDeviceKey = "deviceKey";
    public static final String extraOrientation = "orientation";

    public static final int stateActivated = 2;
    public static final int stateNotActivated = 3;
}

/*
 * Names the DiPas service class and builds a license state change action on the app package, which
 * requires BaseApplication to be attached before first use.
 */
package com.belrobex.dixim.android.definitions;

public class DiPasConstants {
    private static final String diPasPackage = "com.belrobex.dixim.android.dipas";
    public static final String diPasServiceClass = diPasPackage + ".DiPasService";
    public static final String applicationPackage = BaseApplication.getAppPackageName();

    public static final String licenseStateChangeAction = applicationPackage + ".DiPasService.LICENSE_STATE_CHANGE_ACTION";
}

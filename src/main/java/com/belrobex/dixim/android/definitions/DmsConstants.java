/*
 * Names the DMS service and activity classes, builds four broadcast actions on applicationPackage
 * plus ".DmsService", and defines extra keys and eight state codes from 0 to 7. dmsActionPrefix
 * reads applicationPackage, so the app must be attached before first use.
 */
package com.belrobex.dixim.android.definitions;

public class DmsConstants {
    private static final String dmsPackage = "com.belrobex.dixim.android.dms";

    public static final String dmsServiceClass = dmsPackage + ".DmsService";

    public static final String dmsActivityClass = dmsPackage + ".DmsActivity";

    public static final String applicationPackage = BaseApplication.getAppPackageName();

    private static final String dmsActionPrefix = applicationPackage + ".DmsService";

    /**
     * Two actions use ".action." and two use ".notify." after the prefix; each full string must
     * match the receiver's filter exactly.
     */
    public static final String actionSuspendControlSettingChanged = dmsActionPrefix + ".action.SUSPEND_CONTROL_SETTING_CHANGED";

    public static final String actionStateChanged = dmsActionPrefix + ".action.STATE_CHANGED";

    public static final String actionLocalContentsCreated = dmsActionPrefix + ".notify.LOCAL_CONTENTS_CREATED";

    public static final String actionLocalContentsDeleted = dmsActionPrefix + ".notify.LOCAL_CONTENTS_DELETED";

    public static final String dmsStateKey = "dms_state";

    /**
     * The codes are consecutive from 0 to 7, so each value equals its name's suffix number.
     */
    public static final int stateCode0 = 0;
    public static final int stateCode1 = 1;
    public static final int stateCode2 = 2;
    public static final int stateCode3 = 3;
    public static final int stateCode4 = 4;
    public static final int stateCode5 = 5;
    public static final int stateCode6 = 6;
    public static final int stateCode7 = 7;

    public static final String dmsUdnKey = "dms_udn";

    public static final String autostartEnabledKey = "isAutostartEnabled";

    public static final String localContentsIdKey = "local_contents_id";

    public static final String localContentsPathKey = "local_contents_path";
}

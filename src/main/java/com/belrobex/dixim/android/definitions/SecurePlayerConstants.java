/*
 * Names the secure video player activity, three MIME type strings, option keys and other keys;
 * applicationPackage needs BaseApplication attached at class initialization.
 */
package com.belrobex.dixim.android.definitions;

public class SecurePlayerConstants {
    private static final String securePlayerPackage = "com.belrobex.dixim.android.secureplayer";

    public static final String videoPlayerActivity = securePlayerPackage + ".VideoPlayerActivity";

    public static final String mimeEncrypted = "application/x-dixim-encrypted";
    public static final String mimeDlDataEncrypted = "application/x-dixim-encrypted-dl-data";
    public static final String mimeDtcp1 = "application/x-dtcp1";

    /**
     * Option keys are the activity class name plus a suffix, e.g. the full class name followed by
     * ".OPTION_USER_AGENT", so renaming the activity changes both keys.
     */
    public static final String optionUserAgent = videoPlayerActivity + ".OPTION_USER_AGENT";
    public static final String optionRating = videoPlayerActivity + ".OPTION_RATING";

    public static final String moveContentsFileUdn = "MoveContentsFileUDN";

    public static final String vdmsRemoteDtcpIpPlay = "vdms_remote_dtcp_ip_play";

    public static final String applicationPackage = BaseApplication.getAppPackageName();
}

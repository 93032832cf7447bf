/*
 * Names DMP service and activity classes under one fixed package, along with broadcast actions,
 * keys and a service name. Actions built on applicationPackage differ per installed app and need
 * BaseApplication attached when this class initializes. disconnectDragdPlusAction is instead fixed
 * under playSePackage.
 */
package com.belrobex.dixim.android.definitions;

/**
 * DMP定数。
 */
public class DmpConstants {
    private static final String dmpPackage = "com.belrobex.dixim.android.dmp";

    public static final String playSePackage = "com.belrobex.dixim.android.play.se";

    public static final String dmpService = dmpPackage + ".DmpService";

    public static final String disconnectDragdPlusAction = playSePackage + ".ACTION.disconnectDragdPlus";

    public static final String applicationPackage = BaseApplication.getAppPackageName();

    /**
     * Action strings are case-sensitive: JOIN and LEAVE use upper case after ".ACTION.", while
     * pause and the update actions use mixed case, so a receiver must match each literal exactly.
     */
    public static final String actionJoin = applicationPackage + ".ACTION.JOIN";

    public static final String actionLeave = applicationPackage + ".ACTION.LEAVE";

    public static final String actionPause = applicationPackage + ".ACTION.pause";

    public static final String actionUpdateUpload = applicationPackage + ".ACTION.updateUpload";

    public static final String actionUpdateDownload = applicationPackage + ".ACTION.updateDownload";

    public static final String actionUpdateSecureDownload = applicationPackage + ".ACTION.updateSecureDownload";

    public static final String localPlayerTranslucentActivity = dmpPackage + ".LocalPlayerTranslucentActivity";

    public static final String relayActivity = dmpPackage + ".RelayActivity";

    public static final String didlObjectViewer = dmpPackage + ".DidlObjectViewer";

    public static final String bootupSplashActivity = dmpPackage + ".BootupSplashActivity";

    public static final String uploadService = dmpPackage + ".UploadService";

    public static final String downloadProgressActivity = dmpPackage + ".DownloadProgressActivity";

    public static final String uploadProgressActivity = dmpPackage + ".UploadProgressActivity";

    public static final String secureDownloadProgressActivity = dmpPackage + ".SecureDownloadProgressActivity";

    public static final String downloadService = dmpPackage + ".DownloadService";

    public static final String invokerKey = "invoker";

    public static final String nasControlName = "NASControl";

    public static final String selectResForDmrKey = "select_res_for_dmr";

    /**
     * Also used on its own by cdsBrowseServiceClass below, so renaming it changes that class name
     * too.
     */
    public static final String cdsBrowseServiceName = "CdsBrowseService";
    /**
     * Gives "com.belrobex.dixim.android.dmp.CdsBrowseService".
     */
    public static final String cdsBrowseServiceClass = dmpPackage + '.' + cdsBrowseServiceName;

    public static final String udnKey = "udn";

    public static final String connectToNasKey = "connectToNas";

    /**
     * Unlike the full action strings above, this has no package part.
     */
    public static final String actionPlaySuffix = ".ACTION.play";
}

package com.belrobex.dixim.android.nascontrol;

import com.belrobex.dixim.android.definitions.BaseApplication;

/**
 * Shared constants for NAS HTTP endpoints, JSON keys and text values, and for the app itself:
 * its package, actions and the keys it hands to the player app.
 */
public class NasConstants {

    // HTTP paths
    public static final String infoPath = "/info.php";
    public static final String fileUploadPath = "/file_upload";

    // JSON section keys
    public static final String nasInfoKey = "NASInfo";
    public static final String dmsInfoKey = "DMSInfo";
    public static final String vdmsInfoKey = "VDMSInfo";
    /**
     * If this section or its UDN is absent, parsing fails after the device was already set ACTIVE,
     * so the fetcher sets no UDN, does not retry and still reports completion.
     */
    public static final String diragInfoKey = "DiRAGInfo";
    public static final String webdInfoKey = "WEBDInfo";

    // JSON field keys
    public static final String hostNameKey = "hostName";
    public static final String capacityKey = "capacity";
    public static final String usedKey = "used";
    public static final String workgroupKey = "workgroup";
    public static final String ipAddressKey = "IPAddress";
    public static final String subnetMaskKey = "subnetMask";
    public static final String gatewayKey = "gateway";
    public static final String macAddressKey = "MACAddress";
    public static final String firmwareVersionKey = "firmwareVersion";
    public static final String productSerialKey = "productSerial";
    public static final String productInfoKey = "productInfo";
    /**
     * Read as an integer: 0 clears the device's notice flag and any other value, such as 1, sets
     * it.
     */
    public static final String noticeNewsKey = "noticeNews";

    // State keys and values
    public static final String stateKey = "state";
    public static final String runningValue = "running";
    public static final String stoppedValue = "stopped";
    public static final String freeValue = "free";
    public static final String friendlyNameKey = "friendlyName";
    public static final String udnKey = "UDN";

    // Device type key
    public static final String deviceTypeKey = "deviceType";

    public static final boolean IS_DEBUG = false;

    public static final String PLAY_PACKAGE = "com.belrobex.dixim.android.play.se";
    
    public static final String NAS_BASE_URL = "https://www.vendor.example/mediaplayer/nas/";

    public static final String APP_ID = BaseApplication.getAppPackageName();

    /**
     * For a package name of a.b this gives a.b.ACTION.JOIN, and ACTION_LEAVE gives
     * a.b.ACTION.LEAVE.
     */
    public static final String ACTION_JOIN = APP_ID + ".ACTION.JOIN";
    public static final String ACTION_LEAVE = APP_ID + ".ACTION.LEAVE";

    // 呼び出し元アプリのパッケージを示すキー。
    public static final String KEY_CALL_APP_PACKAGE = "call_app_package";

    // 呼び出し元アプリのバージョンを示すキー。
    public static final String KEY_CALL_APP_VERSION = "call_app_version";

    public static final String BOOTUP_ACTIVITY = "com.belrobex.dixim.android.dmp.BootupSplashActivity";
}

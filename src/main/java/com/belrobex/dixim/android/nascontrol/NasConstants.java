package com.belrobex.dixim.android.nascontrol;

/**
 * Shared constants for NAS HTTP endpoints, JSON keys, and text values.
 */
public class NasConstants {

    // HTTP paths
    public static final String infoPath = "/info.php";
    public static final String fileUploadPath = "/file_upload";

    // JSON section keys
    public static final String nasInfoKey = "NASInfo";
    /**
     * JSON keys are case-sensitive and must match the device's response exactly.
     */
    public static final String dmsInfoKey = "DMSInfo";
    public static final String vdmsInfoKey = "VDMSInfo";
    /**
     * NasInfoFetcher reads the UDN from this section.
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
     * Read as an int, where any nonzero value means new notices exist.
     */
    public static final String noticeNewsKey = "noticeNews";

    // State keys and values
    public static final String stateKey = "state";
    /**
     * Possible values of stateKey.
     */
    public static final String runningValue = "running";
    public static final String stoppedValue = "stopped";
    public static final String freeValue = "free";
    public static final String friendlyNameKey = "friendlyName";
    public static final String udnKey = "UDN";

    // Device type key
    public static final String deviceTypeKey = "deviceType";
}

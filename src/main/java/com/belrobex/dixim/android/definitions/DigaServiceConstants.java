/*
 * Names the tuner and transfer service classes, keys, quality mode codes, bitrates and two DIDL
 * property lists; DidlFilter merges both lists into its filter string.
 */
package com.belrobex.dixim.android.definitions;

public class DigaServiceConstants {
    private static final String digaPackage = "com.belrobex.dixim.android.digaservice";

    public static final String tunerServiceClass = digaPackage + ".TunerService";

    public static final String transferServiceClass = digaPackage + ".TransferService";

    public static final String keyIpplTvType = "keyIPPLTVType";

    public static final String recordedCdsObjectId = "recorded_cds_object_id";

    public static final String recordQuality = "record_quality";

    public static final int invalidValue = -1;
    public static final int zeroValue = 0;
    public static final int oneValue = 1;
    public static final String modeStandard = "MS";
    public static final String modeHd = "MHD";
    public static final String modeVga = "MVGA";
    /**
     * bitrateHigh is exactly twice bitrateLow; no unit is stated here.
     */
    public static final int bitrateHigh = 750000;
    public static final int bitrateLow = 375000;

    /**
     * These arrays are not compile-time constants, so reading either one initializes this class,
     * including applicationPackage, which throws if BaseApplication is not yet attached.
     */
    public static final String[] pxnResourceProperties = {
            "res@pxn:ChapterList",
            "res@pxn:EasyTransfer",
            "res@pxn:CopyCount",
            "res@pxn:VgaContentVideoBitrate",
            "res@pxn:VgaContentProtocolInfo",
            "res@pxn:VgaContentDuration",
            "res@pxn:VgaContentCleartextSize",
            "res@pxn:VgaContentUri",
            "res@pxn:HDResCount",
            "res@pxn:HDContentVideoBitrate",
            "res@pxn:HDContentProtocolInfo",
            "res@pxn:HDContentUri",
    };

    public static final String[] extraProperties = {
            "pxn:ippltvEnable",
            "vli:playitemNum",
    };

    public static final String applicationPackage = BaseApplication.getAppPackageName();
}

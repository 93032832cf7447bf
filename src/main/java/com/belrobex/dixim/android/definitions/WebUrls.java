/*
 * Builds web page locations from two private base hosts, each ending in '/', plus relative page
 * paths. Accessors return either a stored base or a base joined with one page path by plain
 * concatenation. Page paths carry no leading '/', so each join yields a single slash.
 */
package com.belrobex.dixim.android.definitions;

public class WebUrls {
    private static final String portalHome = "https://www.service.example/";
    private static final String vendorHome = "https://www.vendor.example/";
    /**
     * Derived bases append a path that ends in '/', so they keep the same join rule.
     */
    private static final String dxplayAndroidBase = vendorHome + "dxplay_android/";
    private static final String dxplayAndroidPath = "dxplay_android/";
    private static final String serviceBase = portalHome + "sp/service/";
    public static final String servicePath = "sp/service/";
    private static final String diximNetBase = vendorHome + "diximnet/";
    private static final String diximPlaySupportBase = vendorHome + "diximplay/support/";

    /**
     * Page constants are relative paths; in this class only supportPage, diximIdPage and
     * agreementPage are joined to a base, and the others are only exposed as constants.
     */
    public static final String supportPage = "support/index.htm";
    public static final String nasPage = "diximplay/nas/index.html";
    public static final String diximIdPage = "diximid/index.htm";
    public static final String agreementPage = "sp/agreement/index.htm";
    public static final String indexPage = "index.html";
    public static final String activatePage = "support/activate.htm";
    public static final String checkPage = "sp/support/check_2_android.htm";
    public static final String howtoAndroidPage = "sp/service/howto_android.htm";
    public static final String networkHelpPage = "network/index.htm";
    public static final String autoDownloadHowtoPage = "howto/autodl.htm";
    public static final String termsPrivacyPath = "terms/privacy/";

    public static final String supportPlayAndroidUrl = "https://support.vendor.example/diximplay_android/?p=43";

    public static String portalHomeUrl() {
        return portalHome;
    }

    public static String serviceUrl() {
        return serviceBase;
    }

    public static String diximNetUrl() {
        return diximNetBase;
    }

    public static String dxplayAndroidUrl() {
        return dxplayAndroidBase;
    }

    public static String diximPlaySupportUrl() {
        return diximPlaySupportBase;
    }

    public static String vendorHomeUrl() {
        return vendorHome;
    }

    public static String supportUrl() {
        return supportPlayAndroidUrl;
    }

    /**
     * Joins portalHome with the page, e.g. portalHome plus "diximid/index.htm".
     */
    public static String diximIdUrl() {
        return portalHome + diximIdPage;
    }

    public static String agreementUrl() {
        return portalHome + agreementPage;
    }

    /**
     * Appends errorCode to the query unchanged, e.g. code E12 gives the dxplay_android base plus
     * "support/index.htm?error=E12".
     */
    public static String errorSupportUrl(String errorCode) {
        return dxplayAndroidBase + supportPage + "?error=" + errorCode;
    }
}

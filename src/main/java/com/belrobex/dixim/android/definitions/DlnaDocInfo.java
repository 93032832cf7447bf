/*
 * Builds a DLNA header string once at class initialization and serves it through getDlnaHeader;
 * the four version ints are separate fixed values.
 */
package com.belrobex.dixim.android.definitions;

public class DlnaDocInfo {
    private static final String dlnaDocVersion = "DLNADOC/1.51";

    public static final int rendererVersion = 1;
    public static final int serverVersion = 1;
    public static final int controllerVersion = 1;
    public static final int playerVersion = 1;

    private static final String dlnaHeader = buildDlnaHeader();

    /**
     * Joins three tokens with spaces, giving "DLNADOC/1.51 UPnP/1.0 JLABSDOC/1.0 DLPARA/2.0" with
     * UpnpHeaders.serverHeader in the middle.
     */
    private static String buildDlnaHeader() {
        return dlnaDocVersion + ' ' + UpnpHeaders.serverHeader + ' ' + "DLPARA/2.0";
    }

    public static String getDlnaHeader() {
        return dlnaHeader;
    }
}

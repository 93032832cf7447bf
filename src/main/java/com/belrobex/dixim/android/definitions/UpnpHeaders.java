/*
 * Two fixed UPnP header strings; DlnaDocInfo embeds serverHeader in its header.
 */
package com.belrobex.dixim.android.definitions;

public class UpnpHeaders {
    public static final String serverHeader = "UPnP/1.0 JLABSDOC/1.0";

    public static final String plrHeaderPrefix = "X_JLABS_PLR:";
}

/*
 * Names the secure download service class in its package and a ".SecureContents" suffix string.
 */
package com.belrobex.dixim.android.definitions;

public class SecureDownloaderConstants {
    private static final String securePackage = "com.belrobex.dixim.android.securedownloader";

    public static final String secureDownloadServiceClass = securePackage + ".SecureDownloadService";

    public static final String secureContentsSuffix = ".SecureContents";
}

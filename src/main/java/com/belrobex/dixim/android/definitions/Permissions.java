/*
 * Picks arrays of runtime permission names by SDK level, splitting at Android 13 (TIRAMISU, API
 * 33).
 */
package com.belrobex.dixim.android.definitions;

import android.Manifest;
import android.os.Build;

public class Permissions {
    private static final String[] readStoragePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    public static String[] getNotificationPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Each call on API 33 and above builds a new array, so callers may change it freely.
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        } else {
            return new String[]{""};
        }
    }

    public static String[] getMediaPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            // Returns the one shared static array on every call, so a caller that writes into it
            // alters later results.
            return readStoragePermissions;
        }
    }
}

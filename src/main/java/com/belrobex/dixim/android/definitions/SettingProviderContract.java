/*
 * Defines a settings provider authority from the app package, plus a player_settings table URI
 * with its name and data columns.
 */
package com.belrobex.dixim.android.definitions;

import android.content.ContentResolver;
import android.net.Uri;

public class SettingProviderContract {
    public static final String settingProviderAuthority = BaseApplication.getAppPackageName() + ".SettingProvider";

    public static final class PlayerSettingsContract {
        public static final String tablePlayerSettings = "player_settings";

        public static final Uri contentUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(settingProviderAuthority)
                .path(tablePlayerSettings)
                .build();

        public static final String columnName = "name";
        public static final String columnData = "data";
    }
}

/*
 * Names the video, music and image player activities under one fixed player package;
 * applicationPackage is read from BaseApplication at class initialization, which requires the app
 * to be attached first.
 */
package com.belrobex.dixim.android.definitions;

/**
 * Player定数。
 */
public class PlayerConstants {
    private static final String playerPackage = "com.belrobex.dixim.android.player";

    public static final String videoPlayerActivity = playerPackage + ".VideoPlayerActivity";

    public static final String musicPlayerActivity = playerPackage + ".MusicPlayerActivity";

    public static final String imageViewerActivity = playerPackage + ".ImageViewerActivity";

    public static final String applicationPackage = BaseApplication.getAppPackageName();
}

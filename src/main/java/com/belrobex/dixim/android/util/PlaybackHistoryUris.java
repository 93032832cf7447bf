/*
 * Builds the content URIs for the video, music and photo history tables that PlaybackHistoryDb
 * reads and writes.
 */
package com.belrobex.dixim.android.util;

import android.net.Uri;

import com.belrobex.dixim.android.definitions.DmpConstants;

public class PlaybackHistoryUris {
	private static final String SCHEME_CONTENT = "content://";
	/**
	 * The authority is the application package followed by .SettingProvider, so all three tables
	 * live in one provider.
	 */
	private static final String AUTHORITY = DmpConstants.applicationPackage + ".SettingProvider";
	
	public static final Uri VIDEO_HISTORY_URI = Uri.parse(SCHEME_CONTENT + PlaybackHistoryUris.AUTHORITY + "/video_playback_history");
	public static final Uri MUSIC_HISTORY_URI = Uri.parse(SCHEME_CONTENT + PlaybackHistoryUris.AUTHORITY + "/music_playback_history");
	public static final Uri PHOTO_HISTORY_URI = Uri.parse(SCHEME_CONTENT + PlaybackHistoryUris.AUTHORITY + "/photo_playback_history");
}

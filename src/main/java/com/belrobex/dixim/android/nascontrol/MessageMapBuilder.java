/*
 * Reads ten dialog strings from the app's string resources through a Context and returns them in a
 * new map, keyed by the same ten key strings that PermissionHelper checks before it accepts a
 * message provider.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MessageMapBuilder {
	/**
	 * ダイアログで使う文言のキー。
	 * @see #buildMessages(Context)
	 */
	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_NOTICE_TITLE = "noticeTitle";
	private static final String KEY_NOTICE_DESC_HEADER = "noticeDescHeader";
	private static final String KEY_NOTICE_DESC_STORAGE = "noticeDescStorage";
	private static final String KEY_NOTICE_DESC_MEDIA = "noticeDescMedia";
	private static final String KEY_NOTICE_DESC_NOTIFICATION = "noticeDescNotification";
	private static final String KEY_NOTICE_DESC_FOOTER = "noticeDescFooter";
	private static final String KEY_DENIED_MSG = "deniedMsg";
	private static final String KEY_RESTART_MSG = "restartMsg";
	private static final String KEY_RESET_MSG = "resetMsg";

	/**
	 * Returns null when context is null; otherwise every key maps to the resource text resolved
	 * for the context's current configuration at call time, so a later call can yield different
	 * strings after a locale change.
	 */
	public static Map<String, String> buildMessages(Context context) {
		if (context == null) {
			return null;
		}
		Map<String, String> messages = new HashMap<String, String>();
		messages.put(KEY_APP_NAME, context.getString(AppResources.StringIds.appName));
		messages.put(KEY_NOTICE_TITLE, context.getString(AppResources.StringIds.noticeTitle));
		// The header resource is a format string whose argument is the app name, so the header is
		// filled in here and readers of the map get finished text.
		messages.put(KEY_NOTICE_DESC_HEADER, context.getString(AppResources.StringIds.noticeDescHeader, context.getString(AppResources.StringIds.appName)));
		messages.put(KEY_NOTICE_DESC_STORAGE, context.getString(AppResources.StringIds.noticeDescStorage));
		messages.put(KEY_NOTICE_DESC_MEDIA, context.getString(AppResources.StringIds.noticeDescMedia));
		messages.put(KEY_NOTICE_DESC_NOTIFICATION, context.getString(AppResources.StringIds.noticeDescNotification));
		messages.put(KEY_NOTICE_DESC_FOOTER, context.getString(AppResources.StringIds.noticeDescFooter));
		messages.put(KEY_DENIED_MSG, context.getString(AppResources.StringIds.deniedMsg));
		messages.put(KEY_RESTART_MSG, context.getString(AppResources.StringIds.restartMsg));
		messages.put(KEY_RESET_MSG, context.getString(AppResources.StringIds.resetMsg));
		return messages;
	}
}

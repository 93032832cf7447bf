package com.belrobex.dixim.android.nascontrol;

import com.belrobex.dixim.android.definitions.BaseApplication;

public class NasConstants2 {
	public static final boolean IS_DEBUG = false;

	public static final String PLAY_PACKAGE = "com.belrobex.dixim.android.play.se";
	
	public static final String NAS_BASE_URL = "https://www.vendor.example/mediaplayer/nas/";

	/**
	 * Read once when this class is first loaded. The two actions below derive from it, for example
	 * "<package>.ACTION.JOIN".
	 */
	public static final String APP_ID = BaseApplication.getAppPackageName();

	public static final String ACTION_JOIN = APP_ID + ".ACTION.JOIN";
	public static final String ACTION_LEAVE = APP_ID + ".ACTION.LEAVE";

	// 呼び出し元アプリのパッケージを示すキー。
	public static final String KEY_CALL_APP_PACKAGE = "call_app_package";

	// 呼び出し元アプリのバージョンを示すキー。
	public static final String KEY_CALL_APP_VERSION = "call_app_version";

	public static final String BOOTUP_ACTIVITY = "com.belrobex.dixim.android.dmp.BootupSplashActivity";
}

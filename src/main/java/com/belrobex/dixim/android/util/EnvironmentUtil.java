/*
 * Manages private per-app working directories and a device identifier. Each DataHome except NONE
 * maps to a fixed name given to Context.getDir. getHwid derives an id from the Wi-Fi MAC or an
 * encoded Android ID and stores it in that directory. migrateDatabase copies db_post into one home
 * from another, and deleteOldData wipes the OLD home.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class EnvironmentUtil {

	public static final int STATUS_FAILED = 0;
	public static final int STATUS_EXISTS = 1;
	public static final int STATUS_NOT_FOUND = 2;
	public static final int STATUS_MOVED = 3;

	public static final String HWID_KEY = "hwid";
	public static final String DTCP_KEY = "dtcp_key";

	/**
	 * Base name; the three per-home names add a suffix to it, and OLD uses it as is.
	 */
	public static final String WORK_DIR_OLD = "cm_work";
	public static final String WORK_DIR_DMP = WORK_DIR_OLD + "_dmp";
	public static final String WORK_DIR_DMS = WORK_DIR_OLD + "_dms";
	public static final String WORK_DIR_PLAYER = WORK_DIR_OLD + "_player";

	public static final String DB_POST_NAME = "db_post";

	public enum DataHome {
		DMP,
		DMS,
		PLAYER,
		OLD,
		NONE
	}
	public static final String HEX_DIGITS = "0123456789abcdefABCDEF";

	private static final String DTCP_KEY_SECUREPLAYER = DTCP_KEY + "_secureplayer";

	/**
	 * Turns a hex Android ID into 12 printable characters: six from the high 32 bits, then six
	 * from the low 32 bits, each half read six bits at a time from its low end. Null or non-hex
	 * input gives null. Example: "1" parses to 1, so the high half gives six ' ' characters and
	 * the low half gives '!' (1 + 32) followed by five ' '.
	 */
	public static String encodeAndroidId(String androidId) {

		if (androidId == null) {
			return null;
		}
		// longValue keeps only the low 64 bits of the parsed number, so hex longer than 16 digits
		// loses its upper digits.
		try {
			// 16進表現のandroidIdをlongに変換
			long longValue = new BigInteger(androidId, 16).longValue();
			// 下から32ビット、上から32ビットに分割
			long longValue_H = longValue >>> 32;
			long longValue_L = longValue & 0xffffffffl;

			StringBuilder sb = new StringBuilder();
			// 上位32ビットを上位2ビット切捨て6ビットごとの6文字の符号化文字に変換
			for (int i=0;i<5;i++) {
				sb.append(toEncodingChar(longValue_H & 0x3f));
				longValue_H = longValue_H >>> 6;
			}
			// Five 6-bit steps use 30 of the 32 bits, so only 2 remain and this character is
			// always code 32 to 35.
			sb.append(toEncodingChar(longValue_H & 0x3));
			// 下位32ビットを上位2ビット切捨て6ビットごとの6文字の符号化文字に変換
			for (int i=0;i<5;i++) {
				sb.append(toEncodingChar(longValue_L & 0x3f));
				longValue_L = longValue_L >>> 6;
			}
			sb.append(toEncodingChar(longValue_L & 0x3));
			return sb.toString();
		} catch (NumberFormatException e) {
			Log.e("EnvironmentUtil", "android id: parse radix error");
			return null;
		}
	}

	private static char toEncodingChar(long ch) {
		// 6ビットのlongを32足して符号化（ASCIIコードとして扱う）した文字に変換
		return (char) (ch + 32);
	}

	/**
	 * 個人識別IDを取得します.<br>
	 * wifiのMACアドレスを取得し、hwidファイルへ保存します<br>
	 * MACアドレスが取得できない場合は、AndroidIDを変換したものを使用します<br>
	 * hwidファイルの内容を返します。<br>
	 *
	 * @param context コンテキスト
	 * @param dataHome データ保存領域
	 * @return 個人識別ID。取得に失敗した場合はnull
	 */
	public static String getHwid(Context context, DataHome dataHome) {
		if (null == context) {
			return null;
		}

		// MACアドレスの取得
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiMgr.getConnectionInfo();
		// Separators such as ':' are dropped, leaving only hex digits; a null MAC stays null and
		// takes the fallback below.
		String hwid = stripNonHex(info.getMacAddress());

		// MACアドレスが取得できない場合AndroidIDを変換したものを使用
		if (hwid == null || hwid.equals("020000000000")) {
			// A stripped MAC equal to this constant is treated the same as a missing one.
			hwid = getDeviceIdFromAndroidId(context);
		}

		String path = EnvironmentUtil.getDataHomePath(context, dataHome);
		if (path == null || path.equals("")){
			return null;
		}
		File saveDir = new File(path);
		try {
			if (!saveDir.exists()) {
				saveDir = context.getDir(getDirNameFor(dataHome), Context.MODE_PRIVATE);
			}

			// The method returns the hwid file's content after this step, not the local hwid. With
			// no usable hwid nothing is written, and any earlier stored value is still read back.
			if (hwid != null && !hwid.equals("")) {
				FileUtil.writeFileIfAbsent(saveDir, HWID_KEY, hwid);
			}
			return FileUtil.readFileToString(saveDir, HWID_KEY);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getDeviceIdFromAndroidId(Context context) {
		String hwid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return encodeAndroidId(hwid);
	}

	/**
	 * Each character outside HEX_DIGITS is removed everywhere it occurs, so later repeats of that
	 * character find nothing left to remove.
	 */
	private static String stripNonHex(String s) {
		if (s == null) {
			return null;
		}

		String strip = s.toString();
		for (char c: s.toCharArray()) {
			if (HEX_DIGITS.indexOf(c) < 0) {
				strip = removeChar(strip, c);
			}
		}
		return strip;
	}

	private static String removeChar(String s, char ch) {
		int i = s.indexOf(ch);
		while (i != -1) {
			String leftPart = s.substring(0, i);
			String rightPart = s.substring(i + 1);
			s = leftPart + rightPart;
			i = s.indexOf(ch);
		}
		return s;
	}

	/**
	 * プライベートデータ保存領域をDataHome単位で取得します.<br>
	 *
	 * @param context コンテキスト
	 * @param dataHome データ保存領域
	 * @return 保存領域の絶対パス。取得に失敗した場合はnull
	 */
	public static String getDataHomePath(Context context, DataHome dataHome) {
		// NONE makes getDirNameFor throw, and the catch turns that, or any getDir failure, into
		// null.
		try {
			File saveDir = context.getDir(getDirNameFor(dataHome) , Context.MODE_PRIVATE);
			return saveDir.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only DMP, DMS and PLAYER are collected, in that order, which is also the order
	 * migrateDatabase searches; a home that cannot be resolved is logged and skipped.
	 */
	public static List<String> getAllDataHomePaths(Context context) {
		List<String> pathList = new ArrayList<String>();
		for (DataHome home : new DataHome[]{DataHome.DMP, DataHome.DMS, DataHome.PLAYER}) {
			String path = getDataHomePath(context, home);
			if (path != null && ! path.equals("")) {
				pathList.add(path);
			} else {
				Log.e("EnvironmentUtil","getPrivateDataHomeAllDir:get PrivateDataHome error." + home);
			}
		}
		return pathList;
	}

	private static String getDirNameFor(DataHome dataHome) {
		String dirName = null;
		switch (dataHome) {
			case DMP:		dirName = WORK_DIR_DMP;			break;
			case DMS:		dirName = WORK_DIR_DMS;			break;
			case PLAYER:	dirName = WORK_DIR_PLAYER;		break;
			case OLD:		dirName = WORK_DIR_OLD;			break;
			default:		throw new IllegalArgumentException("invalid ACTIVATE_DATA_HOME.");
		}
		return dirName;
	}

	/**
	 * DataHomeのディレクトリが存在しなければ作成します。<br>
	 *
	 * @param context コンテキスト
	 * @param dataHome データ保存領域
	 * @return ディレクトリが存在することを示す値。作成に失敗した場合はfalse。
	 */
	public static boolean ensureDataHome(Context context, DataHome dataHome) {
		if (context == null) {
			return false;
		}
		File savedir = null;
		try {
			savedir = context.getDir(getDirNameFor(dataHome), Context.MODE_PRIVATE);
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (savedir == null) {
			return false;
		}
		if (! savedir.exists()) {
			// Existence is rechecked instead of trusting the result of mkdirs, so a directory
			// created elsewhere in the meantime still counts as success.
			savedir.mkdirs();
			if (!savedir.exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 指定パスのディレクトリが存在しなければ作成します。
	 * @param path パス
	 * @return ディレクトに存在することを示す値。作成に失敗した場合はfalse。
	 */
	public static boolean ensureDir(String path) {
		if (path == null) {
			return false;
		}

		File savedir = new File(path);
		if (!savedir.exists()) {
			savedir.mkdirs();
			if (!savedir.exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns STATUS_EXISTS if the home already has db_post. Returns STATUS_FAILED if its path
	 * cannot be resolved (new File(null) throws and is caught) or a copy leaves no file. Returns
	 * STATUS_MOVED after copying from the first other home that has the file, and STATUS_NOT_FOUND
	 * otherwise. Example: DMS lacking db_post while DMP has one copies from DMP.
	 */
	public static int migrateDatabase(Context context, DataHome dataHome) {
		File saveDir = null;
		File postDBFile = null;
		try {
			saveDir = new File(getDataHomePath(context, dataHome));
			postDBFile = new File(saveDir, DB_POST_NAME);

			if (postDBFile.exists()) {
				return EnvironmentUtil.STATUS_EXISTS;
			}
		} catch (Exception e) {
			return EnvironmentUtil.STATUS_FAILED;
		}
		// 他のDataHomeにdb_postがあればコピーする
		List<String> pathList = getAllDataHomePaths(context);
		for (String path : pathList) {
			File targetDir = new File(path);
			if (targetDir.getAbsolutePath().equals(saveDir.getAbsolutePath())) {
				continue;
			}
			// Missing other homes are created here as a side effect; one that still does not
			// appear is skipped.
			if (! targetDir.exists()) {
				targetDir.mkdirs();
				if (! targetDir.exists()) {
					continue;
				}
			}
			File sourceDBFile = new File(targetDir, DB_POST_NAME);
			if (sourceDBFile.exists()) {
				FileUtil.copyFile(sourceDBFile, postDBFile);
				if (postDBFile.exists()) {
					return EnvironmentUtil.STATUS_MOVED;
				}
				// A failed copy ends the search, and later homes are not tried.
				return EnvironmentUtil.STATUS_FAILED;
			}
		}
		return EnvironmentUtil.STATUS_NOT_FOUND;
	}

	public static void deleteOldData(Context context) {
		// getDataHomePath goes through Context.getDir, which creates the directory if it is
		// absent, so OLD is created first when it did not exist.
		File oldDir = new File(EnvironmentUtil.getDataHomePath(context, DataHome.OLD));
		FileUtil.deleteRecursively(oldDir);
	}
}

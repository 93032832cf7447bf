/*
 * Checks whether a separate player package is installed and how new it is, and shows a dialog that
 * sends the user to a download page. getInstalledVersionCode returns the package's version code,
 * or -1 if it is missing. getPlayAppLevel maps that result to three levels.
 */
package com.belrobex.dixim.android.nascontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class PlayAppHelper {

	/**
	 * 指定されたアプリケーションパッケージのバージョンコードを取得する。
	 * @param packageName パッケージ名
	 * @return バージョンコード。指定されたパッケージがインストールされていない場合は-1
	 */
	private static int getInstalledVersionCode(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = null;
		try {
			// Throws NameNotFoundException for a missing package, which jumps straight to the -1
			// return; the returned info is not used.
			pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			packages = pm.getInstalledPackages(0);
			// Scans every installed package for a matching name; if none matches, the loop ends
			// and -1 is returned.
			for(PackageInfo pack : packages){
                if(pack.packageName.equals(packageName)){
                	return pack.versionCode;
                }
            }
		} catch (PackageManager.NameNotFoundException e1) {
			// インストールされていない
		}
		return -1;
	}

	/**
	 * Play for SEの有無・バージョンをチェックする。
	 * @return	-1: 未導入
	 *           1: 3.0.0 (300000) 未満
	 *           2: 3.0.0 (300000) 以上
	 */
	public static int getPlayAppLevel(Context context){
		// Example: version code 299999 gives level 1, 300000 gives level 2, and a missing package
		// gives -1.
		int ret = getInstalledVersionCode(context, "com.belrobex.dixim.android.play.se");
		if(ret < 0)
			return ret;
		if(ret >= 300000)
			return 2;
		
		return 1;
		
	}

	public static void showDownloadDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(AppResources.StringIds.APP_NAME);
		builder.setMessage(AppResources.StringIds.PLAY_APP_REQUIRED);
		builder.setPositiveButton(AppResources.StringIds.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the download page in whichever app handles a view intent for that web
				// address.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.vendor.example/player/nas/"));
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton(AppResources.StringIds.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

}

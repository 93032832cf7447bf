/*
 * Checks package relationships and availability. One method compares sharedUserId values between
 * this app and another package. Two methods probe for service classes by name in this process's
 * class loader. One method reports whether PackageManager knows a package name.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils
{
    /**
     * アプリが他のアプリと同一の shareUserId を持つかをチェック.
     * 
     * @param context
     *            this.
     * @param packageName
     *            チェック対象のパッケージ名.
     * @return true ... shareUserId が一致.
     */
    public static boolean isSameSharedUser(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo ownInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo otherInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // Both sharedUserId values must be non-null and non-empty before they are compared, so
            // two apps with no shared user never count as a match.
            if ((ownInfo.sharedUserId != null) && (!ownInfo.sharedUserId.equals("")))
            {
                if ((otherInfo.sharedUserId != null) && (!otherInfo.sharedUserId.equals("")))
                {
                    if (ownInfo.sharedUserId.equals(otherInfo.sharedUserId))
                    {
                        return true;
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException ignore)
        {
        }
        return false;
    }

    /** DmsService が存在するかをチェック. true ... 存在する. */
    public static boolean isDmsServiceAvailable()
    {
        try
        {
            // This only shows whether the class can be loaded in this process, not whether a
            // separate package is installed.
            Class.forName("com.belrobex.dixim.android.dms.DmsService");
            return true;
        }
        catch (Exception e)
        {
            // アンインストール済みと判定.
            return false;
        }
    }

    /** RemoteAccessService が存在するかをチェック. true ... 存在する. */
    public static boolean isRemoteAccessServiceAvailable()
    {
        try
        {
            Class.forName("com.belrobex.dixim.android.remoteaccess.RemoteAccessService");
            return true;
        }
        catch (Exception e)
        {
            // アンインストール済みと判定.
            return false;
        }
    }

    /**
     * 指定されたパッケージがインストールされているかを確認する.
     * 
     * @param context
     *            Context.
     * @param packageName
     *            パッケージ名.
     * @return インストールされている場合は true, そうでない場合 false.
     */
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try
        {
            // NameNotFoundException is the only signal of absence. Any returned ApplicationInfo
            // counts as installed.
            appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appInfo = null;
        }
        return appInfo != null;
    }
}

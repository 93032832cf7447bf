package com.belrobex.dixim.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * ブロードキャスト処理.
 */
public class BroadcastUtils
{

    /**
     * すべてのパッケージからの送信が可能な Receiver の登録。 Exported が明示的に指定されないと SecurityException が発生する.
     * 
     * @param context
     *            コンテキスト.
     * @param receiver
     *            レシーバ.
     * @param filter
     *            フィルタ.
     * @return 受信.
     */
    public static Intent registerExported(@androidx.annotation.NonNull Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        // The three-argument registerReceiver with an export flag exists only from API 33. Older
        // releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        // Below API 33 no flag can be passed, and a receiver registered at run time accepts
        // broadcasts from other packages.
        return context.registerReceiver(receiver, filter);
    }

    /**
     * 外部パッケージからの送信を受け付けない Receiver の登録。 Exported が明示的に指定されないと SecurityException が発生する.
     * 
     * @param context
     *            コンテキスト.
     * @param receiver
     *            レシーバ.
     * @param filter
     *            フィルタ.
     * @return 受信.
     */
    public static Intent registerNotExported(@androidx.annotation.NonNull Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // Below API 33 this receiver accepts other packages' broadcasts too. The not-exported
        // limit applies only from API 33 on.
        return context.registerReceiver(receiver, filter);
    }

    /**
     * レシーバの Exported 制限なし(旧式)の登録。旧式の動作に従うが Exported が明示的に指定されないと Lint 警告が発生する.
     * 
     * @param context
     *            コンテキスト.
     * @param receiver
     *            レシーバ.
     * @param filter
     *            フィルタ.
     * @return 受信.
     */
    public static Intent registerLegacy(@androidx.annotation.NonNull Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        // No export flag is passed on any API level.
        return context.registerReceiver(receiver, filter);
    }

    /**
     * パーミッション指定なしのブロードキャスト送信.
     * 
     * @param context
     *            Context.
     * @param intent
     *            送信 Intent.
     */
    public static void sendBroadcast(@androidx.annotation.NonNull Context context, Intent intent)
    {
        // No permission and no target package are set, so any matching receiver may get the
        // intent.
        context.sendBroadcast(intent);
    }

    /**
     * 自アプリへのブロードキャスト送信. Android 13 以降 RECEIVER_EXPORTED 以外が指定されたレシーバに対してはパッケージ名の指定が必要（指定なしだと無視される）.
     * 
     * @param context
     *            Context.
     * @param intent
     *            送信 Intent.
     */
    public static void sendPackageBroadcast(@androidx.annotation.NonNull Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // This changes the caller's Intent in place, so the package stays set after the call.
            // Before API 33 the intent goes out without a package.
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * パーミッション指定なしのブロードキャスト送信. Lint が検知しないように、レガシーであることを明示する.
     * 
     * @param context
     *            Context.
     * @param intent
     *            送信 Intent.
     */
    public static void sendBroadcastLegacy(@androidx.annotation.NonNull Context context, Intent intent)
    {
        // Same call as sendBroadcast; only the method name differs.
        context.sendBroadcast(intent);
    }
}

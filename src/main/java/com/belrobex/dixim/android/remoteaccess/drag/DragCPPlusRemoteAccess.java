/*
 * Wraps a native remote-access library in static Java methods. Loading the class loads the library
 * and runs its class init. Each public method then forwards to a matching native call and returns
 * the result unchanged. Two process-wide fields link the Java and native sides: the
 * certificate/ticket provider set by initialize, and the status listener set by startRasys. The
 * private callbacks hand these out when native code calls back. initialize and release set and
 * clear the provider, and startRasys and stopRasys do the same for the listener. Beyond the plain
 * variant, it adds initializePlus and serviceInitPlus.
 */
package com.belrobex.dixim.android.remoteaccess.drag;

import com.belrobex.dixim.android.remoteaccess.WolInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and no method reads instance state, so the class is used without creating
 * objects.
 */
public final class DragCPPlusRemoteAccess {

    //==================================================================================================================
    // JNI メソッド
    //==================================================================================================================

    private static native boolean nativeClassInit();

    private static native void nativeFinalize();

    private static native boolean nativeInitialize(String serial);

    private static native boolean nativeInitializePlus(String serial);

    private static native List<DragDeviceInfo> nativeGetRemoteDeviceInfoList();

    private static native boolean nativeConnectToDms(String remoteUdn);

    private static native boolean nativeDeleteDms(String udn);

    private static native boolean nativeLrsysStart();

    private static native boolean nativePrepareRegistration();

    private static native boolean nativeRasysStart();

    private static native void nativeLrsysStop();

    private static native void nativeRasysStop();

    private static native String nativeGetLocalHostName();

    private static native String nativeServiceInit(int port);
    
    /**
     * Unlike nativeServiceInit, this returns a list of strings rather than a single string.
     */
    private static native ArrayList<String> nativeServiceInitPlus(int port);

    private static native void nativeServiceFree();

    private static native boolean nativeDisconnectFromDms(String udn);

    private static native WolInfo nativeGetWakeupInfo(String udn);

    private static native boolean nativeSetAndroidLogHandler();

    private static native void nativeSetDuLogConfig(String confString);

    private static native void nativeSetRatunLogConfig(String file, int size);

    private static native void nativeSetLogLevel(int logLevel);

    private static native int nativeGetAuthInfoStatus();

    private static native int nativeGetLastError();

    //==================================================================================================================
    // イベントリスナーインターフェース
    //==================================================================================================================

    /**
     * 接続状態変化通知用のリスナー
     */
    public interface ConnectStatusListener {
        /**
         * 接続状態変化通知
         * 
         * @param status 接続状態
         */
        public void statusChanged(int status);
    }

    /**
     * 証明書供給プロバイダ
     */
    public interface TicketCertProvider {
        /**
         * 証明書の譲渡。 証明書が不要になるまで解放されることがないようプロバイダ側でキャッシュしている証明書を渡すこと。
         * 
         * @return プロバイダが保持する証明書データ列
         */
        public List<byte[]> loadCertificates();

        /**
         * チケットの譲渡。
         * 
         * @return チケット
         */
        public byte[] loadTicket();
    };

    //==================================================================================================================
    // 本体
    //==================================================================================================================

    /** イベントリスナー */
    private static ConnectStatusListener statusListener = null;

    /** 証明書供給プロバイダ */
    private static TicketCertProvider ticketProvider = null;

    /**
     * JNIクラス初期化
     */
    static {
        // Runs once, when the class is first initialized; if the library cannot be found,
        // loadLibrary throws UnsatisfiedLinkError, class initialization fails, and later uses of
        // the class fail as well.
        System.loadLibrary("dixim_remoteaccessplus_jni");
        // Must come after loadLibrary, because a native method can only be bound once its library
        // is loaded.
        DragCPPlusRemoteAccess.nativeClassInit();
    }

    /**
     * 初期化。証明書供給プロバイダを保持してから初期化する。
     * 
     * @param serial シリアル
     * @param provider 証明書供給プロバイダ
     */
    public static boolean initialize(String serial, TicketCertProvider provider) {
        // The provider is stored before the native call so that onCertLoad and onTicketLoad, if
        // reached during native initialization, find it instead of returning null; passing null is
        // accepted and makes both callbacks return null.
        ticketProvider = provider;
        // The provider stays stored even when this returns false; only release clears it.
        return nativeInitialize(serial);
    }

    /**
     *  
     * UPnP拡張依存の初期化
     * 
     */
    public static boolean initializePlus(String serial) {
    	// Stores no provider, so ticketProvider keeps whatever an earlier initialize set, and the
    	// callbacks return null if none was set.
    	return nativeInitializePlus(serial);
    }
    

    /**
     * 終了。証明書供給プロバイダも解放する。
     */
    public static void release() {
        // The native side is finalized before the provider is cleared, so callbacks made while
        // finalizing can still reach it.
        nativeFinalize();
        // From here on, onCertLoad and onTicketLoad return null until initialize runs again; the
        // status listener is left alone and is cleared by stopRasys instead.
        ticketProvider = null;
    }

    /**
     * 指定DMSへ接続する
     * 
     * @param udn アクセス先レコーダUDN
     * @return true→成功、false→失敗
     */
    public static boolean connectToDms(String udn) {
        return nativeConnectToDms(udn);
    }

    /**
     * 削除
     * 
     * @param udn アクセス先レコーダUDN
     */
    public static boolean deleteDms(String udn) {
        return nativeDeleteDms(udn);
    }

    /**
     * 論理ネットワーク管理システム(DUServer)を初期化して起動する
     * 
     * @return true→成功、false→初期化エラーもしくはサーバー接続エラー
     */
    public static boolean startLrsys() {
        return nativeLrsysStart();
    }

    /**
     * 論理ネットワーク管理システム(DUServer)登録処理を実行する
     * 
     * @return true→成功、false→初期化エラーもしくはサーバー接続エラー
     */
    public static boolean prepareRegistration() {
        return nativePrepareRegistration();
    }

    /**
     * リモートアクセス システム(RatunClient)を初期化して起動する
     * 
     * @return true→成功、false→初期化エラーもしくはサーバー接続エラー
     */
    public static boolean startRasys(ConnectStatusListener listener) {
        // Stored before the native start so that status changes reported during startup reach the
        // listener; a null listener is allowed, and onConnectStatusChanged then drops every event.
        statusListener = listener;
        // The listener stays registered even if this returns false; stopRasys is what clears it.
        return nativeRasysStart();
    }

    //==================================================================================================================
    // ただのゲッター
    //==================================================================================================================

    /**
     * DMS機器情報一覧取得
     * 
     * @return DMS機器情報
     */
    public static List<DragDeviceInfo> getRemoteDeviceInfoList() {
        return nativeGetRemoteDeviceInfoList();
    }

    /**
     * ウェイクアップ情報取得
     * 
     * @return ウェイクアップ情報
     */
    public static WolInfo getWakeupInfo(String udn) {
        return nativeGetWakeupInfo(udn);
    }

    /**
     * getLocalHostName
     */

    public static String getLocalHostName() {
        return nativeGetLocalHostName();
    }

    /**
     * The status code is passed through with no mapping in Java.
     */
    public static int getAuthInfoStatus() {
        return nativeGetAuthInfoStatus();
    }

    /**
     * 指定されたレコーダとの接続を切断する
     * 
     * @param udn アクセス先レコーダUDN
     * @return true→成功 false→失敗
     */
    public static boolean disconnectFromDms(String udn) {
        return nativeDisconnectFromDms(udn);
    }

    /**
     * 最後の発生エラーの取得
     * 
     * @return エラーコード
     */
    public static int getLastError() {
        return nativeGetLastError();
    }

    //==================================================================================================================
    // サービス系
    //==================================================================================================================

    /**
     * サービスの初期化
     * 
     * @param timeout タイムアウト
     * 
     * @return サービス
     */
    public static String serviceInit(int timeout) {
        // The int goes to the native call unchanged, and the returned string is handed back as is.
        return nativeServiceInit(timeout);
    }
    
    /**
     * サービスの初期化(UPnP拡張依存)
     * 
     * @param timeout タイムアウト
     * 
     * @return 接続可能DMS一覧
     *
     */
    public static ArrayList<String> serviceInitPlus(int timeout) {
    	// The native ArrayList is returned directly, with no copy made in Java.
    	return nativeServiceInitPlus(timeout);
    }
    

    /**
     * サービスの解放
     */
    public static void serviceFree() {
        nativeServiceFree();
    }

    //==================================================================================================================
    // デバッグ系
    //==================================================================================================================

    /**
     * Dixim JNI のログを Android の logcat へ出力する設定を実施します。
     * 
     * @return true 設定成功 false 設定失敗
     */
    public static boolean setAndroidLogHandler() {
        return nativeSetAndroidLogHandler();
    }

    /**
     * DUライブラリのログ設定を行う
     * 
     * @param path 設定
     */
    public static void setDuLogConfig(String path) {
        nativeSetDuLogConfig(path);
    }

    /**
     * RatunLogの設定を行う
     * 
     * @param file ログファイル名
     * 
     * @param level ログ設定値
     */
    public static void setRatunLogConfig(String file, int level) {
        nativeSetRatunLogConfig(file, level);
    }

    /**
     * Dixim JNIが出力するログレベルを設定します。
     * 
     * @param logLevel ログレベル
     */
    public static void setLogLevel(int logLevel) {
        nativeSetLogLevel(logLevel);
    }

    /**
     * 証明書を返す(JNI側から呼び出される)
     * 
     * @return 証明書のbyte配列のリスト
     */
    private static List<byte[]> onCertLoad() {
        // Private and not called from any Java code here, so its name and signature should be kept
        // as they are; it returns null before initialize, after release, or when initialize was
        // given null.
        if (ticketProvider != null) {
            return ticketProvider.loadCertificates();
        }
        return null;
    }

    /**
     * 接続状態変化通知コールバック(JNI側から呼び出される)
     * 
     * @param status 接続状態
     */
    private static void onConnectStatusChanged(int status) {
        // The status int is forwarded unchanged; with no listener (before startRasys, after
        // stopRasys, or when null was passed) the event is silently dropped.
        if (statusListener != null) {
            statusListener.statusChanged(status);
        }
    }

    /**
     * チケットを返す(JNI側から呼び出される)
     * 
     * @return チケット
     */
    private static byte[] onTicketLoad() {
        // Mirrors onCertLoad: null when no provider is held, otherwise whatever loadTicket
        // returns.
        if (ticketProvider != null) {
            return ticketProvider.loadTicket();
        }
        return null;
    }

    /**
     * リモートアクセス システムを終了する
     */
    public static void stopRasys() {
        // The native side is stopped first, so status changes reported while stopping still reach
        // the listener; later events are dropped.
        nativeRasysStop();
        statusListener = null;
    }

    /**
     * 論理ネットワーク管理システムを終了する
     */
    public static void stopLrsys() {
        // Unlike stopRasys, this clears no Java-side state.
        nativeLrsysStop();
    }
}

/*
 * Android service that hosts a native remote-access engine, reached through
 * DragCPPlusRemoteAccess, and serves it to clients through an IDragCPDaemonService binder.
 * onCreate sets up native logging, initialises the engine from a private config file and sets
 * state 0. startSubSystems then registers (state 1), starts the lrsys part on the calling thread
 * and queues the rasys start on a single-thread worker, which moves the state through 2 and 3.
 * notifyStateChange and notifyConnectionStateChange store each new value and broadcast it inside
 * the package. A connectivity receiver restarts both parts after a network change, a handler timer
 * stops them once the network is lost, and onDestroy tears down under a process-kill watchdog.
 */
package com.belrobex.dixim.android.remoteaccess.drag;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.belrobex.dixim.android.definitions.BaseApplication;
import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.definitions.LogConfig;
import com.belrobex.dixim.android.remoteaccess.DeviceIdentity;
import com.belrobex.dixim.android.remoteaccess.WolInfo;
import com.belrobex.dixim.android.util.AppLogger;
import com.belrobex.dixim.android.util.BroadcastUtils;
import com.belrobex.dixim.android.util.DeveloperOptions;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DragCPPlusDaemonService extends Service
{
    public static final String						PERSISTENT_NAME = "drag_cp_plus_persistant";
    public static final String						CONFIG_FILE_PATH = "plus_conf/dirag/drag_configuration.xml";	// drag_cp ディレクトリからの相対パス

    private static final String						RATUN_LOG_LEVEL_KEY = "RATUN_LOG_LEVEL";
    private static final String						DIXIM_UTIL_LOG_LEVEL_KEY = "DIXIM_UTIL_LOG_LEVEL";

    /**
     * How long the disconnect timer waits when there is no active network at all;
     * RECONNECT_DELAY_MS below is the longer wait used while a network exists but is still
     * connecting.
     */
    private static final int						DISCONNECT_DELAY_MS = 10000;
    private static final int						RECONNECT_DELAY_MS = 30000;

    public static final String						DRAG_CP_DIR_NAME = "drag_cp";
    private static final String						ACTION_PREFIX =
        BaseApplication.getAppPackageName() + "." + DragCPPlusDaemonService.class.getSimpleName();
    public static final String						STATE_CHANGE_ACTION = ACTION_PREFIX + ".STATE_CHANGE_ACTION";
    public static final String						CONNECTION_STATE_CHANGE_ACTION = ACTION_PREFIX + ".CONNECTION_STATE_CHANGE_ACTION";

    private static final String						TAG = DragCPPlusDaemonService.class.getSimpleName();
    private File									configFile;
    private ExecutorService							executor;

    private Logger									logger;
    /**
     * Serial numbers keyed by print-server number, filled by loadSerialAndAuthPort (only key 2 is
     * loaded there) and read from binder threads, hence the concurrent map.
     */
    private Map<Integer, String>					serialNumbers = new ConcurrentHashMap<> ();
    /**
     * Auth ports keyed the same way as serialNumbers; only ports greater than 0 are stored.
     */
    private Map<Integer, Integer>					authPorts = new ConcurrentHashMap<> ();
    private WifiManager.MulticastLock				multicastLock;

    /**
     * Set only after prepare, the lrsys start and the rasys queueing all succeed; the connectivity
     * receiver restarts the subsystems only while this is true.
     */
    private boolean									subSystemsStarted;
    private LrSysSubSystem							lrSysSubSystem;
    private RemoteAccessSubSystem					remoteAccessSubSystem;

    private Handler									handler;

    /**
     * DragCP 状態。
     * <ul>
     *  <li>-1 未初期化状態
     *  <li>0 初期化されたが何も準備していない状態
     *  <li>1 すべてのインターフェース APi が利用できる状態（まだサブシステムは動作していない）
     *  <li>2 起動中
     *  <li>3 起動完了
     *  <li>4 停止中
     * </ul>
     */
    private volatile int							state;

    /**
     * Last connection status broadcast: a value from the native status listener (never 0 from
     * there), 4 after a failed rasys start, or 0 on destroy.
     */
    private volatile int							connectionState;

    /** 初期化処理失敗の時のエラーコードn. */
    private int										startupErrorCode;

    /**
     * Native error captured when the connection status reaches 4; 0 until then.
     */
    private int										lastError;
    /**
     * Copy of lastError kept only when it falls in the NAT range 1501 to 1503; cleared to 0 at
     * each rasys start.
     */
    private int										natTypeErrorCode;

    private List<DeviceIdentity>					whiteList = null;
    private ConnectivityManager						connectivityManager;
    private NetworkInfo								activeNetworkInfo;	// null can indicate "not connected".
    private InetAddress								ipAddress;

    private BroadcastReceiver						connectivityReceiver = new BroadcastReceiver () {

        @Override
        public void onReceive (Context context, Intent intent)
        {
            // The first check is whether the active network or the local address differs from the
            // last one recorded. An address is compared only when one was found, so losing the
            // address alone does not count as a change.
            if (intent.getAction () == ConnectivityManager.CONNECTIVITY_ACTION) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo ();
                InetAddress newIpAddress = getLocalIpAddress ();
                logger.fine ("CONNECTIVITY_ACTION receiver. active network: " + networkInfo + " ipAddress: " + newIpAddress);

                boolean changed = ((networkInfo != null) && !isSameNetwork (networkInfo, activeNetworkInfo)) ||
                    ((newIpAddress != null) && !newIpAddress.equals (ipAddress));
                // The recorded values are replaced only by non-null ones, so a null reading never
                // erases the last known network or address here; the disconnect timer clears them
                // instead.
                if (changed) {
                    if (networkInfo != null) {
                        activeNetworkInfo = networkInfo;
                    }
                    if (newIpAddress != null) {
                        ipAddress = newIpAddress;
                    }
                }
                // Any pending disconnect timer is cancelled first, so only the latest connectivity
                // event decides what happens next. For example, a drop followed by reconnection
                // within 10 s never stops the subsystems.
                cancelDisconnectTimer ();

                if (networkInfo == null) {
                    /* 接続していない */
                    runDisconnectTimer (DISCONNECT_DELAY_MS);
                }
                else if (!networkInfo.isConnected ()) {
                    // 接続処理中などの状態
                    runDisconnectTimer (RECONNECT_DELAY_MS);
                }
                else if (changed) {
                    // Reached only when connected and something changed, e.g. Wi-Fi to mobile, or
                    // the same network type with a new address; a connected, unchanged network
                    // just cancels the timer.
                    restartSubSystems ();
                }
            }
        }
    };

    /**
     * Wraps the native lrsys start and stop. The synchronized methods and the started flag make
     * repeated start or stop calls no-ops.
     */
    private class LrSysSubSystem
    {
        public boolean	started = false;

        /**
         * stop() before start() makes this a full cycle even when already started; when not
         * started, stop does nothing and this is a plain start.
         */
        public synchronized void restart ()
        {
            stop ();
            start ();
        }

        public synchronized boolean start ()
        {
            if (started) {
                return true;
            }
            // started is set before the native call, so after a failed start, stop() still calls
            // stopLrsys and a further start() returns true without calling startLrsys again.
            started = true;
            if (DragCPPlusRemoteAccess.startLrsys () == false) {
                startupErrorCode = DragCPPlusRemoteAccess.getLastError ();
                logger.fine ("drag_cp_lrsys_start failed. error = " + startupErrorCode);
                return false;
            }

            // After the native start succeeds, the result depends on reading the serial number and
            // auth port for print server 2.
            return loadSerialAndAuthPort ();
        }

        public synchronized void stop ()
        {
            if (!started) {
                return;
            }
            started = false;
            logger.fine ("call drag_cp_lrsys_stop");
            DragCPPlusRemoteAccess.stopLrsys ();
        }
    }

    /**
     * Runs the rasys start, stop and restart on one worker thread, so they execute one at a time
     * in the order they were queued and never block the caller. The state field (1 ready, 2
     * starting, 3 running, 4 stopping) gates each step.
     */
    private class RemoteAccessSubSystem
    {
        private ThreadPoolExecutor	worker = new ThreadPoolExecutor (1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable> ());
        private volatile boolean	stopped = false;
        /**
         * Set after each stop so that the next start waits 6 s first; cleared when that wait is
         * taken.
         */
        private boolean				needsDelay = false;
        private Runnable			startTask = new Runnable () {

            @Override
            public void run ()
            {
                startRemoteAccess ();
            }
        };
        private Runnable			stopTask = new Runnable () {

            @Override
            public void run ()
            {
                stopRemoteAccess ();
            }
        };

        /**
         * True only while restartTask is in its stop phase; restartRemoteAccess reads it to decide
         * whether a new restart is needed.
         */
        private boolean				restarting = false;
        private Runnable			restartTask = new Runnable () {

            @Override
            public void run ()
            {
                restarting = true;
                stopRemoteAccess ();
                restarting = false;
                startRemoteAccess ();
            }
        };

        /**
         * Returns true without doing anything when the state is not 1 (ready), e.g. when already
         * running or prepare has not yet succeeded. It returns false only when shut down or when
         * the native start fails.
         */
        private boolean startRemoteAccess ()
        {
            if (stopped) {
                return false;
            }

            if (!isReady ()) {
                return true;
            }
            notifyStateChange (2);
            if (needsDelay) {
                needsDelay = false;
                try {
                    // 停止直後の場合は起動前に待機する
                    Thread.sleep (6000);
                }
                catch (InterruptedException e) {
                    // Do nothing.
                }
            }
            startupErrorCode = 0;
            natTypeErrorCode = 0;
            logger.fine ("call drag_cp_rasys_start");
            // The listener is called by the native side on status changes. Status 4 is treated as
            // an error, and its last error is kept for getLastError and, in the NAT range, for
            // getNatTypeErrorCode.
            DragCPPlusRemoteAccess.ConnectStatusListener listener = new DragCPPlusRemoteAccess.ConnectStatusListener () {

                @Override
                public void statusChanged (int newStatus)
                {
                    int error = DragCPPlusRemoteAccess.getLastError ();
                    logger.fine ("onConnectionStatusChanged status = " + newStatus + " LastError = " + error);
                    if (newStatus == 4) {
                        lastError = error;
                        // 1501〜1503 は NAT タイプのエラー
                        if (lastError >= 1501 && lastError <= 1503) {
                            natTypeErrorCode = lastError;
                        }
                    }
                    // Status 0 is never broadcast from here; 0 is only sent on destroy.
                    if (newStatus != 0) {
                        notifyConnectionStateChange (newStatus);
                    }
                }
            };
            boolean ret = DragCPPlusRemoteAccess.startRasys (listener);
            if (ret) {
                logger.fine ("drag_cp_rasys_start success.");
                notifyStateChange (3);
            }
            else {
                // On failure the error code is saved for getStartupErrorCode and connection state
                // 4 is broadcast. stopRasys is still called before the state goes back to 1
                // (ready), so a later start can try again.
                startupErrorCode = DragCPPlusRemoteAccess.getLastError ();
                logger.fine ("drag_cp_rasys_start failed. error = " + startupErrorCode);
                notifyConnectionStateChange (4);

                DragCPPlusRemoteAccess.stopRasys ();
                notifyStateChange (1);
            }
            return ret;
        }

        /**
         * Does nothing unless the state is 3 (running), so queued stops after a failed start or a
         * previous stop are harmless.
         */
        private void stopRemoteAccess ()
        {
            if (!isRunning ()) {
                return;
            }
            notifyStateChange (4);
            logger.fine ("call drag_cp_rasys_stop");
            DragCPPlusRemoteAccess.stopRasys ();
            notifyStateChange (1);
            needsDelay = true;
        }

        /**
         * Idempotent. After stopped is set, every other entry point returns at once, and the
         * worker, once shut down, still runs the tasks already queued (such as a stop queued by
         * onDestroy), waiting up to 30 s for them.
         */
        public synchronized void shutdown ()
        {
            logger.fine ("RemoteAccessSubSystem shutdown.");
            if (stopped) {
                return;
            }
            stopped = true;
            worker.shutdown ();
            try {
                worker.awaitTermination (30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // nothing to do.
            }
            // Nulling the worker is safe only because start, stop and restartRemoteAccess all
            // check stopped first under the same lock.
            worker = null;
        }

        /**
         * Only queues startTask and reports whether it was accepted; the real outcome arrives
         * later through state broadcasts and getStartupErrorCode.
         */
        public synchronized boolean start ()
        {
            logger.fine ("RemoteAccessSubSystem start.");
            if (stopped) {
                return false;
            }
            try {
                worker.execute (startTask);
                return true;
            }
            catch (RejectedExecutionException e) {
                logger.throwing (getClass ().getSimpleName (), "start", e);
                return false;
            }
        }

        public synchronized void stop ()
        {
            logger.fine ("RemoteAccessSubSystem stop.");
            if (stopped) {
                return;
            }
            try {
                worker.execute (stopTask);
            }
            catch (RejectedExecutionException e) {
                logger.throwing (getClass ().getSimpleName (), "stop", e);
            }
        }

        /**
         * Collapses repeated restart requests: a restart still waiting in the queue is removed and
         * one new restartTask is queued.
         */
        private synchronized void restartRemoteAccess ()
        {
            if (stopped) {
                return;
            }
            try {
                worker.remove (restartTask);
                // If nothing else is queued and the running restart is still in its stop phase,
                // that task will start the engine after stopping, so no further restart is queued.
                if (worker.getQueue ().isEmpty () && restarting) {
                    return;
                }
                worker.execute (restartTask);
            }
            catch (RejectedExecutionException e) {
                logger.throwing (getClass ().getSimpleName (), "restart", e);
            }
        }
    }

    /**
     * Works only while rasys is running (state 3); otherwise returns false without calling the
     * native side.
     */
    private boolean connectToDmsImpl (String address)
    {
        if (!this.isRunning ()) {
            return false;
        }
        this.logger.fine ("call connectToDms...");
        boolean ret = DragCPPlusRemoteAccess.connectToDms (address);
        this.logger.fine ("connectToDms ret = " + ret);
        return ret;
    }

    /**
     * {@link ArrayList} で渡される値を Key/Value でハッシュマップに格納し返却する。
     * 
     * @param l
     *            変換するリスト
     * @return ハッシュマップ
     */
    public static Map<String, String> toMap (ArrayList<String> l)
    {
        if (l == null) {
            return null;
        }
        Map<String, String> map = new HashMap<> ();
        // The list is read as alternating key and value entries, e.g. ["a","1","b","2"] gives
        // {a=1, b=2}; an odd-length list makes the last get throw IndexOutOfBoundsException, and a
        // repeated key keeps the later value.
        for (int i = 0; i < l.size (); i += 2) {
            map.put (l.get (i), l.get (i + 1));
        }
        return map;
    }

    /**
     * Unlike connect and disconnect, this needs only the native engine initialised (any state
     * except -1), not a running rasys.
     */
    private boolean deleteDms (String serverServiceName)
    {
        if (this.state == -1) {
            return false;
        }
        return DragCPPlusRemoteAccess.deleteDms (serverServiceName);
    }

    private boolean disconnectFromDmsImpl (String address)
    {
        if (!this.isRunning ()) {
            return false;
        }
        this.logger.fine ("call disconnectFromDms...");
        boolean ret = DragCPPlusRemoteAccess.disconnectFromDms (address);
        this.logger.fine ("disconnectFromDms ret = " + ret);
        return ret;
    }

    private int getAuthInfoStatusImpl ()
    {
        return DragCPPlusRemoteAccess.getAuthInfoStatus ();
    }

    private int getAuthPortImpl (int printServer)
    {
        // A key with no stored port (never loaded, or loaded as 0 or below) gives -1.
        Integer authPort = this.authPorts.get (printServer);
        return authPort != null ? authPort.intValue () : -1;
    }

    private int getConnectionStateImpl ()
    {
        return this.connectionState;
    }

    /**
     * Returns the first address, IPv4 or IPv6, that is neither loopback nor link-local, taken in
     * the order the interfaces and addresses are listed, or null when none exists or enumeration
     * fails.
     */
    private static InetAddress getLocalIpAddress ()
    {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces (); en.hasMoreElements (); ) {

                NetworkInterface intf = en.nextElement ();
                if (intf == null) {
                    continue;
                }
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses ();
                if (enumIpAddr == null) {
                    continue;
                }
                for (; enumIpAddr.hasMoreElements (); ) {

                    InetAddress inetAddress = enumIpAddr.nextElement ();
                    if (!inetAddress.isLoopbackAddress () && !inetAddress.isLinkLocalAddress ()) {
                        return inetAddress;
                    }
                }
            }
        }
        catch (SocketException ex) {
            ex.printStackTrace ();
        }
        return null;
    }

    /**
     * Passes straight through to the native list with no state check.
     */
    private List<DragDeviceInfo> getDmsListImpl ()
    {
        this.logger.fine ("call drag_cp_get_dms_list... ");
        return DragCPPlusRemoteAccess.getRemoteDeviceInfoList ();
    }

    /**
     * DUライブラリのログファイルのパスを生成する。ログディレクトリが無い場合は null。
     */
    @SuppressLint ("SimpleDateFormat")
    private String createLogFilePath ()
    {
        File dir = getLogBaseDir ();
        if (dir != null && dir.isDirectory ()) {
            String format = "drag_cp_plus_du_log_%s.log";
            // The file name carries the current time as yyyyMMdd_HHmmss, so each service creation
            // starts a new log file.
            String logFileName = String.format (format, new SimpleDateFormat ("yyyyMMdd_HHmmss").format (new Date ()));
            return new File (dir, logFileName).getAbsolutePath ();
        }
        return null;
    }

    private Handler getHandler ()
    {
        return this.handler;
    }

    private int getLastErrorImpl ()
    {
        return this.lastError;
    }

    /**
     * Directory log/drag_cp_plus under the app's external files dir. The mkdirs result is not
     * checked, so callers confirm isDirectory before using it.
     */
    private File getLogBaseDir ()
    {
        File extDir = this.getExternalFilesDir (null);
        if (extDir == null) {
            this.logger.info ("getLogBaseDir failed.");
            return null;
        }
        File dir = new File (extDir, "log" + "/" + "drag_cp_plus");
        dir.mkdirs ();
        return dir;
    }

    private int getNatTypeErrorCodeImpl ()
    {
        return this.natTypeErrorCode;
    }

    /**
     * ラタンライブラリのログファイルのパスを生成する。ログディレクトリが無い場合は null。
     */
    @SuppressLint ("SimpleDateFormat")
    private String createRatunLogPath ()
    {
        File dir = getLogBaseDir ();
        if (dir != null && dir.isDirectory ()) {
            String format = "drag_cp_plus_ratun_log_%s.log";
            String logFileName = String.format (format, new SimpleDateFormat ("yyyyMMdd_HHmmss").format (new Date ()));
            return new File (dir, logFileName).getAbsolutePath ();
        }
        return null;
    }

    private String getSerialNumberImpl (int printServer)
    {
        return this.serialNumbers.get (printServer);
    }

    private int getStartupErrorCodeImpl ()
    {
        return this.startupErrorCode;
    }

    private int getStateImpl ()
    {
        return this.state;
    }

    private synchronized List<DeviceIdentity> getWhiteListImpl ()
    {
        return this.whiteList;
    }

    private WolInfo getWolInfoImpl (String csaServiceName)
    {
        return DragCPPlusRemoteAccess.getWakeupInfo (csaServiceName);
    }

    /**
     * State 3 means rasys start completed; connect and disconnect require it.
     */
    private synchronized boolean isRunning ()
    {
        return (this.state == 3);
    }

    /**
     * State 1 means registration is prepared and rasys is not running; startRemoteAccess proceeds
     * only from here.
     */
    private synchronized boolean isReady ()
    {
        return (this.state == 1);
    }

    /**
     * Get whether or not two {@link NetworkInfo}s are representing the same network.
     */
    private static boolean isSameNetwork (NetworkInfo a, NetworkInfo b)
    {
        // Identity or both null counts as the same; one null counts as different, which is how a
        // cleared activeNetworkInfo forces the next connected network to count as changed.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Only type and subtype are compared, so two different Wi-Fi networks look the same here;
        // the IP address check in the receiver catches such a switch.
        return a.getType () == b.getType () && a.getSubtype () == b.getSubtype ();
    }

    /**
     * Synchronized together with notifyStateChange, so the stored value and its broadcast stay in
     * the same order as the calls; the explicit intent targets DragCPDaemonServiceReceiver with
     * extra drag_cp_connection_state.
     */
    private synchronized void notifyConnectionStateChange (int newConnectionState)
    {
        this.logger.fine ("notifyConnectionStateChange connectionState = " + newConnectionState);
        this.connectionState = newConnectionState;
        Intent intent = new Intent (this, DragCPDaemonServiceReceiver.class);
        intent.setAction (CONNECTION_STATE_CHANGE_ACTION);
        intent.putExtra ("drag_cp_connection_state", newConnectionState);
        BroadcastUtils.sendPackageBroadcast (this, intent);
    }

    /**
     * The only place besides onCreate that writes state; each change is broadcast with extra
     * drag_cp_state.
     */
    private synchronized void notifyStateChange (int newState)
    {
        this.logger.fine ("notifyStateChange state = " + newState);
        this.state = newState;
        Intent intent = new Intent (this, DragCPDaemonServiceReceiver.class);
        intent.setAction (STATE_CHANGE_ACTION);
        intent.putExtra ("drag_cp_state", newState);
        BroadcastUtils.sendPackageBroadcast (this, intent);
    }

    /**
     * Returns false before initialisation (-1), true without work once the state is past 0, and
     * calls prepareRegistration only from state 0, moving to state 1 on success.
     */
    private boolean prepare ()
    {
        if (this.state == -1) {
            return false;
        }
        if (this.state != 0) {
            return true;
        }
        if (DragCPPlusRemoteAccess.prepareRegistration () == false) {
            this.startupErrorCode = DragCPPlusRemoteAccess.getLastError ();
            this.logger.log (Level.SEVERE, "drag_cp_prepare_registration failed. error = " + this.startupErrorCode);
            return false;
        }
        this.onPrepareHook ();
        this.notifyStateChange (1);
        return true;
    }


    /* Call from UI-Thread only */
    private void restartSubSystems ()
    {
        // Before restarting, prepare is called again; its result is ignored and it does nothing
        // unless the state is 0. The lrsys cycle runs on this thread, and the rasys restart is
        // queued on its worker.
        if (this.subSystemsStarted) {
            this.prepare ();
            this.lrSysSubSystem.restart ();
            this.remoteAccessSubSystem.restartRemoteAccess ();
        }
    }

    private void cancelDisconnectTimer ()
    {
        this.getHandler ().removeCallbacks (this.disconnectTimerTask);
    }

    /**
     * Cancelling first means at most one disconnect timer is pending, and a new call replaces the
     * old delay, e.g. 10 s replacing 30 s.
     */
    private void runDisconnectTimer (int timeout)
    {
        this.cancelDisconnectTimer ();
        this.logger.fine ("runDisconnectTimer timeout = " + timeout);
        this.getHandler ().postDelayed (this.disconnectTimerTask, timeout);
    }

    /**
     * When the delay expires it posts a further runnable to the same handler, which then stops
     * both subsystems.
     */
    private final Runnable disconnectTimerTask = new Runnable () {

        @Override
        public void run ()
        {
            DragCPPlusDaemonService.this.getHandler ().post (new Runnable () {

                @Override
                public void run ()
                {
                    DragCPPlusDaemonService.this.logger.fine ("disconnectTimer dispatched.");
    
                    DragCPPlusDaemonService.this.lrSysSubSystem.stop ();
                    DragCPPlusDaemonService.this.remoteAccessSubSystem.stop ();
                    // Clearing these makes the next connected network count as a change, so the
                    // receiver restarts the subsystems; subSystemsStarted stays true here for that
                    // reason.
                    DragCPPlusDaemonService.this.activeNetworkInfo = null;
                    DragCPPlusDaemonService.this.ipAddress = null;
                }
            });
        }
    };

    /**
     * Reads settings for print server 2 as a key/value list. It stores the serial number when
     * present and the auth port when it parses to a number above 0. It returns false when the list
     * is null or auth_port is missing or not a number.
     */
    private boolean loadSerialAndAuthPort ()
    {
        int printServer = 2;
        ArrayList<String> settings_2 =
            DragCPPlusRemoteAccess.serviceInitPlus (printServer);
        if (settings_2 == null) {
            return false;
        }
        Map<String, String> dataV2 = DragCPPlusDaemonService.toMap (settings_2);
        String serialNumber_2 = dataV2.get ("serial_number");
        this.logger.fine ("map v2 = " + dataV2);
        this.logger.fine ("serial_number v2 = " + serialNumber_2);

        if (serialNumber_2 != null) {
            this.serialNumbers.put (printServer, serialNumber_2);
        }

        String authPort = dataV2.get ("auth_port");
        try {
            // A missing auth_port passes null here, and Integer.valueOf(null) throws
            // NumberFormatException, so that case also fails the lrsys start.
            Integer anAuthPort = Integer.valueOf (authPort);
            // A port of 0 or below is accepted as a success but not stored, so getAuthPort then
            // returns -1.
            if (anAuthPort.intValue () > 0) {
                this.authPorts.put (printServer, anAuthPort);
            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace ();
            return false;
        }

        return true;
    }

    /**
     * リモートアクセスエンジンが出力するログに関する設定を行う。各種ログの保存パスやログレベルをDU，ラタンの各ライブラリに設定する。
     */
    private void setupRatunLogging ()
    {
        // The debug branch runs when logging mode is ENABLE_ALWAYS or the NATIVE developer option
        // is on. It uses log level 4 and installs the Android log handler; the other branch uses
        // level 0 with the same file paths, which may be null.
        LogConfig.LoggingMode loggingMode = LogConfig.defaultLoggingMode;
        if (loggingMode == LogConfig.LoggingMode.ENABLE_ALWAYS ||
            DeveloperOptions.isEnabled (DeveloperOptionDefinitions.Option.NATIVE)) {
            /** デバッグモード時：DUのJavaレベルのログを有効にする。 */
            DragCPPlusRemoteAccess.setAndroidLogHandler ();

            /** デバッグモード時：DU本体 と リモートアクセスライブラリ の共通ログレベルを有効にする。 */
            DragCPPlusRemoteAccess.setLogLevel (4);

            /** デバッグモード時：DUライブラリのログファイル（drag_cp_plus_du_log_ 日時.log）を作成する。 */
            String path = createLogFilePath ();
            DragCPPlusRemoteAccess.setDuLogConfig (path);

            /**
             * デバッグモード時：ラタンライブラリのログファイル（drag_cp_plus_ratun_log_ 日時.log）を作成。
             * また、リモートアクセスライブラリ の共通ログレベルを適用する。
             */
            String ratunLogPath = createRatunLogPath ();
            DragCPPlusRemoteAccess.setRatunLogConfig (ratunLogPath, 4);
        }
        else {
            /** 通常モード時：DUライブラリのログファイルのパスを設定する。 */
            DragCPPlusRemoteAccess.setDuLogConfig (createLogFilePath ());

            /** 通常モード時：DU本体 と リモートアクセスライブラリ の共通ログレベルを 0 にする。 */
            DragCPPlusRemoteAccess.setLogLevel (0);

            /**
             * 通常モード時：ラタンライブラリのログファイルのパスとログレベル 0 を設定する。
             */
            DragCPPlusRemoteAccess.setRatunLogConfig (createRatunLogPath (), 0);
        }
    }

    /**
     * The steps must run in this order: prepare moves the state to 1, which the queued rasys start
     * needs; lrsys runs in between. Any failure leaves subSystemsStarted false so the next call
     * retries from the start.
     */
    private boolean startSubSystemsImpl ()
    {
        if (this.subSystemsStarted) {
            return true;
        }
        logger.fine ("prepare");
        if (!this.prepare ()) {
            return false;
        }
        logger.fine ("start lrsys");
        if (!this.lrSysSubSystem.start ()) {
            return false;
        }

        logger.fine ("start rasys");
        if (!this.remoteAccessSubSystem.start ()) {
            return false;
        }

        logger.fine ("startSubSystemsImpl success.");
        // This is true once the rasys start is queued, even though that start may still fail later
        // on the worker.
        this.subSystemsStarted = true;
        return true;
    }

    private void stopSubSystemsImpl ()
    {
        if (!this.subSystemsStarted) {
            return;
        }
        // The flag is cleared first so the connectivity receiver stops restarting. Both stops are
        // no-ops when their part is not running, and the rasys stop is only queued.
        this.subSystemsStarted = false;
        this.lrSysSubSystem.stop ();
        this.remoteAccessSubSystem.stop ();
    }

    /**
     * 初期化時が行われる時に呼び出されるフック処理。
     * 
     */
    private void onPrepareHook ()
    {
    }

    /**
     * 終了処理用のフック処理。
     * 
     */
    private void onStopHook ()
    {
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        logger.fine (getClass ().getSimpleName () + ".onBind");
        // A new stub is returned for each bind, and its methods run on binder threads, not on the
        // main thread.
        return new IDragCPDaemonService.Stub () {

            @Override
            public boolean connectToDms (String name) throws RemoteException
            {
                return DragCPPlusDaemonService.this.connectToDmsImpl (name);
            }

            @Override
            public boolean deleteDms (String name) throws RemoteException
            {
                return DragCPPlusDaemonService.this.deleteDms (name);
            }

            @Override
            public boolean disconnectFromDms (String name) throws RemoteException
            {
                return DragCPPlusDaemonService.this.disconnectFromDmsImpl (name);
            }

            @Override
            public int getAuthInfoStatus () throws RemoteException
            {
                return DragCPPlusDaemonService.this.getAuthInfoStatusImpl ();
            }

            @Override
            public int getAuthPort (int printServer) throws RemoteException
            {
                return DragCPPlusDaemonService.this.getAuthPortImpl (printServer);
            }

            @Override
            public int getConnectionState () throws RemoteException
            {
                return DragCPPlusDaemonService.this.getConnectionStateImpl ();
            }

            @Override
            public List<DragDeviceInfo> getDmsList () throws RemoteException
            {
                return DragCPPlusDaemonService.this.getDmsListImpl ();
            }

            @Override
            public int getLastError () throws RemoteException
            {
                return DragCPPlusDaemonService.this.getLastErrorImpl ();
            }

            @Override
            public int getNatTypeErrorCode () throws RemoteException
            {
                return DragCPPlusDaemonService.this.getNatTypeErrorCodeImpl ();
            }

            @Override
            public String getSerialNumber (int printServer) throws RemoteException
            {
                return DragCPPlusDaemonService.this.getSerialNumberImpl (printServer);
            }

            @Override
            public int getStartupErrorCode () throws RemoteException
            {
                return DragCPPlusDaemonService.this.getStartupErrorCodeImpl ();
            }

            @Override
            public int getState () throws RemoteException
            {
                return DragCPPlusDaemonService.this.getStateImpl ();
            }

            @Override
            public List<DeviceIdentity> getWhiteList () throws RemoteException
            {
                return DragCPPlusDaemonService.this.getWhiteListImpl ();
            }

            @Override
            public WolInfo getWolInfo (String name) throws RemoteException
            {
                return DragCPPlusDaemonService.this.getWolInfoImpl (name);
            }

            @Override
            public boolean startSubSystems () throws RemoteException
            {
                return DragCPPlusDaemonService.this.startSubSystemsImpl ();
            }

            @Override
            public void stopSubSystems () throws RemoteException
            {
                DragCPPlusDaemonService.this.stopSubSystemsImpl ();
            }
        };
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        logger.fine (getClass ().getSimpleName () + ".onConfigurationChanged: " + newConfig);
        super.onConfigurationChanged (newConfig);
    }

    @SuppressLint ("MissingPermission")
    @Override
    public void onCreate ()
    {
        // Developer options and the logger must exist before anything else here, since
        // setupRatunLogging and every later step use them.
        DeveloperOptions.initialize (this);
        this.logger = AppLogger.getLogger (this, TAG);
        this.logger.fine (getClass ().getSimpleName () + ".onCreate enter");

        super.onCreate ();

        this.executor = Executors.newSingleThreadExecutor ();
        // The Handler is bound to the thread running onCreate; the connectivity receiver and
        // disconnect timer both run there.
        this.handler = new Handler ();

        this.connectivityManager = (ConnectivityManager) getSystemService (CONNECTIVITY_SERVICE);
        // The current network and address seed the comparison, so the first connectivity broadcast
        // causes no restart when nothing changed.
        this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo (); 
        this.ipAddress = getLocalIpAddress ();
        BroadcastUtils.registerExported (this, this.connectivityReceiver, new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION));

        WifiManager wifi = (WifiManager) getApplicationContext ().getSystemService (Context.WIFI_SERVICE);
        this.multicastLock = wifi.createMulticastLock (TAG);
        // Held for the whole service lifetime and released in onDestroy.
        this.multicastLock.acquire ();

        // -1 stays as the startup error until prepare or a subsystem start records a real one or
        // rasys clears it.
        this.startupErrorCode = -1;
        this.lastError = 0;
        this.natTypeErrorCode = 0;

        // Native logging is set up before initializePlus so it applies from the first native call.
        if (LogConfig.defaultLoggingMode != LogConfig.LoggingMode.DISABLE_ALWAYS) {
            this.setupRatunLogging ();
        }
        else {
            // ログを完全に無効化したとき対応.
            DragCPPlusRemoteAccess.setAndroidLogHandler ();
            DragCPPlusRemoteAccess.setLogLevel (0);
            DragCPPlusRemoteAccess.setRatunLogConfig (null, 0);
        }
        this.lrSysSubSystem = new LrSysSubSystem ();
        this.remoteAccessSubSystem = new RemoteAccessSubSystem ();

        // -1 is written directly, without a broadcast; the broadcast of 0 after a successful
        // initializePlus is the first one sent.
        this.state = -1;
        this.connectionState = 0;

        this.configFile = new File (getDir (DragCPPlusDaemonService.DRAG_CP_DIR_NAME, MODE_PRIVATE),
                                    DragCPPlusDaemonService.CONFIG_FILE_PATH);
        // An initialisation failure throws RuntimeException out of onCreate, so the service is
        // never created and state 0 is never broadcast.
        if (!DragCPPlusRemoteAccess.initializePlus (this.configFile.getAbsolutePath ())) {
            this.logger.log (Level.SEVERE, "drag_cp_plus_initialize failed.");
            throw new RuntimeException ("drag_cp_plus_initialize failed.");
        }

        this.notifyStateChange (0);

        this.logger.fine (getClass ().getSimpleName () + ".onCreate exit");
    }

    @Override
    public void onDestroy ()
    {
        this.logger.fine (getClass ().getSimpleName () + ".onDestroy enter");
        
        // Watchdog for teardown: after about 60 s it kills the whole process. The interrupt at the
        // end of onDestroy cancels it.
        Thread killTimer = new Thread (new Runnable () {

            @Override
            public void run ()
            {
                try {
                    Thread.sleep (60000);
                }
                catch (InterruptedException e) {
                    return;
                }
                // The extra 100 ms pause runs after the 60 s wait and before the kill; an
                // interrupt arriving here no longer cancels the kill.
                try {
                    Thread.sleep (100);
                }
                catch (InterruptedException e) {
                }
                DragCPPlusDaemonService.this.logger.severe ("KillTimer triggered.");
                android.os.Process.killProcess (android.os.Process.myPid ());
            }
        });
        killTimer.start ();

        // shutdownNow on this executor happens before any subsystem work; the subsystems use their
        // own worker thread.
        this.executor.shutdownNow ();
        
        this.cancelDisconnectTimer ();

        this.unregisterReceiver (this.connectivityReceiver);
        this.connectivityManager = null;
        this.activeNetworkInfo = null;
        this.ipAddress = null;

        // The rasys stop is only queued here; shutdown on the next line lets that queued stop run
        // and waits for it.
        this.stopSubSystemsImpl ();
        this.remoteAccessSubSystem.shutdown ();
        this.remoteAccessSubSystem = null;
        this.lrSysSubSystem = null;
        if (this.whiteList != null) {
            this.whiteList.clear ();
            this.whiteList = null;
        }
        // Native resources are freed only if initialisation reached at least state 0; the final
        // broadcasts report disconnected (0) and uninitialised (-1).
        if (this.state != -1) {
            DragCPPlusRemoteAccess.serviceFree ();
            DragCPPlusRemoteAccess.release ();
            this.notifyConnectionStateChange (0);
            this.notifyStateChange (-1);
        }
        this.multicastLock.release ();
        super.onDestroy ();
        this.logger.fine (getClass ().getSimpleName () + ".onDestroy exit");
        // Interrupting the watchdog during its 60 s sleep makes it return without killing the
        // process.
        killTimer.interrupt ();
    }

    @Override
    public void onLowMemory ()
    {
        this.logger.fine (getClass ().getSimpleName () + ".onLowMemory");
        super.onLowMemory ();
    }

    @Override
    public void onRebind (Intent intent)
    {
        this.logger.fine (getClass ().getSimpleName () + ".onRebind");
        super.onRebind (intent);
    }

    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        this.logger.fine (getClass ().getSimpleName () + ".onTaskRemoved");
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public void onTrimMemory (int level)
    {
        this.logger.fine (getClass ().getSimpleName () + ".onTrimMemory level = " + level);
        super.onTrimMemory (level);
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        this.logger.fine (getClass ().getSimpleName () + ".onUnbind");
        return super.onUnbind (intent);
    }
}

/*
 * Runs a bound Android service that drives the native remote-access library through
 * DragCPRemoteAccess and serves it to clients through the binder returned by onBind. onCreate
 * initializes the library, binds to the DiPas service (whose device IDs and license key answer the
 * library's certificate and ticket callbacks) and moves state from -1 to 0. startSubSystems calls
 * prepareRegistration (state 1), starts lrsys on the calling thread and queues the rasys start on
 * a single worker thread (states 2, then 3). Each state change is stored and broadcast. A
 * connectivity receiver restarts both parts when the network or local address changes, and
 * schedules a delayed stop when the network is lost.
 */
package com.belrobex.dixim.android.remoteaccess.drag;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.belrobex.dixim.android.definitions.BaseApplication;
import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.definitions.DiPasConstants;
import com.belrobex.dixim.android.definitions.LogConfig;
import com.belrobex.dixim.android.dipas.DeviceId;
import com.belrobex.dixim.android.dipas.IDiPasService;
import com.belrobex.dixim.android.dipas.KeyedData;
import com.belrobex.dixim.android.dipas.DeviceLicense;
import com.belrobex.dixim.android.remoteaccess.WolInfo;
import com.belrobex.dixim.android.remoteaccess.DeviceIdentity;
import com.belrobex.dixim.android.remoteaccess.WhiteListCache;
import com.belrobex.dixim.android.util.AppLogger;
import com.belrobex.dixim.android.util.BroadcastUtils;
import com.belrobex.dixim.android.util.DeveloperOptions;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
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

public class DragCPDaemonService extends Service {

	/**
	 * Both broadcast actions are prefixed with the app package and class name, so they are
	 * specific to this service within the app.
	 */
	private static final String ACTION_PREFIX = BaseApplication.getAppPackageName() + "." + DragCPDaemonService.class.getSimpleName();
	public static final String STATE_KEY = "drag_cp_state";
	public static final String STATE_CHANGE_ACTION = ACTION_PREFIX + ".STATE_CHANGE_ACTION";
	public static final String CONNECTION_STATE_KEY = "drag_cp_connection_state";
	public static final String CONNECTION_STATE_CHANGE_ACTION = ACTION_PREFIX + ".CONNECTION_STATE_CHANGE_ACTION";
	public static final String DRAG_CP_DIR_NAME = "drag_cp";
	public static final String DRAG_CP_PERSISTENT_NAME = "drag_cp_persistant";
	/**
	 * Relative to the private drag_cp app directory; onCreate resolves it to the absolute path
	 * passed to DragCPRemoteAccess.initialize.
	 */
	public static final String CONFIG_FILE_PATH = "conf/dirag/drag_configuration.xml";

	private static final String RATUN_LOG_LEVEL_KEY = "RATUN_LOG_LEVEL";
	private static final String UTIL_LOG_LEVEL_KEY = "DIXIM_UTIL_LOG_LEVEL";
	private static final String LOGGER_NAME = DragCPDaemonService.class.getSimpleName();

	/**
	 * Delay before both parts are stopped when there is no active network; a network that exists
	 * but is not connected gets the longer DISCONNECT_TIMEOUT_MS.
	 */
	private static final int NO_NETWORK_TIMEOUT_MS = 10 * 1000;
	private static final int DISCONNECT_TIMEOUT_MS = 30 * 1000;

	private LrSysSubSystem lrSysSubSystem;
	private RemoteAccessSubSystem rasysSubSystem;
	/**
	 * Set only after both parts start in startSubSystemsImpl and cleared by stopSubSystemsImpl;
	 * restartSubSystems does nothing while it is false.
	 */
	private boolean subSystemsStarted;

	private ExecutorService executor;
	private Logger logger;
	private Handler handler;
	private WifiManager.MulticastLock multicastLock;
	private ConnectivityManager connectivityManager;
	/**
	 * Together with ipAddress, the baseline the connectivity receiver compares against to decide
	 * on a restart; the disconnect timer clears both so the next connection counts as a change.
	 */
	private NetworkInfo networkInfo;
	private InetAddress ipAddress;
	/**
	 * Set to -1 in onCreate and otherwise only through notifyStateChange; volatile because binder
	 * threads, the rasys worker and the main thread all read it.
	 */
	private volatile int state;
	private volatile int connectionState;
	private File configFile;
	private IDiPasService diPasService;

	/**
	 * Starts at -1, is reset to 0 when a rasys start begins, and takes the library's last error
	 * when prepareRegistration, the lrsys start or the rasys start fails.
	 */
	private int startupErrorCode;
	private int lastError;
	private int natTypeErrorCode;
	/**
	 * Keyed by the version passed to serviceInit (1 or 2); a version whose call returned null has
	 * no entry, so getSerialNumberImpl returns null for it.
	 */
	private Map<Integer, String> serialNumbers = new ConcurrentHashMap<>();
	/**
	 * Null until the background load queued by prepareRegistration finishes; the loader and the
	 * getter synchronize on the service.
	 */
	private List<DeviceIdentity> whiteList = null;

	private void cancelDisconnectTimer() {
		getHandler().removeCallbacks(disconnectTimerTask);
	}

	/**
	 * Allowed only while rasys is running (state 3); in any other state it returns false without
	 * calling the library.
	 */
	private boolean connectToDmsImpl(String dmsId) {
		if (!isActive()) {
			return false;
		}
		logger.fine("call connectToDms...");
		boolean ret = DragCPRemoteAccess.connectToDms(dmsId);

		logger.fine("connectToDms ret = " + ret);
		return ret;
	}

	/**
	 * Unlike connect and disconnect, this needs only a completed initialize, so it works before
	 * registration and while the parts are stopped.
	 */
	private boolean deleteDmsImpl(String dmsId) {
		if (state == -1)
			return false;
		return DragCPRemoteAccess.deleteDms(dmsId);
	}

	private boolean disconnectFromDmsImpl(String dmsId) {
		if (!isActive()) {
			return false;
		}
		logger.fine("call disconnectFromDms...");
		boolean ret = DragCPRemoteAccess.disconnectFromDms(dmsId);

		logger.fine("disconnectFromDms ret = " + ret);
		return ret;
	}

	private int getAuthInfoStatusImpl() {
		return DragCPRemoteAccess.getAuthInfoStatus();
	}

	private int getConnectionStateImpl() {
		return connectionState;
	}

	/**
	 * Returns the first address, across interfaces in enumeration order, that is neither loopback
	 * nor link-local, which may be IPv4 or IPv6; returns null when there is none or the interfaces
	 * can't be read.
	 */
	private static InetAddress getLocalInetAddress() {
		try {
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				final NetworkInterface intf = en.nextElement();
				if(null == intf) {
					continue;
				}
				final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				if(null == enumIpAddr) {
					continue;
				}
				for(; enumIpAddr.hasMoreElements();) {
					final InetAddress inetAddress = enumIpAddr.nextElement();
					if(!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Answers the library's certificate callback with a two-element list: the DLPA primary key,
	 * then the secondary key. Returns null when DiPas is not bound yet or the remote call fails.
	 */
	private List<byte[]> getDlpaDeviceIds() {
		// Copied to a local because onServiceDisconnected can null the field between the check and
		// the call.
		IDiPasService service = diPasService;
		if (service == null) {
			return null;
		}
		DeviceId dlpaDeviceId;
		try {
			dlpaDeviceId = service.getDlpaDeviceID();
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
		List<byte[]> ids = new ArrayList<>();
		ids.add(dlpaDeviceId.primaryKey);
		ids.add(dlpaDeviceId.secondaryKey);
		return ids;
	}

	/**
	 * Answers the library's ticket callback; licenses are scanned in order and the first match
	 * wins. Returns null when DiPas is unbound, the remote call fails or nothing matches.
	 */
	private byte[] getLicenseKey() {
		IDiPasService service = diPasService;
		if (service == null) {
			return null;
		}
		List<DeviceLicense> deviceLicenses;
		try {
			deviceLicenses = service.getCurrentDeviceLicenses();
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
		// data of the type 2 element of a license with flags 65537
		for (DeviceLicense license : deviceLicenses) {
			if (license.flags == 65537) {
				for (KeyedData licenseElement : license.licenses) {
					if (licenseElement.type == 2) {
						return licenseElement.data;
					}
				}
			}
		}
		return null;
	}

	private List<DragDeviceInfo> getDmsListImpl() {
		logger.fine("call drag_cp_get_dms_list... ");
		return DragCPRemoteAccess.getRemoteDeviceInfoList();
	}

	/**
	 * Names the file with the current local time in yyyyMMdd_HHmmss form; returns null when the
	 * log directory is unavailable, and does not create the file.
	 */
	@SuppressLint("SimpleDateFormat")
	private String createDuLogFilePath() {
		File logDir = getLogDir();
		if (logDir == null || !logDir.isDirectory()) {
			return null;
		}
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String logName = DragCPDaemonService.DRAG_CP_DIR_NAME + "_du_log_" + dateFormat.format(new Date()) + ".log";
		File logFile = new File(logDir, logName);
		return logFile.getAbsolutePath();
	}

	private Handler getHandler() {
		return handler;
	}

	private int getLastErrorImpl() {
		return lastError;
	}

	/**
	 * The mkdirs result is ignored, so callers check isDirectory themselves; returns null when
	 * external storage is unavailable.
	 */
	private File getLogDir()  {
	    File externalFilesDir = getExternalFilesDir(null);
	    if (externalFilesDir == null) {
	        logger.info("getLogBaseDir failed.");
	        return null;
        }
	    File logDir = new File(externalFilesDir, "log/" + DragCPDaemonService.DRAG_CP_DIR_NAME);
	    logDir.mkdirs();
		return logDir;
	}

	private int getNatTypeErrorCodeImpl() {
		return natTypeErrorCode;
	}

	@SuppressLint("SimpleDateFormat")
	private String createRatunLogFilePath() {
		File logDir = getLogDir();
		if (logDir == null || !logDir.isDirectory()) {
			return null;
		}
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String logName = "drag_cp_ratun_log_" + dateFormat.format(new Date()) + ".log";
		File logFile = new File(logDir, logName);
		return logFile.getAbsolutePath();
	}

	private String getSerialNumberImpl(int version) {
		return serialNumbers.get(version);
	}

	private int getStartupErrorCodeImpl() {
		return startupErrorCode;
	}

	private int getStateImpl() {
		return state;
	}

	private synchronized List<DeviceIdentity> getWhiteListImpl() {
		return whiteList;
	}

	private WolInfo getWolInfoImpl(String dmsId) {
		return DragCPRemoteAccess.getWakeupInfo(dmsId);
	}

	/**
	 * State 3 is reached only after a successful startRasys.
	 */
	private synchronized boolean isActive() {
		return state == 3;
	}

	/**
	 * State 1 is reached after prepareRegistration, after a failed rasys start or after a rasys
	 * stop.
	 */
	private synchronized boolean isReady() {
		return state == 1;
	}

	/**
	 * Compares only type and subtype, so two different Wi-Fi networks count as the same; the
	 * receiver relies on the address comparison to catch such a switch. Two nulls count as equal
	 * through the identity check.
	 */
	private static boolean isSameNetwork(NetworkInfo a, NetworkInfo b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.getType() == b.getType()
				&& a.getSubtype() == b.getSubtype();
	}

	/**
	 * The value is stored before the broadcast, so a receiver that calls getConnectionState sees
	 * the new value. The intent names DragCPDaemonServiceReceiver, which relays it locally.
	 */
	private synchronized void notifyConnectionState(int connectionState) {
		logger.fine("notifyConnectionStateChange connectionState = " + connectionState);
		this.connectionState = connectionState;
		Context context = this;
		Intent intent = new Intent(context, DragCPDaemonServiceReceiver.class);
		intent.setAction(CONNECTION_STATE_CHANGE_ACTION);
		intent.putExtra(CONNECTION_STATE_KEY, connectionState);
		BroadcastUtils.sendPackageBroadcast(this, intent);
	}

	/**
	 * Stores the state before broadcasting, so isReady, isActive and getState already reflect it
	 * when receivers run.
	 */
	private synchronized void notifyStateChange(int state) {
		logger.fine("notifyStateChange state = " + state);
		this.state = state;
		Context context = this;
		Intent intent = new Intent(context, DragCPDaemonServiceReceiver.class);
		intent.setAction(STATE_CHANGE_ACTION);
		intent.putExtra(STATE_KEY, state);
		BroadcastUtils.sendPackageBroadcast(this, intent);
	}

	/**
	 * Moves state 0 to 1 and nothing else: returns false when the library is not initialized (-1),
	 * and true without repeating work when the state is already past 0.
	 */
	private boolean prepareRegistration() {
		if (state == -1) {
			return false;
		} else if (state != 0) {
			return true;
		}
		// Without DiPas the state stays 0, so a later startSubSystems can retry.
		if (diPasService == null) {
			logger.log(Level.WARNING, "DiPAS Service not yet connected.");
			return false;
		}

		if (!DragCPRemoteAccess.prepareRegistration()) {
			startupErrorCode = DragCPRemoteAccess.getLastError();
			logger.log(java.util.logging.Level.SEVERE, "drag_cp_prepare_registration failed. error = " + startupErrorCode);
			return false;
		}

		// Queued on the service's single-thread executor, so fetching the white list does not
		// block this caller.
		loadWhiteListAsync();

		// Asks for serial numbers for versions 1 and 2; a null result is only logged, and the
		// state still advances.
		for (int i = 1; i <= 2; i++) {
			String serialNumber = DragCPRemoteAccess.serviceInit(i);
			logger.fine("serial_number v" + i + " = " + serialNumber);
			if (serialNumber != null) {
				serialNumbers.put(i, serialNumber);
			}
		}

		notifyStateChange(1);
		return true;
	}

	/**
	 * Also retries prepareRegistration and ignores its result; lrsys restarts at once, while the
	 * rasys restart is only queued.
	 */
	private void restartSubSystems() {
		if (subSystemsStarted) {
			prepareRegistration();
			lrSysSubSystem.restart();
			rasysSubSystem.restart();
		}
	}

	/**
	 * Runs from the handler after the delay and posts the stop to the same handler again. It stops
	 * both parts but leaves subSystemsStarted set, so a later network change restarts them;
	 * clearing networkInfo and ipAddress makes that change detectable.
	 */
	private final Runnable disconnectTimerTask = new Runnable() {
		@Override
		public void run() {

			getHandler().post(new Runnable() {
				@Override
				public void run() {
					logger.fine("disconnectTimer dispatched.");
					lrSysSubSystem.stop();
					rasysSubSystem.stop();
					networkInfo = null;
					ipAddress = null;
				}
			});
		}
	};

	/**
	 * Any pending timer is cancelled first, so only the latest delay is in effect.
	 */
	private void runDisconnectTimer(int timeoutMs) {
		cancelDisconnectTimer();
		logger.fine("runDisconnectTimer timeout = " + timeoutMs);
		getHandler().postDelayed(disconnectTimerTask, timeoutMs);
	}


	@Override
	public IBinder onBind(Intent intent) {
		logger.fine(getClass().getSimpleName() + ".onBind");
		// Each bind gets a new stub; its methods run on binder threads and delegate to the Impl
		// methods.
		return new IDragCPDaemonService.Stub() {
			@Override
			public boolean connectToDms(String dmsId) throws android.os.RemoteException {
				return connectToDmsImpl(dmsId);
			}

			@Override
			public boolean deleteDms(String dmsId) throws android.os.RemoteException {
				return deleteDmsImpl(dmsId);
			}

			@Override
			public boolean disconnectFromDms(String dmsId) throws android.os.RemoteException {
				return disconnectFromDmsImpl(dmsId);
			}

			@Override
			public int getAuthInfoStatus() throws android.os.RemoteException {
				return getAuthInfoStatusImpl();
			}

			@Override
			public int getAuthPort(int version) throws android.os.RemoteException {
				return -1;
			}

			@Override
			public int getConnectionState() throws android.os.RemoteException {
				return getConnectionStateImpl();
			}

			@Override
			public List<DragDeviceInfo> getDmsList() throws android.os.RemoteException {
				return getDmsListImpl();
			}

			@Override
			public int getLastError() throws android.os.RemoteException {
				return getLastErrorImpl();
			}

			@Override
			public int getNatTypeErrorCode() throws android.os.RemoteException {
				return getNatTypeErrorCodeImpl();
			}

			@Override
			public String getSerialNumber(int version) throws android.os.RemoteException {
				return getSerialNumberImpl(version);
			}

			@Override
			public int getStartupErrorCode() throws android.os.RemoteException {
				return getStartupErrorCodeImpl();
			}

			@Override
			public int getState() throws android.os.RemoteException {
				return getStateImpl();
			}

			@Override
			public List<DeviceIdentity> getWhiteList() throws android.os.RemoteException {
				return getWhiteListImpl();
			}

			@Override
			public WolInfo getWolInfo(String dmsId) throws android.os.RemoteException {
				return getWolInfoImpl(dmsId);
			}

			@Override
			public boolean startSubSystems() throws android.os.RemoteException {
				return startSubSystemsImpl();
			}

			@Override
			public void stopSubSystems() throws android.os.RemoteException {
				stopSubSystemsImpl();
			}

		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logger.fine(getClass().getSimpleName() + ".onConfigurationChanged: " + newConfig);
		super.onConfigurationChanged(newConfig);
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				InetAddress newIpAddress = getLocalInetAddress();
				logger.fine("CONNECTIVITY_ACTION receiver."
						+ " active network: " + activeNetwork
						+ " ipAddress: " + newIpAddress);
				// A change is a different network type or subtype, or a different local address; a
				// null new value never counts as a change and never overwrites the stored one.
				boolean needResume = false;
				if (    (activeNetwork != null && !isSameNetwork(activeNetwork, networkInfo))
						|| (newIpAddress != null && !newIpAddress.equals(ipAddress)) ) {
					needResume = true;
					if (activeNetwork != null) {
						networkInfo = activeNetwork;
					}
					if (newIpAddress != null) {
						ipAddress = newIpAddress;
					}
				}

				// Every event cancels the pending timer. No network waits 10 s, a network that is
				// not connected waits 30 s, and a connected network restarts only if something
				// changed.
				cancelDisconnectTimer();
				if (activeNetwork == null) {
					runDisconnectTimer(NO_NETWORK_TIMEOUT_MS);
				} else if (!activeNetwork.isConnected()) {
					runDisconnectTimer(DISCONNECT_TIMEOUT_MS);
				} else if (needResume) {
					restartSubSystems();
				}
			}
		}
	};

	@SuppressLint("MissingPermission")
	@Override
	public void onCreate() {
		// Developer options come first because configureRemoteAccessLog reads them, and the logger
		// because everything below logs.
		DeveloperOptions.initialize(this);
		logger = AppLogger.getLogger(this, LOGGER_NAME);
		logger.fine(getClass().getSimpleName() + ".onCreate enter");

		super.onCreate();

		// One thread, so white-list loads run one at a time in order.
		executor = Executors.newSingleThreadExecutor();
		// Tied to the looper of the thread running onCreate, where the disconnect timer runs.
		handler = new Handler();

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Initial network and address form the baseline, so the first connectivity broadcast
		// restarts nothing unless one of them differs.
		networkInfo = connectivityManager.getActiveNetworkInfo();
		ipAddress = getLocalInetAddress();

		BroadcastUtils.registerExported(this, connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock(LOGGER_NAME);
		// Held for the service's lifetime and released in onDestroy.
		multicastLock.acquire();

		startupErrorCode = -1;
		lastError = 0;
		natTypeErrorCode = 0;

		if (LogConfig.loggingMode != LogConfig.LoggingMode.DISABLE_ALWAYS) {
			configureRemoteAccessLog();
		} else {
			DragCPRemoteAccess.setAndroidLogHandler();
			DragCPRemoteAccess.setLogLevel(0);
			DragCPRemoteAccess.setRatunLogConfig(null, 0);
		}

		lrSysSubSystem = new LrSysSubSystem();
		rasysSubSystem = new RemoteAccessSubSystem();
		// Stays -1 if initialize below fails; only success moves it to 0.
		state = -1;
		connectionState = 0;
		configFile = new File(this.getDir(DragCPDaemonService.DRAG_CP_DIR_NAME, MODE_PRIVATE), CONFIG_FILE_PATH);

		final Intent diPasServiceIntent = new Intent()
				.setClassName(DiPasConstants.applicationPackage, "com.belrobex.dixim.android.dipas.DiPasService");
		// Binding completes asynchronously, so diPasService stays null until onServiceConnected,
		// and prepareRegistration refuses to run until then.
		bindService(diPasServiceIntent, diPasConnection, Context.BIND_AUTO_CREATE);

		// The callbacks read DiPas only when the library invokes them, and return null if it is
		// not bound yet.
		boolean initResult = DragCPRemoteAccess.initialize(configFile.getAbsolutePath(), new DragCPRemoteAccess.TicketCertProvider() {
			@Override
			public List<byte[]> loadCertificates() {
				return getDlpaDeviceIds();
			}

			@Override
			public byte[] loadTicket() {
				return getLicenseKey();
			}
		});
		// Throwing leaves state at -1 with no broadcast.
		if (!initResult) {
			logger.log(java.util.logging.Level.SEVERE, "drag_cp_initialize failed.");
			throw new RuntimeException("drag_cp_initialize failed.");
		}

		notifyStateChange(0);
		logger.fine(getClass().getSimpleName() + ".onCreate exit");
	}

	private ServiceConnection diPasConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			diPasService = IDiPasService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			diPasService = null;
		}
	};

	@Override
	public void onDestroy() {
		logger.fine(getClass().getSimpleName() + ".onDestroy enter");

		// kills the process if onDestroy does not finish within a minute
		final Thread killTimerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1 * 60 * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Thread.interrupted() is true whether the interrupt came during the sleep (re-set
				// in the catch) or just after it; either way onDestroy finished in time.
				if (Thread.interrupted()) {
					logger.fine("onDestroy success. killTimer interrupted.");
					return;
				}
				logger.severe("KillTimer triggered.");
				// force quit.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		killTimerThread.start();

		// Interrupts a running white-list load and discards queued ones.
		executor.shutdownNow();
		cancelDisconnectTimer();

		// Unregistered before the fields the receiver reads are cleared.
		unregisterReceiver(connectivityReceiver);
		connectivityManager = null;
		networkInfo = null;
		ipAddress = null;

		// stop queues a rasys stop, and shutdown waits up to 30 s for queued work before the
		// library is released below.
		stopSubSystemsImpl();
		rasysSubSystem.shutdown();
		rasysSubSystem = null;
		lrSysSubSystem = null;

		List<DeviceIdentity> list = whiteList;
		if (list != null) {
			list.clear();
			whiteList = null;
		}

		// The library is torn down only if onCreate got past initialize; clients then see
		// connection state 0 and state -1.
		if (state != -1) {
			DragCPRemoteAccess.serviceFree();
			DragCPRemoteAccess.release();
			notifyConnectionState(0);
			notifyStateChange(-1);
		}
		multicastLock.release();

		unbindService(diPasConnection);
		super.onDestroy();
		logger.fine(getClass().getSimpleName() + ".onDestroy exit");
		// Cancels the kill timer now that teardown is complete.
		killTimerThread.interrupt();
	}

	@Override
	public void onLowMemory() {
		logger.fine(getClass().getSimpleName() + ".onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		logger.fine(getClass().getSimpleName() + ".onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		logger.fine(getClass().getSimpleName() + ".onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		logger.fine(getClass().getSimpleName() + ".onTrimMemory level = " + level);
		super.onTrimMemory(level);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logger.fine(getClass().getSimpleName() + ".onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * In always-on logging, or with the NATIVE developer option, library logs go to the Android
	 * log with ratun level 4; otherwise a du log file is configured and both levels are set to 0.
	 * A null path from createDuLogFilePath is passed through as it is.
	 */
	private void configureRemoteAccessLog() {

		if (LogConfig.loggingMode == LogConfig.LoggingMode.ENABLE_ALWAYS
				|| DeveloperOptions.isEnabled(DeveloperOptionDefinitions.Option.NATIVE)) {

			DragCPRemoteAccess.setAndroidLogHandler();
			DragCPRemoteAccess.setRatunLogConfig(null, 4);
		} else {

			String logPath = createDuLogFilePath();
			DragCPRemoteAccess.setDuLogConfig(logPath);
			DragCPRemoteAccess.setLogLevel(0);
			DragCPRemoteAccess.setRatunLogConfig(null, 0);
		}
	}

	/**
	 * A true result means rasys was queued, not that it is running; clients learn that from the
	 * state broadcast. On failure subSystemsStarted stays false, so the next call repeats every
	 * step, and an lrsys that already started is left running.
	 */
	private boolean startSubSystemsImpl() {
		if (subSystemsStarted) {
			return true;
		}
		logger.fine("prepare");
		if (!prepareRegistration()) {
			return false;
		}
		logger.fine("start lrsys");
		if (!lrSysSubSystem.start()) {
			return false;
		}
		logger.fine("start rasys");
		if (!rasysSubSystem.start()) {
			return false;
		}
		logger.fine("startSubSystemsImpl success.");
		subSystemsStarted = true;
		return true;
	}

	private void stopSubSystemsImpl() {
		if (!subSystemsStarted) {
			return;
		}
		// Cleared before the stops so restartSubSystems ignores connectivity changes from here on.
		subSystemsStarted = false;
		lrSysSubSystem.stop();
		rasysSubSystem.stop();
	}

	private void loadWhiteListAsync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				loadWhiteList();
			}
		});
	}

	/**
	 * The library call runs outside the lock; only the assignment is synchronized, so
	 * getWhiteListImpl sees either the old list or the finished new one.
	 */
	private void loadWhiteList() {
		String stringWhiteList = DragCPRemoteAccess.getWhiteList();
		logger.fine("stringWhiteList = " + stringWhiteList);
		synchronized (this) {
			this.whiteList = WhiteListCache.updateWhiteList(this, stringWhiteList);
		}
	}

	/**
	 * Runs every rasys start, stop and restart on one worker thread, so the blocking library calls
	 * never run on the caller's thread and never overlap.
	 */
	private class RemoteAccessSubSystem {
		private ThreadPoolExecutor executor;
		private volatile boolean isShutdown;

		private Runnable startTask = new Runnable() {
			@Override
			public void run() {
				startRasys();
			}
		};

		private Runnable stopTask = new Runnable() {
			@Override
			public void run() {
				stopRasys();
			}
		};

		/**
		 * True only while restartTask is in its stop phase.
		 */
		private boolean restarting;
		private Runnable restartTask = new Runnable() {
			@Override
			public void run() {
				restarting = true;
				stopRasys();
				restarting = false;
				startRasys();
			}
		};


		public RemoteAccessSubSystem() {
			executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			isShutdown = false;
		}

		/**
		 * Returns true without starting when the state is not 1, for example when rasys already
		 * runs; returns false only after shutdown or a failed library start.
		 */
		private boolean startRasys() {
			if (isShutdown) {
				return false;
			}
			if (!isReady()) {
				return true;
			}
			// State 2 marks the start in progress; success moves to 3, while failure reports
			// connection status 4, stops the library and returns to 1.
			notifyStateChange(2);

			startupErrorCode = 0;
			natTypeErrorCode = 0;
			logger.fine("call drag_cp_rasys_start");
			// Status 0 is only logged; status 4 also records the library's last error before it is
			// broadcast.
			boolean ret = DragCPRemoteAccess.startRasys(new DragCPRemoteAccess.ConnectStatusListener() {
				@Override
				public void statusChanged(int status) {
					int error = DragCPRemoteAccess.getLastError();
					logger.fine("onConnectionStatusChanged status = " + status + " LastError = " + error);
					if (status == 4) {
						lastError = error;
						// errors 1501 to 1503 are kept as the NAT type error code
						if (lastError >= 1501 && lastError <= 1503) {
							natTypeErrorCode = lastError;
						}
					}
					if (status != 0) {
						notifyConnectionState(status);
					}
				}
			});

			if (ret) {
				logger.fine("drag_cp_rasys_start success.");
				notifyStateChange(3);
			} else {
				startupErrorCode = DragCPRemoteAccess.getLastError();
				logger.fine("drag_cp_rasys_start failed. error = " + startupErrorCode);
				notifyConnectionState(4);
				DragCPRemoteAccess.stopRasys();
				notifyStateChange(1);
			}
			return ret;
		}

		/**
		 * Acts only in state 3, passing through 4 while the library stops and ending in 1 so
		 * startRasys can run again.
		 */
		private void stopRasys() {

			if (!isActive()) {
				return;
			}
			notifyStateChange(4);

			logger.fine("call drag_cp_rasys_stop");
			DragCPRemoteAccess.stopRasys();

			notifyStateChange(1);
		}

		private synchronized void restart() {
			if (isShutdown) {
				return;
			}
			try {
				// Removes a queued, not yet running restart first. If nothing else is queued and
				// the running restart is still stopping, its start phase will follow, so none is
				// added.
				executor.remove(restartTask);
				if (executor.getQueue().isEmpty() && restarting) {
					return;
				}
				executor.execute(restartTask);
			} catch (RejectedExecutionException e) {
				logger.throwing(getClass().getSimpleName(), "restart", e);
			}
		}

		/**
		 * Later start, stop and restart calls return at once; the wait for queued tasks lasts up
		 * to 30 s, and an interrupt ends it early.
		 */
		public synchronized void shutdown() {
			logger.fine("RemoteAccessSubSystem shutdown.");
			if (isShutdown) {
				return;
			}
			isShutdown = true;
			executor.shutdown();
			try {
				executor.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			executor = null;
		}

		/**
		 * True means the start was queued, not that it succeeded.
		 */
		public synchronized boolean start() {
			logger.fine("RemoteAccessSubSystem start.");
			if (isShutdown) {
				return false;
			}
			try {
				executor.execute(startTask);
				return true;
			} catch (RejectedExecutionException e) {
				logger.throwing(getClass().getSimpleName(), "start", e);
				return false;
			}
		}

		public synchronized void stop() {
			logger.fine("RemoteAccessSubSystem stop.");
			if (isShutdown) {
				return;
			}
			try {
				executor.execute(stopTask);
			} catch (RejectedExecutionException e) {
				logger.throwing(getClass().getSimpleName(), "stop", e);
			}
		}
	}

	/**
	 * Starts and stops lrsys synchronously on the calling thread; started makes repeated start or
	 * stop calls no-ops.
	 */
	private class LrSysSubSystem {
		public boolean started;

		/**
		 * On a stopped part the stop is a no-op, so this just starts it.
		 */
		public synchronized void restart() {
			stop();
			start();
		}

		public synchronized boolean start() {
			if (started) {
				return true;
			}

			// Set before the call, so stop() calls stopLrsys even after a failed start. A failed
			// start is stopped at once, so a repeat start() calls the library again.
			started = true;
			if (!DragCPRemoteAccess.startLrsys()) {
				startupErrorCode = DragCPRemoteAccess.getLastError();
				logger.fine("drag_cp_lrsys_start failed. error = " + startupErrorCode);
				stop();
				return false;
			}
			return true;
		}

		public synchronized void stop() {
			if (!started) {
				return;
			}
			started = false;
			logger.fine("call drag_cp_lrsys_stop");
			DragCPRemoteAccess.stopLrsys();
		}
	}
}

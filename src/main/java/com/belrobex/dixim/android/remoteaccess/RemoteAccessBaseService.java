/*
 * Runs as a bound Android service that drives a DragCP daemon through binder and offers clients
 * connect, disconnect, delete, registration and status calls through the IRemoteAccessService stub
 * built in onBind. State arrives through ServiceConnection callbacks and broadcasts. The two
 * bindings set dragCpDaemon and deviceManager, dragCpStateReceiver updates dragCpState and
 * connectionState, and the user receiver sets userForeground, which gates daemon startup. Connect
 * and disconnect work runs on commandExecutor, where connectToServer polls the shared
 * connectionState until it settles, and the client reads the outcome through a
 * RemoteAccessConnectionImpl wrapping the Future. Subclasses supply registration storage,
 * directories, device state updates and the broadcast action names through abstract hooks.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrobex.dixim.android.dipas.IDiPasService;
import com.belrobex.dixim.android.dtcpplus.LocalRegistrationLookup;
import com.belrobex.dixim.android.dtcpplus.DtcpServiceDocumentTask;
import com.belrobex.dixim.android.remoteaccess.drag.DragDeviceInfo;
import com.belrobex.dixim.android.remoteaccess.drag.IDragCPDaemonService;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.IDeviceManagerService;
import com.belrobex.dixim.android.util.BroadcastUtils;
import com.belrobex.dixim.android.util.DeveloperOptions;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public abstract class RemoteAccessBaseService extends Service {

	private static final String TAG =
		RemoteAccessBaseService.class.getSimpleName();

	/** イベント系の BroadcastReceiver を有効にするフラグです。 */
	private static final boolean USER_EVENTS_ENABLED
		= true;

	/** 前回の接続状態が取得できない場合のデフォルト値 */
	private static final int DEFAULT_CONNECTION_STATE = 0;

	/** REST 認証リトライ回数 */
	private static final int MAX_ERROR_COUNT = 10;

	/**
	 * Used to post the delayed monitor retries and the stop task, so it must be set before either
	 * service connection reports in.
	 */
	protected Handler handler;

	/**
	 * Written by activate and deactivate, each time before its subclass hook runs, so the hook
	 * already sees the new value.
	 */
	protected boolean active;

	/**
	 * Runs connect and disconnect work off the binder thread; a connect task that fails submits
	 * its disconnect task onto this same executor.
	 */
	protected ExecutorService commandExecutor;

	/**
	 * Runs the device description fetches queued by checkRegister.
	 */
	protected ExecutorService registrationExecutor;

	protected Logger logger;

	/**
	 * Posted by onUnbind and withdrawn by onBind and onRebind, so a client that binds again before
	 * the handler runs it keeps the service alive.
	 */
	private final Runnable stopServiceTask = new Runnable() {
		public void run() {
			stopSelf();
		}
	};

	/** DragCP サービス連動ウェイト [ms] です。 */
	private static final int DRAG_CP_MONITOR_DELAY_MS
		= 15000;

	/** DragCP サービス未起動リトライ回数 */
	private static final int MAX_RETRIES
		= 5;

	/** DragCP サービス連動リトライウェイト [ms] です。 */
	private static final int RETRY_DELAY_MS
		= 5000;

	/**
	 * Null until the device manager binding connects and again after it drops;
	 * scheduleDragCpMonitor and removeCurrentDevice check it before use.
	 */
	protected IDeviceManagerService deviceManager;

	/**
	 * Null whenever the daemon is not bound; the wrappers below then return -1, null or false
	 * without calling it.
	 */
	protected IDragCPDaemonService dragCpDaemon;

	protected IDiPasService diPasService;

	/**
	 * Last daemon state from broadcasts, or -1 after the binding drops; connectToServer and
	 * waitConnection go on only while it is 3.
	 */
	protected int dragCpState;

	/**
	 * Last connection state from broadcasts; connectToServer treats 0 as unknown, and
	 * waitConnection ends with success on 2 and with -3 on 4.
	 */
	protected int connectionState;

	/**
	 * Counts consecutive temporary or service-unavailable results. It is reset by any completed
	 * non -3 result, by busy or not-acceptable codes, by daemon state 4 and after it triggers a
	 * restart.
	 */
	protected int errorCount;

	/**
	 * Set only after connectToServer sees the connection come up; isConnectedUdn compares against
	 * it without regard to case.
	 */
	protected String connectedUdn;

	/**
	 * In this class only the user receiver writes it; while it is false, startDragCpDaemon returns
	 * false without calling the daemon.
	 */
	protected boolean userForeground;

	protected LocalBroadcastManager localBroadcastManager;

	/**
	 * Cached from getSerialNumber(1) and kept once non-null; hasDtcpPlusService matches it against
	 * the belrobex service URN.
	 */
	protected String primarySerialNumber;

	/**
	 * Cached from getSerialNumber(2) and kept once non-null; hasDtcpPlusService checks it first,
	 * against the dlpa service URN.
	 */
	protected String secondarySerialNumber;

	protected boolean deviceManagerBound;

	/**
	 * The local registrations that syncDeviceList compares with the daemon's DMS list.
	 */
	protected abstract List<String> getRegisteredUdns();
	
	protected abstract int listRegisteredDevices(String deviceUdn, IDiragPlusRegisteredDevicesListener listener) throws RemoteException;

	protected abstract File getDragCpDir();
	protected abstract File getPersistentDir();

	protected abstract boolean ensureDirectory(File dir);

	protected abstract boolean isDtcpPlusReady();

	protected abstract LocalRegistrationFuture registerDeviceFuture(
		String hostUdn, String clientUdn)
	throws RemoteException;

	protected abstract boolean registerDeviceWithListener(
		String hostUdn, String clientUdn, String deviceName, IDiragPlusRegistrationListener listener)
	throws RemoteException;

	protected abstract LocalRegistrationFuture unregisterDeviceFuture(
		final String udn)
	throws RemoteException;

	protected abstract boolean unregisterDeviceWithListener(
		String udn, IDiragPlusRegistrationListener listener)
	throws RemoteException;

	/**
	 * Called by syncDeviceList for each local entry the daemon does not list and by deleteDevice;
	 * both ignore the result.
	 */
	protected abstract boolean removeLocalRegistration(String udn);

	protected abstract void prepareStartup();
	
	/**
	 * Integer division truncates, so 1999 ms past the epoch gives 1.
	 */
	protected static long currentTimeSeconds() {
		return new Date().getTime() / 1000;
	}

	protected abstract void onActivated();
	protected abstract void onDeactivated();

	/**
	 * Turns the daemon binder into the interface that dragCpConnection stores in dragCpDaemon.
	 */
	protected abstract IDragCPDaemonService asDragCpDaemon(IBinder binder);

	protected abstract void onExtraServiceConnected(ComponentName name, IBinder binder);
	protected abstract void onExtraServiceDisconnected(ComponentName name);

	/**
	 * connectDevice passes 1 before connecting and 2 after success; a successful disconnect passes
	 * 0.
	 */
	protected abstract boolean setDeviceState(String udn, int state);

	protected abstract boolean updateDeviceState(String udn, int state);

	protected abstract String resolveLocalPath(String path);
	
	/**
	 * The two actions dragCpStateReceiver compares incoming intents against.
	 */
	protected abstract String getDragCpStateAction();
	protected abstract String getConnectionStateAction();
	
	/**
	 * A null udn never matches, even when no device is connected.
	 */
	private boolean isConnectedUdn(final String udn) {
		if (udn == null) {
			return false;
		}
		return udn.equalsIgnoreCase(connectedUdn);
	}

	/**
	 * The value is stored first, so the disconnect started for state 4 sees 4 and can turn it into
	 * 3 once it succeeds.
	 */
	private void setConnectionState(final int state) {
		connectionState = state;

		switch (state) {
		case 4:
			removeCurrentDevice();
			break;
		}

	}

	/**
	 * State 4 also forgets the connected device and the error count before telling the subclass.
	 * -1, sent when the binding drops or a broadcast lacks the extra, only notifies the subclass.
	 */
	private void onDragCpStateChanged(final int state) {
		dragCpState = state;

		switch (state) {
		case 4:
			errorCount = 0;
			connectedUdn = null;
			onDragCpUnavailable();
			break;
		case -1:
			onDragCpUnavailable();
			break;
		}

	}

	/**
	 * Example: with errorCount at 10, an eleventh temporary or service-unavailable result makes it
	 * 11, which exceeds MAX_ERROR_COUNT, so the count resets and the daemon restarts. Codes not
	 * listed leave the count alone.
	 */
	protected void handleErrorCode(final int errorCode) {
		switch (errorCode) {
		case SipErrorCodes.ERROR_TEMPORARILY_UNAVAILABLE:
		case SipErrorCodes.ERROR_SERVICE_UNAVAILABLE:
			if (++errorCount > MAX_ERROR_COUNT) {
				errorCount = 0;
				restartDragCpDaemon();
			}
			break;
		case SipErrorCodes.ERROR_BUSY_HERE:
		case SipErrorCodes.ERROR_NOT_ACCEPTABLE_HERE:
			errorCount = 0;
			break;
		}
	}

	/**
	 * The start half still needs the daemon bound and the user in the foreground; without both,
	 * the daemon stays stopped.
	 */
	private boolean restartDragCpDaemon() {
		stopDragCpDaemon();
		return startDragCpDaemon();
	}

	/**
	 * Serial numbers are loaded only after the subsystems report a successful start.
	 */
	private boolean startDragCpDaemon() {
		if (dragCpDaemon == null
		||  !userForeground) {
			return false;
		}

		try {
			if (!dragCpDaemon.startSubSystems()) {
				return false;
			}
			loadSerialNumbers();
			return true;
		} catch (final RemoteException e) {
			logger.throwing(TAG, "startDragCpDaemonService", e);
			return false;
		}
	}

	private void stopDragCpDaemon() {
		if (dragCpDaemon == null) {
			return;
		}
		try {
			dragCpDaemon.stopSubSystems();
		} catch (final RemoteException e) {
			logger.throwing(TAG, "stopDragCpDaemonService", e);
		}
	}

	/**
	 * Reconciles both sides: local registrations the daemon does not list are removed, then each
	 * DMS left in the fetched list is deleted from the daemon. A failed or null fetch skips both
	 * steps, so an unreachable daemon does not wipe local registrations.
	 */
	private void syncDeviceList() {
		if (dragCpDaemon == null) {
			return;
		}
		List<DragDeviceInfo> dmsList = null;
		try {
			dmsList = dragCpDaemon.getDmsList();
		} catch (final RemoteException e) {
			logger.throwing(TAG, "syncDeviceList", e);
		}

		if (dmsList == null) {
			return;
		}

		// DragCPListに存在しないものを削除
		final List<String> localList = getRegisteredUdns();
		// Removals run after the scan, so the scan does not depend on what removeLocalRegistration
		// does to the registered list.
		final List<String> unmatchedList = new ArrayList<>();
		for (final String localUdn : localList) {
			boolean found = false;
			for (final DragDeviceInfo dms : dmsList) {
				// UDNs match case-insensitively. A matched entry is taken out of dmsList so that
				// only entries with no local registration remain for deletion below. The break
				// right after remove keeps the loop from advancing its iterator over the changed
				// list.
				if (dms.getUdn().equalsIgnoreCase(localUdn)) {
					dmsList.remove(dms);
					found = true;
					break;
				}
			}
			if (!found) {
				unmatchedList.add(localUdn);
			}
		}
		for (final String unmatchedUdn : unmatchedList) {
			removeLocalRegistration(unmatchedUdn);
		}

		// ローカルリストに存在しないものを削除
		for (final DragDeviceInfo dms : dmsList) {
			logger.fine("not found dms info. udn = " + dms.getUdn() + " friendlyName = " + dms.getName());
			try {
				dragCpDaemon.deleteDms(dms.getUdn());
			} catch (final RemoteException e) {
				DeveloperOptions.logException(e);
			}
		}
	}

	protected void onDeviceManagerConnected() {
		scheduleDragCpMonitor();
	}

	/**
	 * The device list is synced as soon as the daemon binds, whether or not the device manager is
	 * bound yet.
	 */
	protected void onDragCpConnected() {
		syncDeviceList();
		scheduleDragCpMonitor();
	}

	/**
	 * Both connection callbacks call this, but it posts only once both bindings are present, so
	 * whichever binding connects second starts the monitor, 300 ms later on the handler.
	 */
	private void scheduleDragCpMonitor() {
		if (deviceManager != null
		&&  dragCpDaemon != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startDragCpMonitor();
				}
			}, 300);
		}
	}

	protected ServiceConnection deviceManagerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			deviceManager = IDeviceManagerService.Stub.asInterface(service);
			onDeviceManagerConnected();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			deviceManager = null;
		}
	};

	protected ServiceConnection dragCpConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			logger.fine("DragCPDaemonService connected");
			dragCpDaemon = asDragCpDaemon(service);
			onDragCpConnected();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			logger.severe("DragCPDaemonService disconnected");
			dragCpDaemon = null;
			// Resetting to 0 makes connectToServer report the connection unknown until a broadcast
			// updates it; unlike state 4, this does not remove the current device.
			setConnectionState(DEFAULT_CONNECTION_STATE);
			onDragCpStateChanged(-1);
		}
	};

	protected ServiceConnection extraServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			onExtraServiceConnected(name, service);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			onExtraServiceDisconnected(name);
		}
	};
	
	/**
	 * BIND_AUTO_CREATE creates the device manager service if needed; deviceManagerConnection then
	 * fills deviceManager.
	 */
	protected void bindDeviceManager() {
		bindService(
			new Intent(this, DeviceManagerService.class),
			deviceManagerConnection, Context.BIND_AUTO_CREATE);
	}

	protected BroadcastReceiver dragCpStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (action.equals(getDragCpStateAction())) {
				// A missing extra becomes -1, which onDragCpStateChanged handles as the daemon
				// being unavailable.
				final int state = intent.getIntExtra("drag_cp_state", -1);
				onDragCpStateChanged(state);
			}
			else if (action.equals(getConnectionStateAction())) {
				setConnectionState(intent.getIntExtra(
					"drag_cp_connection_state",
					DEFAULT_CONNECTION_STATE));
			}

		}
	};

	protected BroadcastReceiver userStateReceiver = null;

	protected abstract boolean onDragCpUnavailable();

	/**
	 * TargetApi 17 matches the user foreground and background actions, which exist from API 17.
	 * Each call builds a new receiver and stores it in userStateReceiver before registering it.
	 */
	@TargetApi(17)
	protected void registerUserReceiver() {
		if (USER_EVENTS_ENABLED) {
			userStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					final String action = intent.getAction();

					if (Intent.ACTION_USER_FOREGROUND.equals(action)){
						userForeground = true;
						// Coming to the foreground starts the daemon unless it is already in state
						// 3; going to the background stops it only if it is in state 3.
						if (dragCpState != 3) {
							startDragCpDaemon();
						}
					}
					else if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
						userForeground = false;
						// DragCPがスイッチ前に起動していたら終了
						if (dragCpState == 3) {
							stopDragCpDaemon();
						}
					}
				}
			};

			final IntentFilter userFilter = new IntentFilter();
			userFilter.addAction(Intent.ACTION_USER_FOREGROUND);
			userFilter.addAction(Intent.ACTION_USER_BACKGROUND);
			BroadcastUtils.registerLegacy(this, userStateReceiver, userFilter);
		}
	}

	protected abstract void onEventReceived(final Context context, final Intent intent);

	/**
	 * Forwards every broadcast it receives to onEventReceived unchanged.
	 */
	protected final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			onEventReceived(context, intent);
		}
	};

	/**
	 * Makes one attempt at once. If that fails, a retry runs after 15 s and then every 5 s.
	 * retryCount belongs to the runnable and is checked from 0 to 5, so six retries run before the
	 * chain stops. If the daemon unbinds or the user leaves the foreground, the chain stops
	 * without reposting.
	 */
	protected void startDragCpMonitor() {
		if (!startDragCpDaemon()) {
			getHandler().postDelayed(new Runnable() {
				int retryCount = 0;
				@Override
				public void run() {
					if (dragCpDaemon != null
					&&  userForeground) {
						if (retryCount <= MAX_RETRIES) {
							retryCount++;
							logger.info("dragCpMonitor retry drag_cp startup.");
							if (!startDragCpDaemon()) {
								getHandler().postDelayed(this, RETRY_DELAY_MS);
							}
						}
						return;
					}
					retryCount = 0;
				}
			}, DRAG_CP_MONITOR_DELAY_MS);
		}
	}

	protected String getDragCpDirPath() {
		return getDragCpDir().getAbsolutePath();
	}

	protected String getPersistentDirPath() {
		return getPersistentDir().getAbsolutePath();
	}

	/**
	 * Null input becomes an empty string. Example: "#drag_cp_dir#/conf" becomes the absolute
	 * DragCP directory path followed by "/conf"; each placeholder is replaced wherever it appears.
	 */
	protected String expandDirPlaceholders(final String input) {
		return (new String(input == null ? "" : input))
			.replaceAll("#drag_cp_dir#", getDragCpDirPath())
			.replaceAll("#drag_persistant_dir#", getPersistentDirPath());
	}

	/**
	 * Pairs a connectToServer result code with the daemon's last error, which is filled only for
	 * -3; the one-argument constructor sets the error to 0.
	 */
	protected static class ConnectResult {
		public ConnectResult(final int resultCode, final int errorCode) {
			this.resultCode = resultCode;
			this.errorCode = errorCode;
		}

		public ConnectResult(final int resultCode) {
			this.resultCode = resultCode;
			this.errorCode = 0;
		}

		private final int resultCode;
		public int getErrorCode() {
			return errorCode;
		}

		private final int errorCode;
		public int getResultCode() {
			return resultCode;
		}
	}

	/**
	 * Hands the client the pending connect task; errorCode holds the daemon error from the latest
	 * waitComplete that ended in -3 and is cleared at the start of each wait.
	 */
	protected class RemoteAccessConnectionImpl extends RemoteAccessConnection.Stub {

		public RemoteAccessConnectionImpl(final Future<ConnectResult> connectionTask) {
			this.connectionTask = connectionTask;
		}

		private final Future<ConnectResult> connectionTask;

		private int errorCode = 0;

		@Override
		public int getDragCpErrorCode() {
			return errorCode;
		}

		@Override
		public void cancel() throws RemoteException {
			logger.fine("cancel.");
			connectionTask.cancel(true);
		}

		/**
		 * Exceptions map to codes: interrupt or cancellation gives 2, a failed task -1, a timeout
		 * 0. The finally block cancels the task for every result except 0 and 1, so a timed-out
		 * connect keeps running and the client may wait again; cancelling a finished task has no
		 * effect.
		 */
		@Override
		public int waitComplete(final long timeoutMs) throws RemoteException {
			errorCode = 0;
			int ret = -1;
			try {
				logger.fine("waitComplete ...");

				final ConnectResult connectResult = connectionTask.get(timeoutMs, TimeUnit.MILLISECONDS);
				ret = connectResult.getResultCode();
				logger.fine("ret = " + ret);

				if (ret == -3) {
					errorCode = connectResult.getErrorCode();
					handleErrorCode(errorCode);
				}
				else {
					// Any completed result other than -3 ends the run of consecutive errors.
					errorCount = 0;
				}

			} catch (final InterruptedException e) {
				logger.info("InterruptedException.");
				ret = 2;
			} catch (final CancellationException e) {
				logger.info("CancellationException.");
				ret = 2;
			} catch (final ExecutionException e) {
				logger.info("ExecutionException.");
				ret = -1;
			} catch (final TimeoutException e) {
				logger.info("TimeoutException.");
				ret = 0;
			} finally {
				if (ret != 0
				&&  ret != 1) {
					cancel();
				}
			}
			return ret;
		}
	}

	/**
	 * Any current device is disconnected first, and the target is marked 1 before the connect is
	 * queued. The task marks it 2 on success and otherwise queues a disconnect of the same udn;
	 * for -3 it reads the daemon's last error again and keeps it in the result.
	 */
	protected RemoteAccessConnection connectDevice(final String udn) {
		logger.fine("connect: udn = " + udn);
		removeCurrentDevice();
		setDeviceState(udn, 1);

		final Future<ConnectResult> future = commandExecutor.submit(new Callable<ConnectResult>() {
			@Override
			public ConnectResult call() throws Exception {
				final int ret = connectToServer(udn);
				ConnectResult result = null;
				if (ret == -3) {
					result = new ConnectResult(ret, getLastError());
				}
				else {
					result = new ConnectResult(ret);
				}

				if (ret == 1) {
					setDeviceState(udn, 2);
				}
				else {
					disconnectDevice(udn);
				}

				return result;
			}
		});
		return new RemoteAccessConnectionImpl(future);
	}

	/**
	 * A malformed location is turned into a RemoteException because the method declares only that
	 * exception to its binder callers.
	 */
	protected URL getDeviceLocation(final String udn) throws RemoteException {
		try {
			return new URL(deviceManager.getLocation(udn));
		} catch (final MalformedURLException e) {
			logger.fine("getDeviceLocation(" + udn + ") failed.");
			throw new RemoteException();
		}
	}

	protected int getDragCpState() {
		return dragCpState;
	}

	protected int getConnectionState() {
		return connectionState;
	}

	protected int getNatTypeError() throws RemoteException {
		if (dragCpDaemon == null) {
			return -1;
		}
		return dragCpDaemon.getNatTypeErrorCode();
	}

	protected int getStartupError() throws RemoteException {
		if (dragCpDaemon == null) {
			return -1;
		}
		return dragCpDaemon.getStartupErrorCode();
	}

	protected abstract int listAllowedDevices(final String deviceUdn, final IDiragPlusAllowedDevicesListener listener) throws RemoteException;

	protected int getAuthInfoStatus() throws RemoteException {
		if (dragCpDaemon == null) {
			return -1;
		}
		return dragCpDaemon.getAuthInfoStatus();
	}

	/**
	 * Unlike getLastError, a RemoteException here is swallowed and returned as -1.
	 */
	protected int getAuthPort(final int sequenceNumber) {
		if (dragCpDaemon == null) {
			return -1;
		}

		try {
			return dragCpDaemon.getAuthPort(sequenceNumber);
		} catch (final RemoteException e) {
			logger.throwing(TAG, "getAuthPort", e);
		}
		return -1;
	}

	protected int getLastError() throws RemoteException {
		if (dragCpDaemon == null) {
			return -1;
		}
		return dragCpDaemon.getLastError();
	}

	/**
	 * Polls every 300 ms and returns -2 once the daemon state leaves 3, -3 on connection state 4,
	 * 1 on 2, and 2 when the thread is found interrupted between polls. Thread.interrupted clears
	 * the flag; an interrupt during the sleep throws InterruptedException instead.
	 */
	protected int waitConnection() throws InterruptedException {
		logger.fine("waitConnection...");

		while (!Thread.interrupted()) {
			final int state = dragCpState;
			if (state != 3) {
				logger.info("DragCpDaemonService not running.");
				return -2;
			}

			int status = getConnectionState();
			switch (status) {
			case 4:
				logger.info("gaveup reconnection.");
				return -3;
			case 2:
				logger.fine("connect success.");
				return 1;
			default:
				Thread.sleep(300);
				break;
			}
		}
		logger.info("connect canceled.");
		return 2;
	}

	/**
	 * After the daemon accepts the request, checks up to 30 times at 100 ms, about 3 s, for the
	 * connection state to leave 2. It returns false if the request is refused or the state never
	 * changes.
	 */
	private boolean disconnectAndWait(final String udn) throws InterruptedException, RemoteException {
		if (dragCpDaemon == null) {
			return false;
		}

		logger.fine("call disconnectFromDms:" + udn + " ...");
		if (!dragCpDaemon.disconnectFromDms(udn)) {
			return false;
		}
		logger.fine("disconnectFromDms success.");

		for (int i=0; i<30; i++) {
			if (getConnectionState() != 2) {
				logger.fine("disconnect complete.");
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Checks run in order: daemon bound and in state 3, connection state known, no NAT type error,
	 * then a shortcut that returns 1 if udn is already connected. A refused connectToDms gives -2
	 * when getLastError is 0 and -3 otherwise; an accepted one returns waitConnection's code, and
	 * only 1 records the udn.
	 */
	protected int connectToServer(final String udn) throws InterruptedException, RemoteException {
		logger.fine("connectToServer");
		if (dragCpDaemon == null
		||  dragCpState != 3) {
			logger.info("dragCPDaemonState = " + dragCpState + " not running.");
			return -2;
		}

		final int connectionState = getConnectionState();
		if (connectionState == 0) {
			logger.info("dragCPConnectionState unknown");
			return -2;
		}

		if (getNatTypeError() != 0) {
			logger.info("NAT type error.");
			return -2;
		}

		if (isConnectedUdn(udn)) {
			logger.info(udn + " already connected.");
			return 1;
		}

		logger.fine("dragCpDaemonService.connectToDms...");
		if (!dragCpDaemon.connectToDms(udn)) {
			final int lastError = getLastError();
			logger.info("connectToDms " + udn + " failed. errorCode = " + lastError);

			if (lastError == 0) {
				return -2;
			}
			return -3;
		}
		logger.fine("dragCpDaemonService.connectToDms success");
		final int result = waitConnection();

		if (result == 1) {
			connectedUdn = udn;
		}
		else {
			logger.info("waitConnection failed. error: " + result);
		}
		return result;
	}

	/**
	 * connectedUdn is cleared on the calling thread before the queued disconnect runs, so a
	 * connect queued meanwhile for the same udn is not short-cut as already connected. A refused
	 * or timed-out disconnect restarts the daemon; a successful one marks the device 0 and turns
	 * connection state 4 into 3.
	 */
	protected void disconnectDevice(final String udn) {
		logger.fine("disconnect: udn = " + udn);

		if (isConnectedUdn(udn)) {
			connectedUdn = null;
		}

		commandExecutor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {

				final boolean ret = disconnectAndWait(udn);
				if (ret) {
					setDeviceState(udn, 0);
					if (connectionState == 4) {
						connectionState = 3;
					}
					return true;
				}
				else {
					logger.fine("disconnect failed. restart service.");
					restartDragCpDaemon();
					return false;
				}
			}
		});
	}
	
	/**
	 * A failed removal from the device manager is ignored, and the disconnect is queued either
	 * way.
	 */
	protected void removeCurrentDevice() {
		if (connectedUdn == null) {
			return;
		}
		if (deviceManager != null) {
			try {
				deviceManager.removeDevice(connectedUdn);
			} catch (final RemoteException e) {
				// 削除失敗は無視する
			}
		}
		disconnectDevice(connectedUdn);
	}

	/**
	 * The local registration is removed even when the daemon is unbound; the daemon-side deletion
	 * happens only while it is bound.
	 */
	protected void deleteDevice(final String udn) throws RemoteException {
		logger.fine("deleteDms: udn = " + udn);

		if (isConnectedUdn(udn)) {
			disconnectDevice(udn);
		}
		removeLocalRegistration(udn);

		if (dragCpDaemon == null) {
			logger.fine("dragCpDaemonService not active.");
			return;
		}
		dragCpDaemon.deleteDms(udn);
	}

	/**
	 * Returns null when the daemon is unbound or the call fails, which leaves the cached field
	 * null for loadSerialNumbers to try again.
	 */
	protected String getSerialNumber(final int type) {
		if (dragCpDaemon == null) {
			return null;
		}
		try {
			return dragCpDaemon.getSerialNumber(type);
		} catch (final RemoteException e) {
			logger.throwing(TAG, "getSerialNumber", e);
			return null;
		}
	}

	/**
	 * Each number is fetched only while its field is null, so a later start fills in a missing one
	 * and does not overwrite one already cached.
	 */
	protected void loadSerialNumbers() {
		if (dragCpDaemon != null) {
			if (primarySerialNumber == null) {
				primarySerialNumber = getSerialNumber(1);
			}
			if (secondarySerialNumber == null) {
				secondarySerialNumber = getSerialNumber(2);
			}
		}
	}

	/**
	 * Null means the daemon is unbound; remote errors from the daemon propagate to the caller, as
	 * in getWolInfo.
	 */
	protected List<DeviceIdentity> getWhiteList() throws RemoteException {
		if (dragCpDaemon == null) {
			return null;
		}
		return dragCpDaemon.getWhiteList();
	}

	protected WolInfo getWolInfo(final String udn) throws RemoteException {
		if (dragCpDaemon == null) {
			return null;
		}
		return dragCpDaemon.getWolInfo(udn);
	}

	protected Handler getHandler() {
		return handler;
	}
	
	protected boolean hasDtcpPlusService(final Document deviceDescription) {
		// The secondary number is checked against the dlpa URN first, then the primary against the
		// belrobex URN. Without either number, or on an XPath error, the device counts as not having
		// the service.
		if (primarySerialNumber == null && secondarySerialNumber == null) {
			return false;
		}
		try {
			final String secondary = secondarySerialNumber;
			if (secondary != null
			&&  LocalRegistrationLookup.hasDevice(deviceDescription, secondary,
					"urn:schemas-dlpa-jp:service:X_DtcpPlus:")) {
				return true;
			}
			final String primary = primarySerialNumber;
			if (primary != null
			&&  LocalRegistrationLookup.hasDevice(deviceDescription, primary,
					"urn:schemas-belrobex-com:service:X_DtcpPlus:")) {
				return true;
			}
		} catch (final XPathExpressionException e) {
			// 解析できない場合は非対応とみなす
		}
		return false;
	}

	/**
	 * The location lookup runs on the calling thread and can throw before anything is queued; only
	 * the description fetch runs on registrationExecutor.
	 */
	protected Future<Document> checkRegister(final String deviceUdn) throws RemoteException {
		logger.fine("LocalRegistrationTask.checkRegister udn = " + deviceUdn);
		
		final DtcpServiceDocumentTask docTask
			= new DtcpServiceDocumentTask(getDeviceLocation(deviceUdn), deviceUdn);

		return registrationExecutor.submit(docTask);
	}

	protected void activate() {
		active = true;
		onActivated();
	}

	protected void deactivate() {
		active = false;
		onDeactivated();
	}

	/**
	 * Cancels any pending stop. startService then keeps this a started service after clients
	 * unbind, until stopServiceTask calls stopSelf. Each bind returns a new stub whose methods
	 * delegate straight to this service.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		logger.fine(getClass().getSimpleName() + ".onBind");
		getHandler().removeCallbacks(stopServiceTask);
		startService(intent);
		return new IRemoteAccessService.Stub() {
			@Override
			public RemoteAccessConnection connect(final String udn) throws RemoteException {
				return RemoteAccessBaseService.this.connectDevice(udn);
			}

			@Override
			public void deleteDms(final String udn) throws RemoteException {
				RemoteAccessBaseService.this.deleteDevice(udn);
			}

			@Override
			public void disconnect(final String udn) throws RemoteException {
				RemoteAccessBaseService.this.disconnectDevice(udn);
			}

			@Override
			public int getAllowedDevices(final String deviceUdn, final IDiragPlusAllowedDevicesListener listener) throws RemoteException {
				return RemoteAccessBaseService.this.listAllowedDevices(deviceUdn, listener);
			}

			@Override
			public int getAuthInfoStatus() throws RemoteException {
				return RemoteAccessBaseService.this.getAuthInfoStatus();
			}

			@Override
			public int getAuthPort(final int sequenceNumber) throws RemoteException {
				return RemoteAccessBaseService.this.getAuthPort(sequenceNumber);
			}

			@Override
			public int getDragCPConnectionState() throws RemoteException {
				return RemoteAccessBaseService.this.getConnectionState();
			}

			@Override
			public int getDragCPState() throws RemoteException {
				return RemoteAccessBaseService.this.getDragCpState();
			}

			@Override
			public int getDragCpNatTypeError() throws RemoteException {
				return RemoteAccessBaseService.this.getNatTypeError();
			}

			@Override
			public int getDragCpStartupError() throws RemoteException {
				return RemoteAccessBaseService.this.getStartupError();
			}

			@Override
			public int getLastError() throws RemoteException {
				return RemoteAccessBaseService.this.getLastError();
			}

			@Override
			public int getRegisteredDevices(final String deviceUdn, final IDiragPlusRegisteredDevicesListener listener)
			throws RemoteException {
				return RemoteAccessBaseService.this.listRegisteredDevices(deviceUdn, listener);
			}

			@Override
			public String getSerialNumber(final int type) throws RemoteException {
				return RemoteAccessBaseService.this.getSerialNumber(type);
			}

			@Override
			public List<DeviceIdentity> getWhiteList() throws RemoteException {
				return RemoteAccessBaseService.this.getWhiteList();
			}

			@Override
			public WolInfo getWolInfo(final String udn) throws RemoteException {
				return RemoteAccessBaseService.this.getWolInfo(udn);
			}

			@Override
			public LocalRegistrationFuture registerDevice(final String hostUdn, final String clientUdn) throws RemoteException {
				return RemoteAccessBaseService.this.registerDeviceFuture(hostUdn, clientUdn);
			}

			@Override
			public boolean registerDevicePlus(final String hostUdn, final String clientUdn, final String deviceName,
				final IDiragPlusRegistrationListener listener)
			throws RemoteException {
				return RemoteAccessBaseService.this.registerDeviceWithListener(hostUdn, clientUdn, deviceName, listener);
			}

			@Override
			public LocalRegistrationFuture unregisterDevice(final String udn) throws RemoteException {
				return RemoteAccessBaseService.this.unregisterDeviceFuture(udn);
			}

			@Override
			public boolean unregisterDevicePlus(final String udn, final IDiragPlusRegistrationListener listener)
			throws RemoteException {
				return RemoteAccessBaseService.this.unregisterDeviceWithListener(udn, listener);
			}
		};
	}

	@Override
	public void onConfigurationChanged(final Configuration configuration) {
		logger.fine(getClass().getSimpleName() + ".onConfigurationChanged: " + configuration);
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		logger.fine(getClass().getSimpleName() + ".onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onRebind(final Intent intent) {
		getHandler().removeCallbacks(stopServiceTask);
		logger.fine(getClass().getSimpleName() + ".onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(final Intent intent) {
		logger.fine(getClass().getSimpleName() + ".onTaskRemoved");
		super.onTaskRemoved(intent);
	}

	@Override
	public void onTrimMemory(final int level) {
		logger.fine(getClass().getSimpleName() + ".onTrimMemory level = " + level);
		super.onTrimMemory(level);
	}

	/**
	 * Disconnects the current device and posts the stop at once. Returning true makes Android call
	 * onRebind for the next client, which cancels the stop if it has not run yet.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		logger.fine(getClass().getSimpleName() + ".onUnbind");
		removeCurrentDevice();
		getHandler().postDelayed(stopServiceTask, 0L);
		return true;
	}
}

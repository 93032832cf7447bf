/*
 * Keeps a content-provider table of remote devices in step with a bound daemon service, lets a
 * separately bound license service decide whether that daemon is bound, and re-registers devices
 * automatically. onCreate registers the receivers, creates three single-thread executors and binds
 * the license service. Each license check ends in licenseListener, which calls activate() or
 * deactivate(); onActivated binds the daemon and onDeactivated unbinds it, with deviceManagerBound
 * keeping the two paired. Registration and unregistration run as tasks on registrationExecutor and
 * write their outcome into the device table when they complete. onDragCpConnected arms a first
 * alarm, and from then on the auto-registration cycle records its start time in shared preferences
 * and re-arms itself every twelve hours.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belrobex.dixim.android.definitions.DiPasConstants;
import com.belrobex.dixim.android.definitions.RemoteAccessContract;
import com.belrobex.dixim.android.dipas.BundleResults;
import com.belrobex.dixim.android.dipas.DeviceLicense;
import com.belrobex.dixim.android.dipas.IDiPasService;
import com.belrobex.dixim.android.dipas.IDiPasServiceListener;
import com.belrobex.dixim.android.dipas.KeyedData;
import com.belrobex.dixim.android.dipas.ServiceException;
import com.belrobex.dixim.android.dtcpplus.DtcpRegistrationTask;
import com.belrobex.dixim.android.remoteaccess.drag.DragCPDaemonService;
import com.belrobex.dixim.android.remoteaccess.drag.DragDeviceInfo;
import com.belrobex.dixim.android.remoteaccess.drag.IDragCPDaemonService;
import com.belrobex.dixim.android.util.AppLogger;
import com.belrobex.dixim.android.util.BroadcastUtils;
import com.belrobex.dixim.android.util.CancellableThreadPoolExecutor;
import com.belrobex.dixim.android.util.FileUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class RemoteAccessService extends RemoteAccessBaseService {
	private static final String TAG = RemoteAccessService.class.getSimpleName();

	/**
	 * All interval constants are in seconds: one day is 86400, half a day 43200, one hour 3600 and
	 * the retry delay 60; scheduleAutoRegistrationAlarm multiplies by 1000 for the alarm clock.
	 */
	private static final long TIME_INTERVAL_ONE_MINUTE_SECONDS = 60;
	private static final long TIME_INTERVAL_ONE_DAY_SECONDS = 24 * 60
			* TIME_INTERVAL_ONE_MINUTE_SECONDS;
	private static final long TIME_INTERVAL_HALF_DAY_SECONDS = 12 * 60
			* TIME_INTERVAL_ONE_MINUTE_SECONDS;
	private static final long TIME_INTERVAL_ONE_HOUR_SECONDS = 60
			* TIME_INTERVAL_ONE_MINUTE_SECONDS;
	private static final long RETRY_DELAY_SECONDS = TIME_INTERVAL_ONE_MINUTE_SECONDS;

	/**
	 * Preference key holding the currentTimeSeconds() value of the last auto-registration run;
	 * handleAutoRegistrationAlarm reads it to decide whether a run is due.
	 */
	private static final String LAST_AUTO_LR_DATE_KEY = "remoteaccess_last_auto_lr_date";

	/**
	 * Action of the auto-registration alarm broadcast, qualified with the class name; the intent
	 * is sent with setPackage and the receiver is registered as not exported.
	 */
	private static final String AUTO_REGISTRATION_ALARM_ACTION = RemoteAccessService.class
			.getName() + ".ACTION_AUTO_REGISTRATION_ALARM";

	/**
	 * Boolean extra telling handleAutoRegistrationAlarm whether to honour the twelve-hour spacing;
	 * false or absent forces an immediate run.
	 */
	private static final String EXTRA_CHECK_LAST_EXEC_TIME = RemoteAccessService.class
			.getName() + ":EXTRA_CHECK_LAST_EXEC_TIME";

	/**
	 * Runs the renewal scan and the per-device tasks the scan queues; created in onCreate, shut
	 * down and nulled in onDestroy.
	 */
	private ExecutorService autoRegistrationExecutor;

	private AlarmManager alarmManager;
	/**
	 * The currently armed alarm, kept so that a new schedule or onDestroy can cancel it.
	 */
	private PendingIntent alarmIntent;

	/**
	 * Dispatches only the auto-registration alarm action; any other action is ignored.
	 */
	private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AUTO_REGISTRATION_ALARM_ACTION)) {
				handleAutoRegistrationAlarm(intent);
			}
		}
	};
	/**
	 * Receives the answer to fetchCurrentDeviceLicenses. A ServiceException while reading the
	 * bundle returns without changing the activation state; otherwise the first license whose
	 * flags equal 65537 and which holds keyed data of type 2 triggers activate(), and finding none
	 * calls deactivate(), but only while the daemon is bound.
	 */
	private final IDiPasServiceListener.Stub licenseListener = new IDiPasServiceListener.Stub() {
		@Override
		public synchronized void onCompletion(Bundle results,
				boolean cancelledInAuty) throws RemoteException {
			List<DeviceLicense> returnLicense;
			try {
				returnLicense = BundleResults.getDeviceLicenseList(results);
			} catch (ServiceException e) {
				logger.fine("DiPAS DLPA License not activated.");
				return;
			}
			for (DeviceLicense license : returnLicense) {
				if (license.flags == 65537) {
					for (KeyedData key : license.licenses) {
						if (key.type == 2) {
							logger.fine("DiPAS DLPA License found.");
							activate();
							return;
						}
					}
				}
			}
			logger.fine("DiPAS DLPA License not activated.");
			if (deviceManagerBound) {
				deactivate();
			}
		}
	};

	/**
	 * Scans the device rows due for renewal and queues one task per row with a non-null udn; it
	 * returns true whenever the cursor had at least one row, even if every udn was null. Each task
	 * first queries the device through checkRegister and sets register_status 0 when
	 * hasDtcpPlusService finds no service, then, if the date rule allows, re-registers the device
	 * and waits up to 60000 ms for the result.
	 */
	private boolean scheduleRegistrationForRegisteredDevices() {

		final long nowTime = currentTimeSeconds();
		boolean result = false;
		Cursor cursor = queryRegistrationsToRenew();
		if (null != cursor) {
			try {
				if (cursor.moveToFirst()) {
					result = true;
					final int udnColumn = cursor
							.getColumnIndex("udn");
					final int nameColumn = cursor
							.getColumnIndex("friendly_name");
					final int lrNameColumn = cursor
							.getColumnIndex("register_name");
					final int regDateColumn = cursor
							.getColumnIndex("register_date");
					do {
						final String udn = cursor.getString(udnColumn);
						final String friendlyName = cursor
								.getString(nameColumn);
						final String registerName = cursor
								.getString(lrNameColumn);
						final long regDate = cursor.getLong(regDateColumn);
						if (udn != null) {
							// re-register when the stored date lies in the future or is a day old
							final boolean doRegister = regDate >= nowTime
									|| (regDate + TIME_INTERVAL_ONE_DAY_SECONDS) <= nowTime;
							logger.fine("submit check register task for "
									+ friendlyName + ", udn = " + udn);
							// The task goes onto the same single-thread executor that runs this
							// scan, so it starts only after the current task, including the alarm
							// re-arm in startAutoRegistrationSchedule, has finished.
							autoRegistrationExecutor.execute(new Runnable() {

								@Override
								public void run() {
									try {
										Document info = checkRegister(udn)
												.get();
										boolean reg = hasDtcpPlusService(info);
										if (!reg) {
											updateDeviceState(
													udn,
													0);
										}
										// Example: with register_date 1000 and now 90000, 1000 +
										// 86400 = 87400 is not later than now, so the device is
										// re-registered; at now 50000 it is only checked.
										if (doRegister) {
											logger.fine("start auto register task for "
													+ udn);
											LocalRegistrationFuture future = registerDeviceFuture(
													udn, registerName);
											// A null future means a guard in registerDeviceFuture
											// failed: no device manager, no daemon, or neither
											// serial number.
											if (null == future) {
												logger.fine("Auto Registration failed. "
														+ udn);
												return;
											}
											DeviceStatus status = future
													.get(60000L);
											// Status type 0 counts as success and leaves the
											// future alone; any other type, or a null status,
											// cancels it.
											if (null != status
													&& status.getType() == 0) {

											} else {
												future.cancel();
											}
										}
									} catch (RemoteException e) {
										logger.fine("Auto Registration failed. "
												+ udn);
									} catch (InterruptedException e) {
										logger.fine("Auto Registration interrupted. "
												+ udn);
									} catch (ExecutionException e) {
										logger.fine("ExecutionException. Auto Registration failed. "
												+ udn);
									}
								}
							});
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Selects registered (register_status 1), currently unconnected (connection_status 0) devices
	 * with a positive expire_date, ordered by expire_date ascending, so the earliest-expiring
	 * device is queued first.
	 */
	private Cursor queryRegistrationsToRenew() {
		String[] projection = new String[] {
				"udn",
				"friendly_name",
				"register_name",
				"register_date",
				"expire_date" };
		String selection = "expire_date > 0 AND register_status = 1 AND connection_status = 0";
		return getContentResolver().query(RemoteAccessContract.RemoteDeviceTable.CONTENT_URI, projection,
				selection, null,
				"expire_date");
	}

	/**
	 * Stores the result of a completed registration: the daemon's DMS list is searched for an
	 * entry whose name equals udn ignoring case, and that entry's udn, last-seen time and online
	 * flag fill the friendly_name, expire_date and has_tuner columns. It returns false and writes
	 * nothing when the daemon call throws, returns null or has no match.
	 */
	private boolean registerDmsDevice(String udn, String description,
			String lrName) {
		final long currtime = currentTimeSeconds();
		logger.fine("notifyLocalRegistrationComplete for udn " + udn);
		List<DragDeviceInfo> devs = null;
		try {
			devs = dragCpDaemon.getDmsList();
		} catch (RemoteException e) {
			logger.throwing(TAG, "notifyLocalRegistrationComplete", e);
		}
		if (null == devs) {
			return false;
		}
		for (DragDeviceInfo dev : devs) {
			if (udn.equalsIgnoreCase(dev.getName())) {
				return upsertRegisteredDevice(udn, description, lrName,
						currtime, dev.getUdn(), dev.getLastSeen(),
						dev.isOnline());
			}
		}
		logger.fine("udn " + udn + " not found in drag_cp device list.");
		return false;
	}

	/**
	 * Updates the row keyed by udn and inserts only when no row matched, so repeated registrations
	 * never create duplicate rows. A null description or register name is left out, so an update
	 * keeps the stored value; register_status is always set to 1 and the method always returns
	 * true.
	 */
	private boolean upsertRegisteredDevice(String udn, String description,
			String lrName, long registerDate, String friendlyName,
			long expirationDate, boolean hasTuner) {
		ContentResolver contentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("udn", udn);
		if (null != description) {
			values.put("description",
					description);
		}
		if (null != lrName) {
			values.put("register_name",
					lrName);
		}
		values.put("register_date",
				registerDate);
		values.put("friendly_name",
				friendlyName);
		values.put("expire_date",
				expirationDate);
		values.put("has_tuner",
				hasTuner);
		values.put(
				"register_status",
				1);
		int count = contentResolver
				.update(RemoteAccessContract.RemoteDeviceTable.CONTENT_URI,
						values,
						"udn = ?", new String[] { udn });
		if (count == 0) {
			contentResolver.insert(
					RemoteAccessContract.RemoteDeviceTable.CONTENT_URI,
					values);
		}
		return true;
	}

	/**
	 * Replaces any pending alarm with one that fires delaySeconds later on the elapsed-realtime
	 * clock and wakes the device; for example, 43200 seconds becomes a trigger 43,200,000 ms from
	 * now. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and refreshes its
	 * check-time extra.
	 */
	private void scheduleAutoRegistrationAlarm(long delaySeconds,
			boolean checkExecTime) {
		if (null != alarmIntent) {
			alarmManager.cancel(alarmIntent);
		}
		alarmIntent = PendingIntent.getBroadcast(
				this,
				0,
				new Intent(AUTO_REGISTRATION_ALARM_ACTION)
						.setPackage(getPackageName())
						.putExtra(EXTRA_CHECK_LAST_EXEC_TIME, checkExecTime),
				PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
		long triggerTime = SystemClock.elapsedRealtime() + delaySeconds * 1000;
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
				alarmIntent);
	}

	private void saveLastAutoRegistrationDate() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.edit()
				.putLong(LAST_AUTO_LR_DATE_KEY, currentTimeSeconds()).apply();
	}

	private void startAutoRegistrationSchedule() {
		logger.fine("Start auto registration schedule...");
		// The date is saved before the scan is queued, so the twelve-hour spacing counts from the
		// start of this run even if the scan is slow or fails.
		saveLastAutoRegistrationDate();
		autoRegistrationExecutor.execute(new Runnable() {
			@Override
			public void run() {
				scheduleRegistrationForRegisteredDevices();
				// Re-armed with the time check on, so a later alarm runs the scan only once about
				// twelve hours have passed since the saved date.
				scheduleAutoRegistrationAlarm(TIME_INTERVAL_HALF_DAY_SECONDS,
						true);
			}
		});
	}

	/**
	 * Decides whether an alarm runs the scan now or is pushed back. Without the check extra the
	 * delay stays 0 and the scan runs; with it the delay is last run + 43200 - now, and the scan
	 * runs once that is at most 3600. Example: last run 0 and now 36000 give 7200, so the alarm is
	 * re-armed for two hours; at now 41400 the delay is 1800 and the scan starts.
	 */
	private void handleAutoRegistrationAlarm(Intent intent) {
		logger.fine("triggerAutoRegistration");
		final long currentTimeSeconds = currentTimeSeconds();
		boolean checkExecTime = intent.getBooleanExtra(
				EXTRA_CHECK_LAST_EXEC_TIME, false);
		long scheduledDelaySec = 0;
		if (checkExecTime) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			long lastExecTime = prefs.getLong(LAST_AUTO_LR_DATE_KEY, 0);
			// A saved time ahead of now, as after the clock is set back, is treated as never run,
			// which gives a negative delay and an immediate scan.
			if (lastExecTime > currentTimeSeconds) {
				lastExecTime = 0;
			}
			scheduledDelaySec = lastExecTime + TIME_INTERVAL_HALF_DAY_SECONDS
					- currentTimeSeconds;
			logger.fine("scheduledDelaySec = " + scheduledDelaySec);
		}
		if (scheduledDelaySec <= TIME_INTERVAL_ONE_HOUR_SECONDS) {
			startAutoRegistrationSchedule();
		} else {
			scheduleAutoRegistrationAlarm(scheduledDelaySec, true);
		}

	}

	@Override
	protected File getDragCpDir() {
		return getDir("drag_cp", Context.MODE_PRIVATE);
	}

	@Override
	protected File getPersistentDir() {
		return getDir("drag_cp_persistant", Context.MODE_PRIVATE);
	}

	@Override
	protected int listRegisteredDevices(String udn,
			IDiragPlusRegisteredDevicesListener listener) throws RemoteException {
		return 0;
	}

	/**
	 * Returns every udn in the device table whatever its status; a null cursor or an empty table
	 * gives an empty list.
	 */
	@Override
	protected List<String> getRegisteredUdns() {
		List<String> result = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(
				RemoteAccessContract.RemoteDeviceTable.CONTENT_URI,
				new String[] { "udn" },
				null, null, null);
		if (null == cursor) {
			return result;
		}
		try {
			if (cursor.moveToFirst()) {
				final int columnIndex = cursor
						.getColumnIndex("udn");
				do {
					result.add(cursor.getString(columnIndex));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Once the daemon connection is up, the first auto-registration run fires 60 seconds later
	 * without the twelve-hour check.
	 */
	@Override
	protected void onDragCpConnected() {
		super.onDragCpConnected();
		scheduleAutoRegistrationAlarm(RETRY_DELAY_SECONDS, false);
	}

	/**
	 * A SERVICE_DEFINITION broadcast triggers a fresh license check, which may activate or
	 * deactivate the service.
	 */
	@Override
	protected void onEventReceived(Context context, Intent intent) {
		if (intent.getAction().equals(BundleResults.SERVICE_DEFINITION)) {
			checkDiPasLicense();
		}
	}

	/**
	 * The license-service binding made in prepareStartup lands here; diPasService must be set
	 * before checkDiPasLicense can send its request.
	 */
	@Override
	protected void onExtraServiceConnected(ComponentName name, IBinder service) {
		this.diPasService = IDiPasService.Stub.asInterface(service);
		checkDiPasLicense();
	}

	@Override
	protected void onExtraServiceDisconnected(ComponentName name) {
		this.diPasService = null;
	}

	/**
	 * Moves dbxpost from conf/dirag in the drag_cp directory to the persistent directory if it is
	 * not there yet, otherwise deletes the old copy, then removes dir/conf entirely and always
	 * returns true. The move has to come before the recursive delete: when dir is the drag_cp
	 * directory, as in onActivated, dbxpost lies inside the conf tree being removed.
	 */
	@Override
	protected boolean ensureDirectory(File dir) {
		File confdir = new File(dir, "conf");
		File oldfile = new File(getDir("drag_cp", Context.MODE_PRIVATE),
				"conf/dirag/dbxpost");
		File parcedir = getDir("drag_cp_persistant", Context.MODE_PRIVATE);
		File newfile = new File(parcedir, "dbxpost");
		if (oldfile.exists() && !newfile.exists()) {
			logger.fine("move dbxpost to " + parcedir);
			oldfile.renameTo(newfile);
		} else {
			logger.fine("dbxpost already exist " + parcedir);
			oldfile.delete();
		}
		if (confdir.exists()) {
			FileUtil.deleteRecursively(confdir);
		}
		return true;
	}

	/**
	 * Returns null when there is no device manager, no daemon, or neither serial number; otherwise
	 * it submits a registration with the device at getDeviceLocation(udn) to the registration
	 * executor. On completion the returned Document is serialised to XML text with an identity
	 * Transformer and stored through registerDmsDevice; a TransformerException is logged and
	 * rethrown as RemoteException.
	 */
	@Override
	protected LocalRegistrationFuture registerDeviceFuture(final String udn,
			final String registerName) throws RemoteException {
		if ((null == deviceManager)
				|| (null == dragCpDaemon)
				|| (primarySerialNumber == null && secondarySerialNumber == null))
			return null;
		logger.fine("LocalRegistrationTask.registerDeviceImpl udn = " + udn
				+ " registerName = " + registerName);
		DtcpRegistrationTask task = DtcpRegistrationTask
				.createRegistration(this, getDeviceLocation(udn), udn, registerName,
						primarySerialNumber, secondarySerialNumber);
		Future<Document> future = registrationExecutor.submit(task);
		return new LocalRegistrationFutureImpl<Document>(future) {
			@Override
			protected void onComplete(Document docResult)
					throws RemoteException {
				StringWriter writer = new StringWriter();
				Transformer transformer;
				try {
					transformer = TransformerFactory.newInstance()
							.newTransformer();
					transformer.transform(new DOMSource(docResult),
							new StreamResult(writer));
					registerDmsDevice(udn, writer.toString(), registerName);
				} catch (TransformerException e) {
					logger.throwing(getClass().getSimpleName(), "onComplete", e);
					throw new RemoteException();
				}
			}
		};
	}

	@Override
	protected boolean registerDeviceWithListener(String udn, String description,
			String registerName, IDiragPlusRegistrationListener listener)
			throws RemoteException {
		return false;
	}

	/**
	 * Replaces the two placeholder tokens with their string resources and passes the result to
	 * expandDirPlaceholders; a null path is treated as empty. Because replaceAll is used, a dollar
	 * sign or backslash in a resource value is read as a replacement directive rather than as
	 * literal text.
	 */
	@Override
	protected String resolveLocalPath(String path) {
		final String paths[] = { "#drag_conf_dir#", "#drag_conf_rada_dir#" };
		final int resids[] = { R.string.drag_cp_drag_conf_dir,
				R.string.drag_cp_drag_conf_rada_dir };
		String result = new String(path == null ? "" : path);
		for (int i = 0; i < paths.length; i++) {
			String cpcfg = getString(resids[i]);
			result = result.replaceAll(paths[i], cpcfg);
		}
		return expandDirPlaceholders(result);
	}

	/**
	 * Binds the license service by package and class name; its connection callbacks are
	 * onExtraServiceConnected and onExtraServiceDisconnected.
	 */
	@Override
	protected void prepareStartup() {
		bindService(new Intent().setClassName(
				DiPasConstants.applicationPackage,
				"com.belrobex.dixim.android.dipas.DiPasService"), extraServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Binds the daemon only once: deviceManagerBound turns a second call into a no-op until
	 * onDeactivated clears it. When drag_configuration.xml is missing, the conf tree is reset and
	 * the configuration files are rewritten before the daemon service is bound.
	 */
	@Override
	protected void onActivated() {
		if (deviceManagerBound) {
			return;
		}
		File cpdir = getDragCpDir();
		File cfg = new File(cpdir, "conf/dirag/drag_configuration.xml");
		if (!cfg.exists()) {
			ensureDirectory(cpdir);
			isDtcpPlusReady();
		}
		getPersistentDir().mkdirs();
		bindService(new Intent(this, DragCPDaemonService.class),
				dragCpConnection, Context.BIND_AUTO_CREATE);
		deviceManagerBound = true;
	}

	/**
	 * Marks every device row as not connected; onCreate and onDestroy call it so that no row keeps
	 * a stale connected state. Returns true if any row was updated.
	 */
	@Override
	protected boolean onDragCpUnavailable() {
		ContentResolver contentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(
				"connection_status",
				0);
		int count = contentResolver
				.update(RemoteAccessContract.RemoteDeviceTable.CONTENT_URI,
						values, null, null);
		return count != 0;
	}

	/**
	 * Deletes the row for udn and returns true only if a row existed.
	 */
	@Override
	protected boolean removeLocalRegistration(String udn) {
		ContentResolver contentResolver = getContentResolver();
		int count = contentResolver
				.delete(RemoteAccessContract.RemoteDeviceTable.CONTENT_URI,
						"udn = ?", new String[] { udn });
		return count != 0;
	}

	/**
	 * Unbinds only when a bind is recorded, because Android rejects unbinding a connection that is
	 * not bound.
	 */
	@Override
	protected void onDeactivated() {
		if (!deviceManagerBound) {
			return;
		}
		unbindService(dragCpConnection);
		deviceManagerBound = false;
	}

	/**
	 * Uses the same guards as registerDeviceFuture; the unregistration task runs on the
	 * registration executor, and when it completes onDeviceUnregistered removes the device.
	 */
	@Override
	protected LocalRegistrationFuture unregisterDeviceFuture(final String udn)
			throws RemoteException {
		if ((null == deviceManager)
				|| (null == dragCpDaemon)
				|| (primarySerialNumber == null && secondarySerialNumber == null))
			return null;
		logger.fine("LocalRegistrationTask.unregisterDeviceImpl udn = " + udn);
		DtcpRegistrationTask task = DtcpRegistrationTask
				.createUnregistration(this, getDeviceLocation(udn), udn,
						primarySerialNumber, secondarySerialNumber);
		Future<Document> future = registrationExecutor.submit(task);
		return new LocalRegistrationFutureImpl<Document>(future) {
			@Override
			protected void onComplete(Document document) throws RemoteException {
				onDeviceUnregistered(udn);
			}
		};
	}

	/**
	 * Once the NAS has confirmed the unregistration, the device is disconnected, its row removed
	 * and the daemon's entry deleted.
	 */
	private void onDeviceUnregistered(String udn) throws RemoteException {
		deleteDevice(udn);
	}

	/**
	 * Every device row is marked unconnected and all three executors exist before prepareStartup
	 * and bindDeviceManager start any binding. active is reset before super.onCreate() and read
	 * again at the end, so onActivated runs here only if something during setup set it.
	 */
	@Override
	public void onCreate() {
		logger = AppLogger.getLogger(this, getClass().getSimpleName());
		logger.fine(getClass().getSimpleName() + ".onCreate enter");
		active = false;
		super.onCreate();
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		IntentFilter afilter = new IntentFilter();
		afilter.addAction(AUTO_REGISTRATION_ALARM_ACTION);
		BroadcastUtils.registerNotExported(this, alarmReceiver, afilter);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BundleResults.SERVICE_DEFINITION);
		BroadcastUtils.registerNotExported(this, eventReceiver, filter);
		onDragCpUnavailable();
		handler = new Handler();
		errorCount = 0;
		userForeground = true;
		connectedUdn = null;
		dragCpState = -1;
		connectionState = 0;
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getDragCpStateAction());
		intentFilter.addAction(getConnectionStateAction());
		localBroadcastManager.registerReceiver(dragCpStateReceiver,
				intentFilter);
		registerUserReceiver();
		registrationExecutor = CancellableThreadPoolExecutor
				.newSingleThreadExecutor();
		commandExecutor = Executors.newSingleThreadExecutor();
		autoRegistrationExecutor = Executors.newSingleThreadExecutor();
		deviceManagerBound = false;
		prepareStartup();
		bindDeviceManager();
		if (active) {
			onActivated();
		}
		logger.fine(getClass().getSimpleName() + ".onCreate exit");
	}

	/**
	 * The executors are stopped first and waited on in turn for up to 10 seconds each, so up to 30
	 * seconds in total; an interrupt during the waits skips any waits still pending. Receivers,
	 * bindings and the alarm are released after that.
	 */
	@Override
	public void onDestroy() {
		logger.fine(getClass().getSimpleName() + ".onDestroy enter");
		{
			autoRegistrationExecutor.shutdownNow();
			commandExecutor.shutdownNow();
			registrationExecutor.shutdownNow();
			try {
				autoRegistrationExecutor
						.awaitTermination(10000, TimeUnit.MILLISECONDS);
				commandExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
				registrationExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			autoRegistrationExecutor = null;
			commandExecutor = null;
			registrationExecutor = null;
		}
		if (null != userStateReceiver) {
			unregisterReceiver(userStateReceiver);
			userStateReceiver = null;
		}
		localBroadcastManager.unregisterReceiver(dragCpStateReceiver);
		localBroadcastManager = null;
		// The daemon binding is dropped through deactivate() before the other two connections are
		// unbound.
		if (deviceManagerBound) {
			deactivate();
		}
		unbindService(deviceManagerConnection);
		unbindService(extraServiceConnection);
		onDragCpUnavailable();
		unregisterReceiver(eventReceiver);
		unregisterReceiver(alarmReceiver);
		if (null != alarmIntent) {
			alarmManager.cancel(alarmIntent);
		}
		alarmIntent = null;
		alarmManager = null;
		super.onDestroy();
		logger.fine(getClass().getSimpleName() + ".onDestroy exit");
	}

	@Override
	protected boolean unregisterDeviceWithListener(String udn,
			IDiragPlusRegistrationListener listener) throws RemoteException {
		return false;
	}

	/**
	 * Rewrites each of the six configuration files in place: resolveLocalPath turns the resource
	 * string into a file path, and the file's whole text then goes through resolveLocalPath as
	 * well. The first read or write failure returns false, leaving earlier files already rewritten
	 * and later ones untouched; true means all six were rewritten.
	 */
	@Override
	protected boolean isDtcpPlusReady() {

		final int xmlConfigFiles[] = { R.string.drag_cp_drag_config_xml,
				R.string.drag_cp_drag_conf_rada_config_xml,
				R.string.drag_cp_jdbcpostgresql_properties,
				R.string.drag_cp_jetty_global_properties,
				R.string.drag_cp_ramp_config, R.string.drag_cp_sqlstrg_props };
		for (int resid : xmlConfigFiles) {
			String xmlfile = resolveLocalPath(getString(resid));
			File file = new File(xmlfile);
			BufferedReader reader = null;
			BufferedWriter writer = null;
			String oldContent;
			try {
				reader = new BufferedReader(new FileReader(file));
				StringBuffer content = new StringBuffer();
				int ch = reader.read();
				while (ch != -1) {
					content.append((char) ch);
					ch = reader.read();
				}
				oldContent = content.toString();
			} catch (Exception e) {
				logger.throwing(TAG, "updateDragCofigrationXmlFiles", e);
				return false;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException unused) {
					}
				}
			}
			String newContent = resolveLocalPath(oldContent);
			try {
				// Opening the FileWriter truncates the file, so until the write completes the text
				// exists only in newContent.
				writer = new BufferedWriter(new FileWriter(file));
				writer.write(newContent);
				writer.flush();
			} catch (Exception e) {
				logger.throwing(TAG, "updateDragCofigrationXmlFiles", e);
				return false;
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException unused) {
					}
				}
			}
		}
		return true;
	}

	/**
	 * Sets connection_status, not register_status (that is updateDeviceState), for the row of udn;
	 * returns true if that row exists.
	 */
	@Override
	protected boolean setDeviceState(String udn, int state) {
		ContentResolver contentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(
				"connection_status",
				state);
		int count = contentResolver
				.update(RemoteAccessContract.RemoteDeviceTable.CONTENT_URI,
						values,
						"udn = ?", new String[] { udn });
		return count != 0;
	}

	@Override
	protected String getConnectionStateAction() {
		return DragCPDaemonService.CONNECTION_STATE_CHANGE_ACTION;
	}

	/**
	 * Sets register_status for the row of udn; the auto-registration task passes 0 here when the
	 * device no longer offers the service.
	 */
	@Override
	protected boolean updateDeviceState(String udn, int status) {
		ContentResolver contentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(
				"register_status",
				status);
		int count = contentResolver
				.update(RemoteAccessContract.RemoteDeviceTable.CONTENT_URI,
						values,
						"udn = ?", new String[] { udn });
		return count != 0;
	}

	@Override
	protected String getDragCpStateAction() {
		return DragCPDaemonService.STATE_CHANGE_ACTION;
	}

	@Override
	protected IDragCPDaemonService asDragCpDaemon(IBinder binder) {
		return IDragCPDaemonService.Stub.asInterface(binder);
	}

	@Override
	protected int listAllowedDevices(String udn,
			IDiragPlusAllowedDevicesListener listener) throws RemoteException {
		return 0;
	}

	/**
	 * Polls every 300 ms on the handler until the license service is connected, then requests the
	 * current licenses; the answer arrives asynchronously in licenseListener. A RemoteException
	 * from the request is swallowed, leaving the activation state unchanged.
	 */
	protected void checkDiPasLicense() {
		if (null == diPasService) {
			getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (null == diPasService) {
						getHandler().postDelayed(this, 300);
					} else {
						checkDiPasLicense();
					}
				}
			}, 300);
			return;
		}
		try {
			diPasService.fetchCurrentDeviceLicenses(licenseListener);
		} catch (RemoteException e) {
		}
	}

}

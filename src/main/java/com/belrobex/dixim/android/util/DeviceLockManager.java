package com.belrobex.dixim.android.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * DeviceLockManager holds a WifiLock and a timed WakeLock.
 * 
 */
public class DeviceLockManager {

	private final String TAG = "DeviceLockManager";
	private Context context;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	private String lockName;

	/**
	 * Tracks whether acquire() has taken the wifi lock since the last release().
	 */
	private boolean held = false;

	public DeviceLockManager(Context context, String lockName)
	{
		this.context = context;
		this.lockName = lockName;

		initLocks();
	}

	private void initLocks()
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// A partial wake lock keeps the CPU running while the screen may turn off.
		wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);

		wifiLock = wifi.createWifiLock(lockName);
		// Not reference counted, so one release() drops the wifi lock however many times acquire()
		// ran.
		wifiLock.setReferenceCounted(false);

		held = false;
	}

	/**
	 * Locks the Device if inactive else it only acquires the timed wake lock again.
	 */
	public void acquire()
	{

		// When already held, this only renews the 30-second wake lock timeout.
		if (held)
		{
			if (wakeLock != null)
				wakeLock.acquire(30000L);
			return;
		}

		if (wakeLock != null)
			wakeLock.acquire(30000L);

		if (wifiLock != null)
			wifiLock.acquire();

		held = true;
	}

	/**
	 * Release the wifi lock; the wake lock expires by its timeout.
	 */
	public void release()
	{
		if (!held)
		{
			return;
		}
		// Only the wifi lock is released; each timed wake lock acquire ends by its own timeout.
		if (wifiLock != null)
			try
			{
				wifiLock.release();
			}
			catch (Exception e)
			{

			}

		held = false;
	}
}

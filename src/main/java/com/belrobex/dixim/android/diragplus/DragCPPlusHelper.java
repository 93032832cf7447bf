/*
 * Java side of a native device-access library; the static block loads the JNI library and
 * initialises it before any method runs. Each request method starts a native operation that
 * returns a nonzero id, and stores the caller's listener under that id in one of three maps. The
 * private on* methods take a listener out by id, package the result into an Intent and deliver it,
 * so each listener is answered at most once. Registration and unregistration share one map.
 */
package com.belrobex.dixim.android.diragplus;

import android.content.Intent;

import com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener;
import com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener;
import com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DragCPPlusHelper {
	/**
	 * Request id to pending listener, one map per callback kind; entries are removed when
	 * answered, or cleared in bulk for allowed devices.
	 */
	private static Map<Integer,IDiragPlusRegisteredDevicesListener>registeredDevicesListeners;
	private static Map<Integer,IDiragPlusAllowedDevicesListener>allowedDevicesListeners;
	private static Map<Integer,IDiragPlusRegistrationListener>registrationListeners;
	static {
		registeredDevicesListeners = Collections.synchronizedMap(new HashMap<Integer, IDiragPlusRegisteredDevicesListener>());
		allowedDevicesListeners = Collections.synchronizedMap(new HashMap<Integer, IDiragPlusAllowedDevicesListener>());
		registrationListeners = Collections.synchronizedMap(new HashMap<Integer, IDiragPlusRegistrationListener>());
		// Loading must precede nativeClassInit and every native call; if it fails, class
		// initialisation fails and the class cannot be used.
		System.loadLibrary("dixim_dragcpplus_helper_jni");
		nativeClassInit();
	}
	
	/**
	 * Drops every pending allowed-devices listener, so callbacks that arrive later for those ids
	 * find nothing and are ignored.
	 */
	public static void clearAllowedDevicesListeners() {
		allowedDevicesListeners.clear();
	};
	
	
	public static void free(){
		nativeFree();
	};
	
	public static int getAllowedDevices(String device_filter,
			IDiragPlusAllowedDevicesListener listener) {
		// The map lock is held across the native call and the put, so a callback for the new id,
		// which takes the same lock, cannot run its remove before the listener is stored.
		synchronized (allowedDevicesListeners) {
			int id = nativeGetAllowedDevices(device_filter);
			// An id of 0 means the native request was not started; nothing is stored and 0 is
			// returned.
			if (id != 0) {
				allowedDevicesListeners.put(id, listener);
				return id;
			}
		}
		return 0;
	}

	public static int getRegisteredDevices(String device_filter,
			IDiragPlusRegisteredDevicesListener listener) {
		synchronized (registeredDevicesListeners) {
			int id = nativeGetRegisteredDevices(device_filter);
			if (id != 0) {
				registeredDevicesListeners.put(id, listener);
				return id;
			}
		}
		return 0;
	}
	
	public static int registerDevice(String device_udn, 
			                         String device_os_name, 
			                         String host_os_name, 
			                         int time_limit_min, 
			                         IDiragPlusRegistrationListener listener) {
		synchronized (registrationListeners) {
			// unregisterDevice stores into this same map, so a response for either kind of request
			// is routed by id alone.
			int id = nativeRegisterDevice(device_udn, device_os_name, host_os_name, time_limit_min);
			if (id != 0) {
				registrationListeners.put(id, listener);
				return id;
			}
		}
		return 0;
	}
	
	public static boolean setAndroidLogHandler(){
		return nativeSetAndroidLogHandler();
	};
	
	public static void setLogLevel(int level){
		nativeSetLogLevel(level);
	};
	
	public static boolean start(String config_xml){
		return nativeStart(config_xml);
	}
	public static void stop(){
		nativeStop();
	}
	
	public static int unregisterDevice(String device_udn, 
			                           String host_os_name, 
			                           int time_limit_min, 
			                           IDiragPlusRegistrationListener listener) {
		synchronized (registrationListeners) {
			int id = nativeUnregisterDevice(device_udn, host_os_name, time_limit_min);
			if (id != 0) {
				registrationListeners.put(id, listener);
				return id;
			}
		}
		return 0;
	}

	/**
	 * The listener is removed, not read, so a duplicate callback for the same id is dropped. It
	 * runs while the map lock is held, so new requests wait for it to return, and anything it
	 * throws is printed and swallowed.
	 */
	private static void onGetAllowedDevices(int id, String xml_result) {
		synchronized (allowedDevicesListeners) {
			final IDiragPlusAllowedDevicesListener listener = allowedDevicesListeners.remove(id);
			if (listener != null) {
				Intent result = new Intent();
				result.putExtra("requesetedId", id);
				result.putExtra("devices", xml_result);

				try {
					listener.onGetAllowedDevices(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same pattern as onGetAllowedDevices, for registered-devices results.
	 */
	private static void onGetRegisteredDevices(int id, String xml_result) {
		synchronized (registeredDevicesListeners) {
			final IDiragPlusRegisteredDevicesListener listener = registeredDevicesListeners.remove(id);
			if (listener != null) {
				Intent result = new Intent();
				result.putExtra("requesetedId", id);
				result.putExtra("devices", xml_result);

				try {
					listener.onGetRegisteredDevices(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Extras follow parameter order: reason under type, and device_udn, device_os_name and
	 * host_os_name under status, code and description.
	 */
	private static void onResponseRegistration(int id, int reason, String device_udn, String device_os_name, String host_os_name) {
		synchronized (registrationListeners) {
			final IDiragPlusRegistrationListener listener = registrationListeners.remove(id);
			if (listener != null) {
				Intent result = new Intent();
				result.putExtra("requesetedId", id);
				result.putExtra("type", reason);
				result.putExtra("status", device_udn);
				result.putExtra("code", device_os_name);
				result.putExtra("description", host_os_name);

				try {
					listener.onResponseRegistration(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static native boolean nativeClassInit();
	private static native int nativeGetAllowedDevices(String device_filter);
	private static native int nativeGetRegisteredDevices(String device_filter);
	private static native int nativeRegisterDevice(String device_udn, String device_os_name, String host_os_name, int time_limit_min);
	private static native boolean nativeSetAndroidLogHandler();
	private static native void nativeSetLogLevel(int level);
	private static native boolean nativeStart(String config_xml);
	private static native void nativeStop();
	private static native void nativeFree();
	private static native int nativeUnregisterDevice(String device_udn, String host_os_name, int time_limit_min);
}

/*
 * Reports whether the device is supported, computing the answer once and caching it in two static
 * fields. One private helper builds a DexClassLoader over a jar under /system/framework, loads its
 * DeviceInfo class and calls its getProductID method by reflection; any reflective failure yields
 * null. Another private helper reads the debuggable flag of this app's own package.
 */
package com.belrobex.dixim.android.definitions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceInfoHelper
{
	private static final String devicePackage = "com.belrobex.dixim.android.device";
	private static final String deviceJarPath = "/system/framework/" + devicePackage + ".jar";
	private static final String productIdMethod = "getProductID";
	private static final String deviceInfoClass = devicePackage + ".DeviceInfo";
	
	/**
	 * Static cache shared by every caller in the process; supported holds a meaningful value only
	 * once supportChecked is true.
	 */
	private static boolean supportChecked = false;
	private static boolean supported = false;

	public static boolean isSupported(Context context)
	{
		if (!supportChecked)
		{
			// The flag is set before computing, so if computeSupported threw, later calls would
			// return the default false without retrying.
			supportChecked = true;
			supported = computeSupported(context);
		}
		return supported;
	}

	// Loads the system device jar and asks its DeviceInfo class for the product ID
	private static String readProductId(Context context)
	{
		try 
		{
			// Optimized dex output goes to the app-private "dex" directory, no native library path
			// is given, and the system class loader is the parent.
			DexClassLoader classloader = new DexClassLoader(
					deviceJarPath,
					context.getDir("dex", 0).getAbsolutePath(),
					null,
					ClassLoader.getSystemClassLoader());

			Class deviceInfo = classloader.loadClass(deviceInfoClass);
			Method getProductIdMethod = deviceInfo.getMethod(productIdMethod);

			// The invoke target is null, so getProductID is called as a static method.
			String productId = (String) (getProductIdMethod.invoke(null));

			return productId;
		}
		catch (SecurityException e) 
		{
			return null;
		} 
		catch (NoSuchMethodException e) 
		{
			return null;
		} 
		catch (IllegalArgumentException e) 
		{
			return null;
		} 
		catch (IllegalAccessException e) 
		{
			return null;
		} 
		catch (InvocationTargetException e) 
		{
			return null;
		} 
		catch (ClassNotFoundException e) 
		{
			return null;
		}

	}
	
	private static boolean isDebuggable(Context context)
	{
		PackageManager m = context.getPackageManager();
		ApplicationInfo info = new ApplicationInfo();
		try
		{
			// The placeholder ApplicationInfo is replaced by the real lookup; an unknown package
			// name yields false instead.
			info = m.getApplicationInfo(context.getPackageName(), 0);
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}	
		
		// A non-zero masked value means the package was built with the debuggable flag set.
		return 0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}
	
	private static boolean computeSupported(Context context)
	{
		// The answer does not depend on the context; every device is reported as supported.
		return true;
	}
}

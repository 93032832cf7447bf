package com.belrobex.dixim.android.dmp;

import java.util.Map;

/**
 * Utility class to read values from a device property map.
 * 
 */
public class DeviceInfoUtil
{
	/**
	 * Extract the model name of a given device info map.
	 * 
	 * @param infoMap
	 * @return model name if present in the map. <tt>null</tt> if not present or the map is null.
	 */
	public static String getModelName(Map<String, String> infoMap)
	{
		if(infoMap == null)
		{
			return null;
		}
		final String modelName = infoMap.get("modelName");
		return modelName;
	}

	/**
	 * Extract the value of SPTVCAP within the given device info map.
	 * 
	 * @param infoMap
	 * @return value of SPTVCAP within the map
	 */
	public static String getSptvCap(Map<String, String> infoMap)
	{
		if(infoMap == null)
		{
			return null;
		}
		final String sptvCap = infoMap.get("X_SPTVCAP");
		return sptvCap;
	}

	/**
	 * Whether device is SPTV capable
	 * 
	 * @param infoMap
	 * @return <tt>true</tt> if sptv capable according to the given infoMap. <tt>false</tt> otherwise.
	 */
	public static boolean hasSptvCap(Map<String, String> infoMap)
	{
		if(infoMap == null)
		{
			return false;
		}
		// Either X_SPTVCAP or X_JLABSDOC being present counts as capable; only presence is
		// checked.
		if(infoMap.get("X_SPTVCAP") != null)
		{
			return true;
		}
		return infoMap.get("X_JLABSDOC") != null;
	}

	/**
	 * @param infoMap
	 *            {@link DmpDevice#getProperties()}.
	 * @return {@code true} if this device is nasne. {@code false} otherwise.
	 */
	public static boolean isNasne(Map<String, String> infoMap)
	{
		final String modelName = getModelName(infoMap);
		// Case-insensitive substring match, so "NASNE" also matches. toLowerCase uses the default
		// locale.
		return modelName != null && modelName.toLowerCase().contains("nasne");
	}

	/**
	 * @param infoMap
	 *            {@link DmpDevice#getProperties()}.
	 * @return {@code true} if this device is c01 as model. {@code false} otherwise.
	 */
	public static boolean isC01AsModel(Map<String, String> infoMap)
	{
		final String modelName = getModelName(infoMap);
		// Case-sensitive prefix match, unlike isNasne. "c01as" does not match.
		return modelName != null && modelName.startsWith("C01AS");
	}
}

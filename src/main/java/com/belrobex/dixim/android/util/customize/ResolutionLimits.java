/*
 * Maps six fixed resolution strings to one of two limits and tests a value against the limit for
 * its resolution: LIMIT_SMALL (2^18) applies to the two 640-wide sizes and LIMIT_LARGE (2^20) to
 * the rest.
 */
package com.belrobex.dixim.android.util.customize;

import java.util.HashMap;
import java.util.Map;

public class ResolutionLimits
{

	public static final String RES_640X360 = "640x360";
	public static final String RES_640X480 = "640x480";
	public static final String RES_720X480 = "720x480";
	public static final String RES_960X540 = "960x540";
	public static final String RES_1280X720 = "1280x720";
	public static final String RES_1920X1080 = "1920x1080";

	public static final Integer LIMIT_SMALL = 262144;
	public static final Integer LIMIT_LARGE = 1048576;
	
	static Map<String, Integer> limitsByResolution = new HashMap<String, Integer>();
	static
	{
		limitsByResolution.put(RES_640X360, LIMIT_SMALL);
		limitsByResolution.put(RES_640X480, LIMIT_SMALL);
		limitsByResolution.put(RES_720X480, LIMIT_LARGE);
		limitsByResolution.put(RES_960X540, LIMIT_LARGE);
		limitsByResolution.put(RES_1280X720, LIMIT_LARGE);
		limitsByResolution.put(RES_1920X1080, LIMIT_LARGE);
	}

	/**
	 * Returns true if the value is above the limit registered for the
	 * resolution; an unknown resolution never exceeds.
	 */
	public static boolean exceedsLimit(String resolution, Integer kbps)
	{
		// Lookup is by exact key, so "1280X720" with a capital X finds nothing and yields false.
		Integer limit = limitsByResolution.get(resolution);
		boolean result = false;
		if (limit == null)
		{
			result = false;
		}
		else
		{
			// The comparison is strictly greater: for 1280x720, 1048576 gives false and 1048577
			// gives true.
			result = (kbps > limit);
		}

		return result;
	}
}

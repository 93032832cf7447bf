/*
 * Builds an X-ParentalLock header from a comma-separated string. The first token of the form
 * TUNER-<number>, matched without regard to case, supplies the tuner value. The header gains "
 * Tuner/1.0" when that value is at least 1.
 */
package com.belrobex.dixim.android.definitions;

import java.util.Locale;

public class TunerParentalLock
{
	/**
	 * Marker for "no tuner token"; it is below the threshold, so input without a token never
	 * locks.
	 */
	public static final float noTunerValue = -1.0F;
	private static final float parentalLockThreshold = 1.0F;
	private static final String tunerPrefix = "TUNER-";
	
	public static String getParentalLockHeader(String content)
	{
		// With no lock the header is only the bare name "X-ParentalLock:".
		StringBuilder result = new StringBuilder("X-ParentalLock:");
		if (isParentalLocked(content))
		{
			result.append(" Tuner/1.0");
		}
		return result.toString();
	}
	
	public static float parseTunerValue(String content)
	{
		float result = noTunerValue;
		if ((content != null) && (!content.equals("")))
		{
			// Example: "foo,tuner-2.5,TUNER-0" skips foo and returns 2.5, because only the first
			// token that parses is used.
			String vals[] = content.split(",");
			for (String item : vals)
			{
				float val = parseTunerToken(item);
				// A token such as "TUNER--1" parses to -1, equal to the marker, so it is skipped
				// like an invalid token.
				if (val != noTunerValue)
				{
					result = val;
					break;
				}
			}
		}
		return result;
	}
	
	private static float parseTunerToken(String input)
	{
		float result = noTunerValue;
		if ((input != null) && (!input.equals("")))
		{
			// A fixed locale keeps upper-casing, and so the prefix match, the same whatever the
			// device language is.
			String data = input.toUpperCase(Locale.ENGLISH);
			if (!data.startsWith(TunerParentalLock.tunerPrefix))
			{
				result = noTunerValue;
			}
			else
			{
				data = data.replaceFirst(TunerParentalLock.tunerPrefix, "");
				try
				{
					// Float.parseFloat trims surrounding whitespace, so "TUNER- 1.5" still gives
					// 1.5, while "TUNER-abc" falls to the catch.
					result = Float.parseFloat(data);
				}
				catch (NumberFormatException e)
				{
					result = noTunerValue;
				}
			}
		}
		return result;
	}
	
	private static boolean isParentalLocked(String content)
	{
		// returns true if the tuner value reaches the lock threshold
		return parseTunerValue(content) >= TunerParentalLock.parentalLockThreshold;
	}
}

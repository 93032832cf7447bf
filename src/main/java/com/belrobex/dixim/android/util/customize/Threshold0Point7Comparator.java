package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DlnaResource;
import com.belrobex.dixim.android.util.DlnaUtils;

import java.util.Comparator;

/**
 * Comparator using Threshold value = 0.7
 * 
 * 
 */
public class Threshold0Point7Comparator implements Comparator<DlnaResource>
{
	private static final float THRESHOLD = 0.7f;

	private static final int LESS = -1;
	private static final int EQUAL = 0;
	private static final int GREATER = 1;

	/**
	 * Negative means no Mbps value and sorts last. Values at or below 0.7 come first, highest
	 * first. Values above 0.7 come next, lowest first. For example, 0.3, 0.7, 1.0 and 5 sort as
	 * 0.7, 0.3, 1.0, 5.
	 */
	private int compareScores(float score1, float score2)
	{
		int result = EQUAL;

		if (score1 < 0 && score2 < 0)
		{
			result = EQUAL;
		}
		else if (score1 < 0)
		{
			// No valid MBPS value.
			result = GREATER;
		}
		else if (score2 < 0)
		{
			// No valid MBPS value.
			result = LESS;
		}
		else if (score1 <= THRESHOLD && score2 <= THRESHOLD)
		{
			if (score1 > score2)
			{
				result = LESS;
			}
			else if (score1 < score2)
			{
				result = GREATER;
			}
			else
			{
				result = EQUAL;
			}
		}
		else if (score1 <= THRESHOLD && score2 > THRESHOLD)
		{
			result = LESS;
		}
		else if (score1 > THRESHOLD && score2 <= THRESHOLD)
		{
			result = GREATER;
		}
		else
		{
			if (score1 > score2)
			{
				result = GREATER;
			}
			else if (score1 < score2)
			{
				result = LESS;
			}
			else
			{
				result = EQUAL;
			}
		}

		return result;
	}

	/**
	 * A null resolution sorts last. Otherwise the smaller parsed area comes first.
	 */
	private int compareKeys(String key1, String key2)
	{
		int result = EQUAL;
		if (key1 == null && key2 == null)
		{
			result = EQUAL;
		}
		else if (key1 == null && key2 != null)
		{
			// Null resolution.
			result = GREATER;
		}
		else if (key1 != null && key2 == null)
		{
			// Null resolution.
			result = LESS;
		}
		else
		{
			int area1 = DlnaUtils.parseResolutionArea(key1);
			int area2 = DlnaUtils.parseResolutionArea(key2);

			if (area1 < area2)
			{
				result = LESS;
			}
			else if (area1 > area2)
			{
				result = GREATER;
			}
			else
			{
				result = EQUAL;
			}
		}

		return result;
	}

	/**
	 * Compare us 2 resources.
	 * 
	 * Rules: Progressive resources come before interlaced ones. Resources
	 * with MBps <= threshold come first, higher MBps first; above the
	 * threshold, lower MBps first.
	 * 
	 * A resource that does not have MBps value is sorted to the bottom of the
	 * array. Equal MBps is sorted by ascending resolution.
	 */
	public int compare(DlnaResource res1, DlnaResource res2)
	{
		// A null resource sorts after any non-null one.
		int result = EQUAL;

		if (res1 == null && res2 == null)
		{
			// Both values are null
			result = EQUAL;
		}
		else if (res1 == null)
		{
			result = GREATER;
			// First resource is null value.
		}
		else if (res2 == null)
		{
			// Second resource is null value.
			result = LESS;
		}
		else if (res1.equals(res2) == true)
		{
			result = EQUAL;
		}
		else
		{
			// Progressive resources come before interlaced ones
			if (res1.getInterlaced() != res2.getInterlaced())
			{
				if (res1.getInterlaced())
					return GREATER;
				if (res2.getInterlaced())
					return LESS;
			}

			result = compareScores(res1.getMbps(), res2.getMbps());

			// If both DlnaResource have same MBps, sort by resolution.
			if (result == EQUAL)
			{
				result = compareKeys(res1.getResolution(), res2.getResolution());
			}
		}

		return result;
	}
}

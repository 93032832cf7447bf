package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DlnaResource;
import com.belrobex.dixim.android.util.DlnaUtils;

import java.util.Comparator;

public class RankComparator implements Comparator<DlnaResource>
{

	private static final int LESS = -1;
	private static final int EQUAL = 0;
	private static final int GREATER = 1;

	/**
	 * Higher Mbps comes first. A negative value means no Mbps and sorts last; for example, 4.0, -1
	 * and 1.5 sort as 4.0, 1.5, -1.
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
		else if (score1 > score2)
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

		return result;
	}

	/**
	 * A null resolution sorts last. Otherwise the larger parsed area comes first.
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

			if (area1 > area2)
			{
				result = LESS;
			}
			else if (area1 < area2)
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
	 * Rules:
	 * A resource with higher Mbps is ordered to the top of the
	 * array.
	 * 
	 * A resource with same mbps, is ordered by resolution, bigger to the top.
	 */
	public int compare(DlnaResource res1, DlnaResource res2)
	{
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
			// Resolution is consulted only when Mbps compares equal.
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

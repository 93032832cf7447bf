package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DlnaResource;
import com.belrobex.dixim.android.util.DlnaUtils;

/**
 * Resources whose DLNA.ORG_CI flag is 0 (not converted) come first. Ties fall back to
 * RankComparator's Mbps and resolution order.
 */
public class DlnaCiComparator extends RankComparator
{
	/**
	 * These are separate constants because the parent's are private.
	 */
	private static final int LESS = -1;
	private static final int EQUAL = 0;
	private static final int GREATER = 1;

	/**
	 * A missing profile, a missing CI value or an unparsable CI value all count as not original,
	 * because they map to -1.
	 */
	private boolean isOriginalContent(String profileInfo)
	{
		boolean result = false;

		if (profileInfo == null)
		{
			result = false;
		}
		else
		{
			String value = DlnaUtils.getHeaderValue(profileInfo, "DLNA.ORG_CI");
			int intValue = parseIntOrDefault(value);

			result = (intValue == 0);
		}

		return result;
	}

	private Integer parseIntOrDefault(final String s)
	{
		Integer result = -1;

		if (s != null)
		{
			try
			{
				result = Integer.parseInt(s);
			}
			catch (NumberFormatException nfe)
			{
				result = -1;
			}
		}

		return result;
	}

	@Override
	/**
	 * Compare us 2 resources.
	 * 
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
			boolean isOriginal1 = isOriginalContent(res1.getProfileInfo());
			boolean isOriginal2 = isOriginalContent(res2.getProfileInfo());

			// Equal flags leave the order to the parent comparator.
			if(isOriginal1 == isOriginal2)
			{
				//Both or neither are original content.
				result = super.compare(res1, res2);
			}
			else if(isOriginal2 == true)
			{
				//Second resource is the original, the original has higher rank.
				result = GREATER;
			}
			else
			{
				//First resource is the original, the original has higher rank.
				result = LESS;
			}
		}

		return result;
	}
}

package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DlnaResource;

import java.util.Comparator;

/**
 * Moves the resource whose URI equals the preferred value to the front. All other pairs compare
 * EQUAL, so a stable sort keeps their original order.
 */
public class PreferredSourceComparator implements Comparator<DlnaResource>{
	private static final int LESS = -1;
	private static final int EQUAL = 0;
	private static final int GREATER = 1;
	/**
	 * When this is null, no URI equals it and nothing is preferred.
	 */
	private String preferredValue;
	
	public PreferredSourceComparator(String value)
	{
		preferredValue = value;
	}
	
	/**
	 * A resource with a null URI never counts as preferred.
	 */
	private boolean matchesPreferred(DlnaResource data, String preferred)
	{
		boolean result = false;
		String uri = data.getUri();
		if(uri != null)
		{
			result = uri.equals(preferred);
		}
		return result;
	}
	
	@Override
	/**
	 * Compare us 2 resources.
	 * 
	 */
	public int compare(DlnaResource res1, DlnaResource res2) {
		int result = EQUAL;
		
		if(res1 == null && res2 == null)
		{
			//Both values are null
			result = EQUAL;
		}
		else if(res1 == null)
		{
			result = GREATER;
			//First resource is null value.
		}
		else if(res2 == null)
		{
			//Second resource is null value.
			result = LESS;
		}
		else if(res1.equals(res2) == true)
		{
			result = EQUAL;
		}
		else
		{
			// If both resources carry the preferred URI, they compare EQUAL.
			boolean first = matchesPreferred(res1,preferredValue);
			boolean second = matchesPreferred(res2,preferredValue);
			if (first && !second) return LESS;
			if (second && !first) return GREATER;
		}
		
		return result;
	}	
}

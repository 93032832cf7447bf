package com.belrobex.dixim.android.util.customize;

import com.belrobex.dixim.android.util.DlnaResource;
import com.belrobex.dixim.android.util.DlnaUtils;

import java.util.Comparator;

public class Threshold8Comparator implements Comparator<DlnaResource>{
	private static final float THRESHOLD = 8.0f;
	
	private static final int LESS = -1;
	private static final int EQUAL = 0;
	private static final int GREATER = 1;
	
	/**
	 * Negative means no Mbps value and sorts last. At or below 8, higher comes first. A value at
	 * or below 8 beats one above 8. Above 8, lower comes first. For example, 3, 8, 12, 9 and -1
	 * sort as 8, 3, 9, 12, -1.
	 */
	private int compareScores(float score1, float score2){
		int result = EQUAL;
		
		if(score1 < 0 && score2 < 0)
		{
			result = EQUAL;
		}
		else if(score1 < 0)
		{
			//No valid MBPS value.
			result = GREATER;
		}
		else if(score2 < 0)
		{
			//No valid MBPS value.
			result = LESS;
		}
		else if(score1 <= THRESHOLD && score2 <= THRESHOLD)
		{
			if(score1 > score2)
			{
				result = LESS;
			}
			else if(score1 < score2)
			{
				result = GREATER;
			}
			else
			{
				result = EQUAL;
			}
		}
		else if(score1 <= THRESHOLD && score2 > THRESHOLD)
		{
			result = LESS;
		}
		else if(score1 > THRESHOLD && score2 <= THRESHOLD)
		{
			result = GREATER;
		}
		else
		{
			if(score1 > score2)
			{
				result = GREATER;
			}
			else if(score1 < score2)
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
	 * A null resolution sorts last. Otherwise the larger parsed area comes first, so 1920x1080
	 * precedes 1280x720.
	 */
	private int compareKeys(String key1, String key2)
	{
		int result = EQUAL;
		if(key1 == null && key2 == null)
		{
			result = EQUAL;
		}
		else if(key1 == null && key2 != null)
		{
			//Null resolution.
			result = GREATER;
		}
		else if(key1 != null && key2 == null)
		{
			//Null resolution.
			result = LESS;
		}
		else
		{
			int area1 = DlnaUtils.parseResolutionArea(key1);
			int area2 = DlnaUtils.parseResolutionArea(key2);
			
			if(area1 > area2)
			{
				result = LESS;
			}
			else if(area1 < area2)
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
	
	@Override
	/**
	 * Compare us 2 resources.
	 * 
	 * Rules:
	 *    Progressive resources come before interlaced ones.
	 *    Resources with MBps <= threshold come first, higher MBps first;
	 *    above the threshold, lower MBps first.
	 *    A resource that does not have MBps value is sorted to the bottom of the array.
	 *    Equal MBps is sorted by descending resolution.
	 */
	public int compare(DlnaResource res1, DlnaResource res2) {
		// A null resource sorts after any non-null one.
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
			// Progressive resources come before interlaced ones
			if (res1.getInterlaced() != res2.getInterlaced())
			{
				if (res1.getInterlaced()) return GREATER;
				if (res2.getInterlaced()) return LESS;
			}

			result = compareScores(res1.getMbps(), res2.getMbps());
			
			//If both DlnaResource have same MBps, sort by resolution.
			if(result == EQUAL)
			{
				result = compareKeys(res1.getResolution(), res2.getResolution());
				
			}
			
		}
		
		return result;
	}
}

/*
 * Answers whether one display, or any display the system reports, has a given type number by
 * reading Display.getType through reflection; the public methods delegate to a private nested
 * class.
 */
package com.belrobex.dixim.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;

public class DisplayCheck {
	
	/**
	 * Type numbers callers pass in, compared as they stand with the reflected getType result.
	 */
	public static final int DISPLAY_TYPE_PRIMARY = 3;
	public static final int DISPLAY_TYPE_SECONDARY = 5;
	
	private static final String TAG = "CheckDisplay";
	
	public static boolean isDisplayOfType(Display display, int type) {
		return DisplayTypeChecker.isDisplayOfType(display, type);
	}
	
	public static boolean hasDisplayOfType(Context context, int type) {
		return DisplayTypeChecker.hasDisplayOfType(context, type);
	}
	
	private static class DisplayTypeChecker {
		/**
		 * Any failure to find or call getType yields false rather than an exception; a null
		 * display also ends in false through the caught exception.
		 */
		@TargetApi(17)//JELLYBEANMR1以上で有効
		public static boolean isDisplayOfType(Display display, int type) {
			int displayType;
			Method getType;
			try {
				getType = display.getClass().getMethod("getType");
			} catch (Exception e) {
				Log.e(TAG, "Can,t get display Type.");
				e.printStackTrace();
				return false;
			}
			
			if (getType != null) {
				try {
					displayType = (Integer) getType.invoke(display);
					if (displayType == type) {
						return true;
					}
				} catch (Exception e) {
					Log.e(TAG, "Can,t invoke display Type.");
					e.printStackTrace();
				}
			}
			return false;
		}
		
		/**
		 * Returns false for a null context, otherwise true at the first display from
		 * DisplayManager whose type matches.
		 */
		@TargetApi(17)//JELLYBEANMR1以上で有効
		public static boolean hasDisplayOfType(Context context, int type) {
			if (context == null) {
				return false;
			}
			DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
			Display displays[] = dm.getDisplays();
			
			for (Display display : displays) {
				if (isDisplayOfType(display, type)) {
					return true;
				}
			}
			
			return false;
		}
	}
}

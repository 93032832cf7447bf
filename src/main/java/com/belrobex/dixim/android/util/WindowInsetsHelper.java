/*
 * Pads a view so its content clears window insets such as the system bars. Every public method
 * funnels into applyInsetsToView, which on API 35 and above installs a listener on the given view
 * or on the activity's content view. Each time insets are dispatched, the listener sets that
 * view's padding to the insets of the requested type.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

public class WindowInsetsHelper {

	// Debug logging is disabled.
	private static void logDebug(String logMessage) {
	}
	
	public static void applySystemBars(Activity activity) {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			logDebug("SDK_INT < 35");
			return;
		}
		
		applyInsetsToView(activity, null, WindowInsets.Type.systemBars());
	}
	
	/**
	 * type is a WindowInsets.Type mask; the API level check happens inside applyInsetsToView.
	 */
	public static void applyWindowInsets(Activity activity, int type) {
		applyInsetsToView(activity, null, type);
	}
		
	public static void applySystemBarsToView(Activity activity, View view) {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			logDebug("SDK_INT < 35");
			return;
		}

		applyInsetsToView(activity, view, WindowInsets.Type.systemBars());
	}
	
	public static void applyInsetsToView(Activity activity, View targetView, int type) {
		logDebug("applySystemBarsInsets");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			logDebug("SDK_INT < 35");
			return;
		}
		
		if (activity == null)
		{
			logDebug("activity == null");
			return;
		} else {
			logDebug("activity=" + activity);
		}

		View contentView;
		
		// With no target view, the activity's content container found by android.R.id.content is
		// padded.
		if (targetView == null) {
			contentView = activity.findViewById(android.R.id.content);
		} else {
			contentView = targetView;
		}
		
		if (contentView == null)
		{
			logDebug("contentview == null");			
			return;
		} else {
			logDebug("contentView=" + contentView);
		}

		// This replaces any listener already on the view, and each dispatch overwrites the view's
		// existing padding.
		contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

			@Override
			@NonNull
			public WindowInsets onApplyWindowInsets(@NonNull View v,
					@NonNull WindowInsets insets) {

				logDebug("onApplyWindowInsets");

				Insets systemBarsInsets = insets.getInsets(type);

				logDebug("systemBars left=" + systemBarsInsets.left + " top="
						+ systemBarsInsets.top + " right="
						+ systemBarsInsets.right + " bottom="
						+ systemBarsInsets.bottom);

				// For a 63-pixel top bar and a 126-pixel bottom bar the padding becomes 0, 63, 0,
				// 126.
				v.setPadding(systemBarsInsets.left, systemBarsInsets.top,
						systemBarsInsets.right, systemBarsInsets.bottom);

				// The insets are returned unconsumed, so child views still receive them.
				return insets;
			}
		});
	}
}

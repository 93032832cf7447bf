/*
 * Shows a single-choice dialog that reads the system auto-rotation setting and writes the user's
 * pick back to it.
 */
package com.belrobex.dixim.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

public class RotationDialog {
	public static void showRotationDialog(final Context context, int titleResId, int arrayResId, int negativeBtnResId) {

		final CharSequence[] choices = context.getResources().getStringArray(arrayResId);

		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		adBuilder.setTitle(titleResId);

		// Stays 0 when the setting is missing, so the first choice is pre-selected.
		int selected = 0;
		try {
			selected = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		adBuilder.setSingleChoiceItems(choices, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen index is stored directly as the setting value, so the array's first
				// entry must mean off (0) and the second on (1).
				Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, which);
				dialog.cancel();
			}
		});
		adBuilder.setNegativeButton(negativeBtnResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adBuilder.show();
	}
}

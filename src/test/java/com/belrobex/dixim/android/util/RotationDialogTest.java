/*
 * Checks that RotationDialog shows a single-choice list whose checked item follows
 * Settings.System.ACCELEROMETER_ROTATION, and that picking an item writes its position back to
 * that setting and closes the dialog.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RotationDialogTest {

    @Test
    public void theChosenItemBecomesTheAutoRotateSetting() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Auto-rotation is set to 0 first, so the dialog opens with item 0 checked.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

        // The caller's array lists "off" first; any two-item array of the framework stands in for it.
        RotationDialog.showRotationDialog(activity, android.R.string.dialog_alert_title,
                android.R.array.emailAddressTypes, android.R.string.cancel);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());

        // Clicking position 1 stores 1 in the setting, read back with -1 as the default for a
        // missing value.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertFalse(dialog.isShowing());
    }
}

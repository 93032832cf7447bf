/*
 * Checks AdbGuard.enforceAdbDisabled against the ADB_ENABLED global setting. When the setting is
 * off, it returns false, shows no dialog and leaves the activity running. When it is on, it
 * returns true and shows a warning whose message is the caller's format with %s filled in.
 * Clicking the warning's negative button finishes the activity. The guard remembers across
 * activities that the warning was shown, so reset() clears that after each test.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdbGuardTest {

    @After
    public void reset() {
        // The shown-warning state outlives the activity, so without this a later test would skip
        // the dialog.
        AdbGuard.resetDialogShown();
    }

    @Test
    public void adbOffLeavesTheActivityAlone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 0);

        assertFalse(AdbGuard.enforceAdbDisabled(activity, "code %s"));
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void adbOnWarnsThenFinishes() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);

        assertTrue(AdbGuard.enforceAdbDisabled(activity, "debugging is on (%s)"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("debugging is on (001)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Showing the warning alone does not finish the activity; only the button click does.
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs work the click posted to the main looper before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // A later guarded activity finishes at once, without a second warning.
        Activity next = Robolectric.setupActivity(Activity.class);
        // Still returns true, but with the warning already shown it finishes this activity
        // straight away.
        assertTrue(AdbGuard.enforceAdbDisabled(next, "debugging is on (%s)"));
        assertTrue(next.isFinishing());
    }
}

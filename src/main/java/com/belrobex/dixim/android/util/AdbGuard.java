package com.belrobex.dixim.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Enforces "ADB/USB debugging not enabled" with a modal warning.
 */

public class AdbGuard {

    /**
     * Static, so one flag covers every activity in the process. It stays set until
     * resetDialogShown(), so later guarded activities finish without a new warning.
     */
    private static boolean dialogShown;

    /**
     * Enforce ADB/USB debugging is OFF.
     *
     * Behavior:
     * - If ADB is OFF: returns false (no UI shown)
     * - If ADB is ON and dialog not shown yet: shows warning, returns true
     * - If ADB is ON and dialog already shown: finishes activity, returns true
     *
     * @param activity Current activity
     * @param warningMessageFormat Message format that includes "%s" for a code
     * @return true if ADB is ON (guard triggered), false if ADB is OFF
     */
    public static boolean enforceAdbDisabled(final Activity activity,
                                             final String warningMessageFormat) {
        // A missing ADB_ENABLED setting counts as off, because the lookup defaults to 0.
        if (!isAdbEnabled(activity)) {
            return false;
        }

        if (dialogShown) {
            activity.finish();
            return true;
        }

        // showAdbWarning() sets the flag itself, so setting it again below changes nothing.
        showAdbWarning(activity, warningMessageFormat);
        dialogShown = true;
        return true;
    }

    /**
     * Reset the internal flag, allowing the dialog to be shown again next time.
     */
    public static void resetDialogShown() {
        dialogShown = false;
    }

    public static boolean isAdbEnabled(final Activity activity) {
        return Settings.Global.getInt(
                activity.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) != 0;
    }

    public static void showAdbWarning(final Activity activity,
                                      final String messageFormat) {
        // Prevent duplicate dialog if multiple triggers occur
        if (dialogShown) {
            return;
        }
        dialogShown = true;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The format gets exactly one argument, "001". A format with other conversions or extra %s
        // slots throws at this call.
        final String message = String.format(messageFormat, "001");
        final PackageManager manager = activity.getPackageManager();
        final ApplicationInfo appInfo = activity.getApplicationInfo();

        builder.setTitle((String) appInfo.loadLabel(manager));
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        // User acknowledged the warning
                        activity.finish();
                    }
                });

        final Dialog dialog = builder.create();

        // If user backs out / dialog is dismissed for any reason, exit
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                activity.finish();
            }
        });

        dialog.show();
    }
}

package com.belrobex.dixim.android.nascontrol;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.util.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests declared application permissions and applies window insets after startup.
 */
public abstract class PermissionActivity extends FragmentActivity {


    /**
     * Controls when window insets are applied after activity startup.
     */
    protected enum RefreshMode {
        NONE,                   //No insets are applied.
        ON_CONTENTS_CHANGED,    //Apply to the decor view after onContentChanged.
        ON_CREATED              //Apply to the decor view after onCreate starts.
    }

    // Requests permissions after the activity is visible.
    protected PermissionHelper permissionHelper = null;
    // Tracks whether the current resume cycle has already requested permissions.
    private boolean permissionsRequested = false;

    /**
     * Debug logging hook; does nothing.
     */
    private static void logEvent(String msg) {
    }

    /**
     * Requests declared permissions when this activity needs them.
     */
    private void requestPermissionsIfNeeded() {
        // getRequiredPermissions is called repeatedly, so subclasses should return a stable
        // result.
        String[] permissions = getRequiredPermissions();
        if (hasPermissionsToRequest()) {
            requestPermissions(
                    permissions,
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            // Nothing to do; all required permissions granted
                        }
                        @Override
                        public void onDenied() {
                            // Denial closes the activity.
                            finish(); // Permissions denied at the request; close the activity.
                        }
                    }
            );
        }
    }

    /**
     * Returns true when the activity declares permissions that need to be requested.
     */
    private boolean hasPermissionsToRequest() {
        return getRequiredPermissions() != null && getRequiredPermissions().length > 0;
    }

    /**
     * Requests permissions; an empty entry, or storage on API 33 or later, counts as granted.
     */
    public boolean requestPermissions(final String[] permissions, final PermissionHelper.PermissionCallback callback) {
        boolean hasStoragePermission = false;
        for(String permission : permissions) {
            // An empty entry reports granted at once and skips the rest. For example, {"", CAMERA}
            // never requests CAMERA.
            if (permission.isEmpty()) {
                callback.onGranted();
                return true;
            }
            // The loop stops at the first storage entry. On API 33 or later the storage entries
            // then count as granted and only the remaining permissions are requested.
            if (isStoragePermission(permission)) {
                hasStoragePermission = true;
                break;
            }
        }
        String[] permissionsToCheck = permissions;
        // Storage permission is not needed on Android 13 (API 33) or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && hasStoragePermission) {
            List<String> others = new ArrayList<>();
            for (String permission : permissions) {
                if (!isStoragePermission(permission)) {
                    others.add(permission);
                }
            }
            if (others.isEmpty()) {
                callback.onGranted();
                return true;
            }
            permissionsToCheck = others.toArray(new String[0]);
        }
        if (usesPermissionHelper()) {
            // Returns false, without calling the callback, when no helper exists.
            return (permissionHelper != null) ? permissionHelper.checkPermissions(permissionsToCheck, callback) : false;
        }
        return false;
    }


    private static boolean isStoragePermission(String permission) {
        return permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Allow the activity to specify required permissions for the app
     */
    protected String[] getRequiredPermissions() {
        return  null;
    }

    /**
     * Returns whether PermissionHelper is used.
     */
    protected boolean usesPermissionHelper() {
        return true;
    }

    protected RefreshMode getRefreshMode() {
        return RefreshMode.ON_CONTENTS_CHANGED;
    }

    @Override
    @CallSuper
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (getRefreshMode() == RefreshMode.ON_CONTENTS_CHANGED) {
            logEvent("InsetsHandler.ON_CONTENTS_CHANGED");
            // Runs on every content change, for example on each setContentView.
            WindowInsetsHelper.applySystemBars(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application appContext = getApplication();
        // The Application must implement MessageProvider, or every subclass fails in onCreate.
        if (!(appContext instanceof MessageProvider))
            throw new IllegalStateException("Application class must implements PermissionMessageProvider interface");

        MessageProvider messageProvider = (MessageProvider)appContext;
        // The helper exists only if usesPermissionHelper was true at creation.
        permissionHelper = (usesPermissionHelper() == true)? new PermissionHelper(this, messageProvider) : null;
        permissionsRequested = false;
        // Apply insets right after onCreate.
        if (getRefreshMode() == RefreshMode.ON_CREATED) {
            logEvent("InsetsHandler.ON_CREATED");
            WindowInsetsHelper.applySystemBars(this);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (usesPermissionHelper()) {
            if (permissionHelper != null)
                permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gate the request so it cannot fire again on repeated resumes.
        if (hasPermissionsToRequest() && !permissionsRequested) {
            permissionsRequested = true;
            requestPermissionsIfNeeded();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        permissionsRequested = false;
    }
}

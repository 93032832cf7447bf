/*
 * Opens a box's detail screen, taps its upload row and accepts the rationale dialog, which leads
 * to the permission request. setUp records the permissions that were asked, so each test can
 * answer all of them with a denial. When the package manager says the first one needs a rationale,
 * the denied dialog follows. Otherwise the settings dialog follows, and its positive button opens
 * this app's page in the system settings.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.AppHost;

/** The upload button asks for the media permissions, explains them and handles a denial. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private AppHost host;
    private Activity detail;
    /**
     * The permissions from the last request, in request order; deny() answers with this same
     * array.
     */
    private String[] asked;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start("nas");
        ListView rows = NasDetailActivityTest.openDetail(host);
        detail = (Activity) rows.getContext();
        int upload = NasDetailActivityTest.positionOf(rows, NasDetailListFragment.ITEM_TAG_UPLOAD);
        rows.performItemClick(rows.getAdapter().getView(upload, null, rows), upload, upload);
        host.run(Duration.ofMillis(200));

        // The rationale must include the media notice text, and the permission request only
        // appears after its positive button is pressed.
        AlertDialog rationale = dialog(PermissionHelper.RationaleDialogFragment.class);
        assertTrue(shadowOf(rationale).getMessage().toString().contains(detail.getString(R.string.notice_desc_media)));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofMillis(200));
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        asked = request.requestedPermissions;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void deniedShowsTheDeniedDialog() throws Exception {
        // Only the first asked permission is flagged as needing a rationale. The other test flags
        // none, and that is what routes it to the settings dialog.
        shadowOf(detail.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        deny();

        AlertDialog denied = dialog(PermissionHelper.DeniedDialogFragment.class);
        assertEquals(detail.getString(R.string.denied_msg), shadowOf(denied).getMessage().toString());
    }

    @Test
    public void deniedForGoodLeadsToTheAppSettings() throws Exception {
        deny();

        dialog(PermissionHelper.SettingsDialogFragment.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofMillis(200));
        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent data's scheme-specific part must be exactly this app's package name.
        assertEquals(detail.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    private void deny() throws Exception {
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Request code 1 is passed as is, with one PERMISSION_DENIED result for each asked
        // permission.
        detail.onRequestPermissionsResult(1, asked, results);
        host.run(Duration.ofMillis(200));
    }

    private AlertDialog dialog(Class<? extends DialogFragment> type) {
        // The dialogs live in the framework FragmentManager (android.app), not the support one,
        // and each is tagged with its class name.
        DialogFragment fragment = (DialogFragment) detail.getFragmentManager().findFragmentByTag(type.getName());
        return (AlertDialog) fragment.getDialog();
    }
}

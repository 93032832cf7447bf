/*
 * Reaches a box's detail through NasDetailActivityTest.openDetail and taps the remote-access
 * switch. The result is read in two places: from RemoteAccessPlusProvider's remote_plus_device
 * table, looked up by UDN, and from the switch's checked state. The first test goes through
 * LocalRegistrationActivity's agreement to register, then unregisters after a confirmation dialog.
 * The second skips the agreement with a stored preference and, with the box unreachable, expects
 * an SO803 error dialog, nothing stored and the switch left off.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.dixim.android.nascontrol.dtcpplus.LocalRegistrationActivity;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.CustomViewDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.AppHost;
import standin.nas.NasStandIn;

/** The detail's remote-access switch registers the box, and unregisters it. */
@RunWith(RobolectricTestRunner.class)
public class NasDetailListFragmentTest {
    /**
     * Table that stored queries to see whether the box's registration is kept.
     */
    private static final Uri DEVICES =
            Uri.parse("content://com.belrobex.dixim.android.nascontrol.RemoteAccessPlusProvider/remote_plus_device");

    private AppHost host;

    @Before
    public void freshEngine() {
        // A new app process: its DLNA engine has found nothing yet (Robolectric keeps the engine
        // stand-in's static table from test to test).
        DmpHelper.free();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static boolean stored(String udn) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DEVICES, null, "udn = ?", new String[] {udn}, null)) {
            // Exactly one row for the UDN counts as stored; both zero and duplicate rows read as
            // not stored.
            return cursor.getCount() == 1;
        }
    }

    private static SwitchItem remoteAccessSwitch(ListView rows) {
        // The checked state is read from the adapter's SwitchItem, not from a view.
        return (SwitchItem) rows.getAdapter().getItem(NasDetailActivityTest.positionOf(rows, NasDetailListFragment.ITEM_TAG_REMOTEACCESS));
    }

    /** Taps the switch as the user does. */
    private static void tapSwitch(ListView rows) {
        int position = NasDetailActivityTest.positionOf(rows, NasDetailListFragment.ITEM_TAG_REMOTEACCESS);
        // Clicks the switch view inside a freshly built row view, which is where the user's tap
        // would land.
        rows.getAdapter().getView(position, null, rows).findViewById(R.id.switch_view).performClick();
    }

    @Test
    public void theSwitchRegistersTheBoxAfterTheAgreementAndUnregistersIt() throws Exception {
        host = AppHost.start("nas");
        NasStandIn box = host.boxes().get(0);
        ListView rows = NasDetailActivityTest.openDetail(host);
        NasDetailActivity detail = (NasDetailActivity) rows.getContext();

        tapSwitch(rows);
        // On the first use, the tap must start the agreement screen within a second instead of
        // registering.
        Intent agreement = AppFromStart.startedActivity(host, Duration.ofSeconds(1));
        assertEquals(LocalRegistrationActivity.class.getName(), agreement.getComponent().getClassName());
        LocalRegistrationActivity registration = host.show(LocalRegistrationActivity.class, agreement);
        Button register = registration.findViewById(R.id.register_button);
        // Register stays disabled until the agree box is ticked.
        assertFalse(register.isEnabled());
        registration.findViewById(R.id.agree_check).performClick();
        register.performClick();
        // Allows up to 20 s for the registration to finish and close the screen.
        AppFromStart.await(host, "the registration ends", Duration.ofSeconds(20), registration::isFinishing);
        // The host must return the same detail activity that started the agreement.
        assertSame(detail, host.finished(true));

        assertTrue(stored(box.get("udn")));
        assertTrue(remoteAccessSwitch(rows).isChecked());

        tapSwitch(rows);
        // Gives the confirmation dialog fragment time to be committed before it is looked up.
        host.run(Duration.ofMillis(250));
        AlertDialogFragment confirm = (AlertDialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag(AlertDialogFragment.class.getName());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the table row and the switch must be cleared; the check is polled because they are
        // not cleared at the moment of the click.
        AppFromStart.await(host, "the registration is removed", Duration.ofSeconds(20),
                () -> !stored(box.get("udn")) && !remoteAccessSwitch(rows).isChecked());
    }

    @Test
    public void aBoxTheServerDoesNotAllowShowsTheRejectionAndStoresNothing() throws Exception {
        host = AppHost.start("nas");
        NasStandIn box = host.boxes().get(0);
        // The box's devices answer no search, so the registration server sees no device of it.
        box.setReachable(false);
        // The user has been through the agreement before, so the switch registers at once.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences",
                Context.MODE_PRIVATE).edit().putBoolean("firstTimeStartConnection", false).commit();
        ListView rows = NasDetailActivityTest.openDetail(host);
        NasDetailActivity detail = (NasDetailActivity) rows.getContext();

        tapSwitch(rows);
        // With the agreement skipped, the first tap goes straight to registration, and its failure
        // must show an error dialog within 20 s.
        AppFromStart.await(host, "an error dialog shows", Duration.ofSeconds(20), () -> detail.getSupportFragmentManager()
                .findFragmentByTag(CustomViewDialogFragment.class.getName()) != null);
        CustomViewDialogFragment error = (CustomViewDialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag(CustomViewDialogFragment.class.getName());
        String message = ((TextView) error.customView.findViewById(R.id.message_text)).getText().toString();
        // The message must name the server's error key SO803.
        assertTrue(message, message.contains("SO803"));
        assertNotNull(error.title);
        // The rejected registration leaves nothing in the table and the switch off.
        assertFalse(stored(box.get("udn")));
        assertFalse(remoteAccessSwitch(rows).isChecked());
    }
}

/*
 * Opens a DIDL-built resource chooser in a Robolectric activity and checks which sources it lists
 * and what it reports. open parses two res entries, one plain and one DTCP, renders each row as
 * its URI, records listener calls and handler messages into the shared events list, and idles the
 * main looper so the dialog is on screen. The test then taps the one listed row, reopens the
 * dialog, and presses the positive button.
 */
package com.belrobex.dixim.android.util.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.dixim.android.util.DlnaResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ItemChooserDialogTest {

    /**
     * Gets entries from both the SelectionListener and the ok/cancel Handlers, so each assertion
     * also fixes their relative order.
     */
    private final List<String> events = new ArrayList<>();

    private ItemChooserDialog open(Activity activity) {
        String didl = "<DIDL-Lite><item id=\"o1\">"
                + "<res protocolInfo=\"http-get:*:video/mpeg:*\">http://server/plain</res>"
                + "<res protocolInfo=\"http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mpeg:*\">http://server/dtcp</res>"
                + "</item></DIDL-Lite>";
        List<DlnaResource> resources = DlnaResource.parseResourcesAt(didl, 0, "object.item.videoItem", false, false);
        ItemAdapter adapter = new ItemAdapter(0, resources) {
            @Override protected View createView(ViewGroup parent) { return new TextView(parent.getContext()); }
            // Rows show only the URI, which lets the test tell the two sources apart by their
            // text.
            @Override protected void bindItem(View view, DlnaResource item) { ((TextView) view).setText(item.getUri()); }
        };
        ItemChooserDialog dialog = ItemChooserDialog.newInstance(resources, new ItemChooserDialog.SelectionListener() {
            @Override public void onItemSelected(DlnaResource item) { events.add("selected " + item.getUri()); }
            @Override public void onSelectionCancelled() { events.add("cancelled"); }
        }, adapter, null);
        dialog.title = "Source";
        dialog.okHandler = new Handler(Looper.getMainLooper(), message -> events.add("ok"));
        dialog.cancelHandler = new Handler(Looper.getMainLooper(), message -> events.add("cancel"));
        dialog.showDialog(activity.getFragmentManager());
        // Runs posted main-looper work, such as the fragment transaction, so
        // ShadowDialog.getLatestDialog can see the shown dialog.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /**
     * Depth-first search of the view tree that returns the first ListView it meets, or null if
     * there is none.
     */
    private static ListView listOf(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listOf(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void offersTheProtectedSourcesAndReturnsTheOneTapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        open(activity);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = listOf(shown.getWindow().getDecorView());
        // Two resources are parsed, but the dialog is expected to list only the DTCP one, whose
        // content format is video/mpeg.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("http://server/dtcp", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals(View.GONE, shown.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The "ok" message arrives after "selected", once the looper has run the handler's queued
        // message.
        ShadowLooper.idleMainLooper();
        assertFalse(shown.isShowing());
        assertEquals(Arrays.asList("selected http://server/dtcp", "ok"), events);

        // The positive button closes without a choice.
        events.clear();
        // events is cleared first because the field keeps entries from the first dialog.
        open(activity);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(second.isShowing());
        assertEquals(Arrays.asList("cancelled", "cancel"), events);
    }
}

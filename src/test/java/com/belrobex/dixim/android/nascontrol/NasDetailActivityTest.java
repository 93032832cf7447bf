/*
 * Starts the app on an AppHost with "nas", opens the first box's detail with its row's image
 * button, and waits until the info rows have loaded. Row summaries are checked against the box's
 * "info." settings, and a long-press copies the serial to the clipboard. The virtual-server row
 * must hand off to the player package with the "vdms.udn" UDN. openDetail and positionOf are also
 * used by NasDetailListFragmentTest.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AppHost;
import standin.nas.NasStandIn;

/** A row's button opens the box's detail with its info rows from info.php. */
@RunWith(RobolectricTestRunner.class)
public class NasDetailActivityTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsTheBoxInfoRowsAndCopiesTheSerial() throws Exception {
        host = AppHost.start("nas");
        NasStandIn box = host.boxes().get(0);
        ListView rows = openDetail(host);

        assertEquals(box.get("info.hostName"), summaryOf(rows, "hostName"));
        // capacity 2000398934016 B, used 500099733504 B
        assertEquals("1.8TB", summaryOf(rows, "capacity"));
        assertEquals("1.4TB", summaryOf(rows, "free"));
        // The upload row must be enabled for this box.
        assertTrue(itemAt(rows, NasDetailListFragment.ITEM_TAG_UPLOAD).isEnabled());

        int serial = positionOf(rows, "productSerial");
        // The listener must return true, meaning it handled the long-press.
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(serial, null, rows), serial, serial));
        ClipboardManager clipboard = (ClipboardManager) rows.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(box.get("info.productSerial"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void browsingTheVirtualServerHandsOffToThePlayerApp() throws Exception {
        host = AppHost.start("nas");
        // Installs the player package, so the browse intent has an app to go to.
        WebActivityTest.installPlayer();
        ListView rows = openDetail(host);

        int vdms = positionOf(rows, NasDetailListFragment.ITEM_TAG_VDMS);
        rows.performItemClick(rows.getAdapter().getView(vdms, null, rows), vdms, vdms);
        host.run(Duration.ofMillis(200));

        // The browse intent is read from the detail activity, which started it.
        Intent browse = shadowOf((Activity) rows.getContext()).getNextStartedActivity();
        assertEquals("com.belrobex.dixim.android.play.se", browse.getComponent().getPackageName());
        assertEquals(host.boxes().get(0).get("vdms.udn"),
                browse.getStringExtra("com.belrobex.dixim.android.dmp.DidlObjectListActivity:EXTRA_DEVICE_LIST_UDN"));
        host.coveredByAnotherApp();
    }

    /** From the app's start to the detail of the first box, its info loaded. */
    static ListView openDetail(AppHost host) throws Exception {
        NasControlActivity main = AppFromStart.mainScreen(host);
        ListView list = AppFromStart.listWithRows(host, main, 1);
        // The row's image button opens the detail; the row's own click is not used.
        list.getAdapter().getView(0, null, list).findViewById(R.id.image_button).performClick();
        NasDetailActivity detail = AppFromStart.open(host, NasDetailActivity.class, Duration.ofSeconds(1));
        NasDetailListFragment fragment = (NasDetailListFragment) detail.getSupportFragmentManager()
                .findFragmentByTag(NasDetailListFragment.class.getName());
        ListView rows = fragment.getListView();
        // The serial shows "-" until info.php answers, so a change from "-" marks that the rows
        // have loaded.
        AppFromStart.await(host, "the info rows load", Duration.ofSeconds(10), () -> !"-".equals(summaryOf(rows, "productSerial")));
        return rows;
    }

    private static String summaryOf(ListView rows, String key) {
        // Builds a fresh view for the row each time, instead of reading a child already on screen.
        View row = rows.getAdapter().getView(positionOf(rows, key), null, rows);
        return ((TextView) row.findViewById(R.id.summary_text)).getText().toString();
    }

    private static PlaceholderItem itemAt(ListView rows, String path) {
        return (PlaceholderItem) rows.getAdapter().getItem(positionOf(rows, path));
    }

    /**
     * Returns the first row whose path equals the given key and throws AssertionError if none
     * does; package-private so NasDetailListFragmentTest can share it.
     */
    static int positionOf(ListView rows, String path) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (path.equals(((PlaceholderItem) rows.getAdapter().getItem(i)).getPath())) {
                return i;
            }
        }
        throw new AssertionError("no row " + path);
    }
}

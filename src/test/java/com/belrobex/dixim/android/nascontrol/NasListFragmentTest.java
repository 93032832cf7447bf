/*
 * Drives the NAS control main screen through AppHost and checks the list of boxes it shows. A row
 * appears for an announced box, leaves when its announcement stops, and returns when the
 * announcement resumes. Registering the same box for remote access only adds a badge to its row.
 * The refresh menu empties the list before the list fills again. With no box, ServerErrorFragment
 * is absent after six simulated seconds and present after ten. A second box whose info property is
 * set to 500 never joins the list.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AppHost;

/** The NAS list follows the boxes announced over mDNS whose info.php answers. */
@RunWith(RobolectricTestRunner.class)
public class NasListFragmentTest {
    private AppHost host;

    @After
    public void tearDown() {
        // Cleared after every test, even those that never set it, so the 500 set in
        // aBoxWhoseInfoFailsIsNotListed cannot reach later tests in the same JVM.
        System.clearProperty("standin.nas2.info.status");
        host.close();
    }

    @Test
    public void listsTheAnnouncedBoxAndFollowsItAfterComingBackFromItsDetail() throws Exception {
        // Starting with "nas" brings up one box, which host.boxes().get(0) refers to below.
        host = AppHost.start("nas");
        NasControlActivity main = AppFromStart.mainScreen(host);

        // The same helper is called again below with 0 and then 1 rows, once the announcement
        // stops and once it resumes.
        ListView list = AppFromStart.listWithRows(host, main, 1);
        // Its icon comes from /icon-l.png.
        AppFromStart.await(host, "the icon does not come", Duration.ofSeconds(15), () -> ((NasDevice) list.getAdapter().getItem(0)).getIcon() != null);
        // A null convertView makes the adapter build a fresh row, so the title and notice icon
        // read here come from the current item, not a recycled view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("NAS-A", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        // The box reports notices (noticeNews 1).
        assertEquals(View.VISIBLE, row.findViewById(R.id.notice_icon).getVisibility());

        // The row's image button, not a click on the row itself, is what opens the detail screen;
        // the next line expects NasDetailActivity within one second.
        row.findViewById(R.id.image_button).performClick();
        AppFromStart.open(host, NasDetailActivity.class, Duration.ofSeconds(1));
        // back must return the same NasControlActivity instance, so the list fetched earlier is
        // still the one being watched when the box leaves and returns.
        assertSame(main, host.back());
        host.stopAnnouncing(host.boxes().get(0));
        AppFromStart.listWithRows(host, main, 0);
        host.announce(host.boxes().get(0));
        AppFromStart.listWithRows(host, main, 1);
    }

    @Test
    public void aRegisteredBoxIsMergedIntoItsRow() throws Exception {
        host = AppHost.start("nas");
        NasControlActivity main = AppFromStart.mainScreen(host);
        ListView list = AppFromStart.listWithRows(host, main, 1);
        // Before any registration, the session badge is INVISIBLE.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.image_badge).getVisibility());

        List<Intent> answers = new ArrayList<>();
        // The registration uses the box's own udn. The listener only collects the answer intent,
        // and the test waits for one to arrive without reading it.
        main.getRemoteAccessService().registerDevicePlus(host.boxes().get(0).get("udn"), "phone", "NAS-A",
                new IDiragPlusRegistrationListener.Stub() {
                    @Override
                    public void onResponseRegistration(Intent answer) {
                        answers.add(answer);
                    }
                });
        AppFromStart.await(host, "the registration answers", Duration.ofSeconds(20), () -> !answers.isEmpty());

        // The registered device is the box on the LAN: still one row, now with the session badge.
        AppFromStart.await(host, "the row shows no session badge", Duration.ofSeconds(15),
                () -> list.getAdapter().getView(0, null, list).findViewById(R.id.image_badge).getVisibility() == View.VISIBLE);
        // The count stays at 1 because the registration used the udn of the box already listed, so
        // no second row is added for it.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("NAS-A", ((NasDevice) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void refreshClearsTheListAndFindsTheBoxAgain() throws Exception {
        host = AppHost.start("nas");
        NasControlActivity main = AppFromStart.mainScreen(host);
        ListView list = AppFromStart.listWithRows(host, main, 1);

        // clickMenuItem returns true when the activity handles the item. The count is read at
        // once, before the host runs again, so the list must already be empty.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_refresh));
        assertEquals(0, list.getAdapter().getCount());

        AppFromStart.listWithRows(host, main, 1);
        assertEquals("NAS-A", ((NasDevice) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void nothingFoundForEightSecondsShowsTheServerNotFoundPage() throws Exception {
        // No box name is given, so nothing is announced.
        host = AppHost.start();
        NasControlActivity main = AppFromStart.mainScreen(host);

        // Six seconds and then four more make ten: the page must be missing at six and present by
        // ten.
        host.run(Duration.ofSeconds(6));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ServerErrorFragment.class.getName()));
        host.run(Duration.ofSeconds(4));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(ServerErrorFragment.class.getName()));
    }

    @Test
    public void aBoxWhoseInfoFailsIsNotListed() throws Exception {
        // Set before start, so the value is in place when the second box comes up.
        System.setProperty("standin.nas2.info.status", "500");
        host = AppHost.start("nas", "nas2");
        NasControlActivity main = AppFromStart.mainScreen(host);

        ListView list = AppFromStart.listWithRows(host, main, 1);
        // Five more seconds give the second box time to be listed if it were going to be; the
        // count must still be 1, and the one row must be NAS-A.
        host.run(Duration.ofSeconds(5));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("NAS-A", ((NasDevice) list.getAdapter().getItem(0)).getTitle());
    }
}

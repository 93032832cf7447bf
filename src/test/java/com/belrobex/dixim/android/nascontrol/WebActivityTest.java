/*
 * Drives the nascontrol web screen end to end under Robolectric. Each test starts an AppHost whose
 * first box is kept in box, taps the first row of the main list to open WebActivity, and then
 * checks one of four things: what the WebView loaded and what back does, a load error, a load that
 * never finishes, or a tap on the page's play link. setUp makes the host fresh for every test and
 * tearDown closes it. installPlayer puts the player package into the shadow package manager, so
 * only the hand-off test finds it installed.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AppHost;
import standin.nas.NasStandIn;

/** A row tap opens the box's web UI; its play link hands off to the player app. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The play intent's action is built from this package name, and installPlayer installs a
     * package under it.
     */
    private static final String PLAYER = "com.belrobex.dixim.android.play.se";

    private AppHost host;
    private NasStandIn box;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start("nas");
        box = host.boxes().get(0);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void rowTapLoadsTheBoxPageAndBackAsksBeforeLeaving() throws Exception {
        WebActivity web = openWebUi();

        // The exact URL, with both query parameters, is asserted, so any change to how the app
        // builds the address fails here.
        assertEquals(box.baseUrl() + "/index.html?app=1&ver=2", shadowOf(webView(web)).getLastLoadedUrl());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the host long enough for the dialog fragment to be committed before the lookup by
        // tag.
        host.run(Duration.ofMillis(200));
        assertNotNull(web.getSupportFragmentManager().findFragmentByTag(WebActivity.ExitDialogFragment.class.getName()));
        // Back only asks; the activity keeps running until the exit dialog is answered.
        assertFalse(web.isFinishing());
    }

    @Test
    public void aPageThatFailsToLoadOpensTheErrorPage() throws Exception {
        WebActivity web = openWebUi();
        WebView view = webView(web);

        // Calls the client's error callback directly for the last loaded URL, as the WebView would
        // on a refused connection.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused",
                shadowOf(view).getLastLoadedUrl());

        assertTrue(web.isFinishing());
        // Expects WebErrorActivity to open within one second after the web screen finishes.
        AppFromStart.open(host, WebErrorActivity.class, Duration.ofSeconds(1));
    }

    @Test
    public void aPageThatNeverLoadsOpensTheErrorPageAlsoAfterTheUserCameBack() throws Exception {
        WebActivity web = openWebUi();
        // The app goes to the background and returns before the wait, so the timeout is checked
        // across a pause and resume.
        host.coveredByAnotherApp();
        host.backFromAnotherApp();

        // Advances the main looper by 31 seconds without any load callback, so only a timeout can
        // end the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertTrue(web.isFinishing());
        AppFromStart.open(host, WebErrorActivity.class, Duration.ofSeconds(1));
    }

    @Test
    public void playLinkHandsOffToThePlayerApp() throws Exception {
        installPlayer();
        WebActivity web = openWebUi();

        tapPlayLink(web);

        Intent play = shadowOf(web).getNextStartedActivity();
        assertEquals(PLAYER + ".ACTION.play", play.getAction());
        assertEquals(box.get("vdms.udn"), play.getStringExtra("udn"));
        assertEquals(box.get("index.objectId"), play.getStringExtra("objectId"));
        // Leaves the host in the covered state that launching the player would cause.
        host.coveredByAnotherApp();
    }

    @Test
    public void playLinkWithoutThePlayerAppAsksToInstallIt() throws Exception {
        WebActivity web = openWebUi();

        tapPlayLink(web);

        // With the package missing, no intent is started and the dialog is the only outcome.
        assertNull(shadowOf(web).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(web.getString(R.string.play_app_required), shadowOf(dialog).getMessage().toString());
    }

    /** The player app, another app, installed on the phone at the version the play links need. */
    static void installPlayer() {
        PackageInfo player = new PackageInfo();
        player.packageName = PLAYER;
        player.versionCode = 300000;
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = PLAYER;
        // Installs into the package manager of the running application, so lookups of PLAYER from
        // WebActivity find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(player);
    }

    private WebActivity openWebUi() throws Exception {
        // Follows a user's path: the main screen, a wait for one row, then a tap on row 0.
        NasControlActivity main = AppFromStart.mainScreen(host);
        ListView list = AppFromStart.listWithRows(host, main, 1);
        // The row view comes from the adapter, so the click carries a real view with position 0
        // and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        WebActivity web = AppFromStart.open(host, WebActivity.class, Duration.ofSeconds(1));
        // Gives the WebView half a second to make its first load before tests read the last loaded
        // URL.
        host.run(Duration.ofMillis(500));
        return web;
    }

    private static WebView webView(WebActivity web) {
        return web.findViewById(R.id.web_view);
    }

    /** What the WebView does when the user taps the play link of the page the box served. */
    private void tapPlayLink(WebActivity web) throws Exception {
        String page;
        // Fetches the page from the last loaded URL over a real stream, because the shadow WebView
        // renders nothing to search.
        try (InputStream in = new URL(shadowOf(webView(web)).getLastLoadedUrl()).openStream()) {
            page = new String(NasStandIn.readAll(in), StandardCharsets.UTF_8);
        }
        // Captures the first href in the dixim-nascontrol scheme with the play host, stopping at
        // the closing quote.
        Matcher link = Pattern.compile("href=\"(dixim-nascontrol://play[^\"]*)\"").matcher(page);
        assertTrue(link.find());
        WebView view = webView(web);
        // The link is taken from raw HTML, so &amp; is unescaped first; true means the client
        // handles the URL instead of letting the WebView load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1).replace("&amp;", "&")));
        // Runs the host so the intent or dialog the handler produces exists before the caller
        // checks.
        host.run(Duration.ofMillis(200));
    }
}

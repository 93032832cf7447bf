/*
 * Reaches the main screen through AppFromStart on an AppHost started with "nas", opens About from
 * the menu, and finds the dialog by its fragment's class-name tag. The version text must start
 * with "1.0 Nsd v". Clicking the licence link must start LicenseViewActivity within a second, and
 * that screen's licence text must not be empty.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AppHost;

/** The main screen's About shows the version, and its link opens the licence text. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogsTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aboutShowsTheVersionAndItsLinkOpensTheLicence() throws Exception {
        host = AppHost.start("nas");
        NasControlActivity main = AppFromStart.mainScreen(host);

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_about));
        // Gives the dialog fragment time to be committed before it is looked up by tag.
        host.run(Duration.ofMillis(200));
        Dialog about = ((AboutDialogs.AboutDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AboutDialogs.AboutDialogFragment.class.getName())).getDialog();
        assertTrue(((TextView) about.findViewById(R.id.version_text)).getText().toString().startsWith("1.0 Nsd v"));
        about.findViewById(R.id.license_link).performClick();

        // Fails if any other activity is started first.
        LicenseViewActivity licence = AppFromStart.open(host, LicenseViewActivity.class, Duration.ofSeconds(1));
        String text = ((TextView) licence.findViewById(R.id.license_text)).getText().toString();
        assertTrue(text.length() > 0);
    }
}

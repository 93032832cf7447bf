/*
 * Checks that PresentationHelper shows its content on the device when no display accepts
 * presentations, and on a presentation display when one exists. The listener records each callback
 * name in events. The factory builds real Presentation objects into made and records in dismissed
 * each one it is asked to dismiss, so the test can check that the same instance goes back. With no
 * second display only show and hide appear; with a presentation display, creating the helper
 * produces show, create and start, and release dismisses through the factory.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PresentationHelperTest {
    private final List<String> events = new ArrayList<>();
    private final List<Presentation> made = new ArrayList<>();
    private final List<Presentation> dismissed = new ArrayList<>();

    private PresentationHelper create() {
        return PresentationHelper.create(RuntimeEnvironment.getApplication(),
                new PresentationHelper.PresentationListener() {
                    @Override public void onShow() { events.add("show"); }
                    @Override public void onHide() { events.add("hide"); }
                    @Override public void onStart() { events.add("start"); }
                    @Override public void onStop() { events.add("stop"); }
                },
                new PresentationHelper.PresentationFactory() {
                    @Override public Presentation createPresentation(Display display) {
                        events.add("create");
                        made.add(new Presentation(RuntimeEnvironment.getApplication(), display));
                        // Returns the instance just stored, so made.get(0) is the object the
                        // helper received.
                        return made.get(made.size() - 1);
                    }
                    @Override public void dismissPresentation(Presentation presentation) {
                        events.add("dismiss");
                        dismissed.add(presentation);
                    }
                });
    }

    @Test
    public void withoutASecondDisplayTheContentStaysOnTheDevice() {
        PresentationHelper helper = create();
        helper.show();
        helper.hide();
        helper.release();
        // release added no event, and the factory was never called, because there is no
        // presentation display.
        assertEquals(Arrays.asList("show", "hide"), events);
    }

    @Test
    public void aPresentationDisplayGetsThePresentationAndReleaseHandsItBack() {
        // A wired second display that takes presentations, as the phone reports it.
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        // Adds an external display with the given screen qualifiers and sets FLAG_PRESENTATION on
        // it so that it can take presentations.
        shadowOf(displays.getDisplay(ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL)))
                .setFlags(Display.FLAG_PRESENTATION);
        // Runs the pending main-looper work so that the new display is in place before the helper
        // is created.
        ShadowLooper.idleMainLooper();
        PresentationHelper helper = create();
        helper.hide();
        // The helper already reported show, create and start when it was created on a presentation
        // display, and the hide call added no event.
        assertEquals(Arrays.asList("show", "create", "start"), events);
        assertNotNull(made.get(0));

        helper.release();
        // Idles the looper before checking, so any work that release posted has run.
        ShadowLooper.idleMainLooper();
        assertEquals(1, dismissed.size());
        // The factory was asked to dismiss the very Presentation it built, not a copy.
        assertSame(made.get(0), dismissed.get(0));
    }
}

package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Presentation;
import android.view.Display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresentationHelperTest {

    @Test
    public void withoutASecondDisplayTheContentStaysOnTheDevice() {
        final List<String> events = new ArrayList<>();
        PresentationHelper helper = PresentationHelper.create(RuntimeEnvironment.getApplication(),
                new PresentationHelper.PresentationListener() {
                    @Override public void onShow() { events.add("show"); }
                    @Override public void onHide() { events.add("hide"); }
                    @Override public void onStart() { events.add("start"); }
                    @Override public void onStop() { events.add("stop"); }
                },
                new PresentationHelper.PresentationFactory() {
                    @Override public Presentation createPresentation(Display display) { events.add("create"); return null; }
                    @Override public void dismissPresentation(Presentation presentation) { events.add("dismiss"); }
                });
        helper.show();
        helper.hide();
        helper.release();
        assertEquals(Arrays.asList("show", "hide"), events);
    }
}

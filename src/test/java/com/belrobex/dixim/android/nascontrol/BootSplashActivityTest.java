/*
 * Drives BootSplashActivity directly on the Robolectric main looper, started with the launcher's
 * intent, by moving its clock forward. Nothing may start at 2.9 s, NasControlActivity must start
 * at 3 s, and the splash must then be finishing. If Back is pressed at 1 s, the splash finishes
 * and nothing starts, even 5 s later.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The splash opens the main screen after 3 s, unless Back came first. */
@RunWith(RobolectricTestRunner.class)
public class BootSplashActivityTest {

    @Test
    public void opensMainScreenAfterThreeSecondsAndLeavesTheStack() {
        BootSplashActivity splash = Robolectric.buildActivity(BootSplashActivity.class, AppFromStart.launcher()).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // peek leaves the queue as it is, so the later get still returns whatever starts at the 3
        // s mark.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // 2900 + 100 = 3000 ms, the moment the main screen must be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(NasControlActivity.class.getName(), started.getComponent().getClassName());
        // Back on the main screen must not return to the empty splash.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backBeforeThreeSecondsCancels() {
        BootSplashActivity splash = Robolectric.buildActivity(BootSplashActivity.class, AppFromStart.launcher()).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 1 s + 5 s = 6 s, well past the 3 s mark, so a start that Back failed to cancel would
        // show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}

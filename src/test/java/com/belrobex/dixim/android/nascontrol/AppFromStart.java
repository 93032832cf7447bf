package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

import standin.AppHost;
import standin.nas.NasStandIn;

/**
 * Test support: the app run as its user runs it, from the launcher's BootSplashActivity to the
 * NAS list, with the host's part (standin.AppHost) doing what the phone does.
 */
final class AppFromStart {
    private static final Duration STEP = Duration.ofMillis(250);
    /** The app's activities, the one on top last, as Android's back stack holds them. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    private AppFromStart() {
    }

    /** The launcher's intent for the app, resolved as the launcher resolves it. */
    static Intent launcher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).getComponentInfo().getComponentName());
    }

    /** Starts the launcher activity and follows the splash to the main screen. */
    static NasControlActivity mainScreen(AppHost host) throws Exception {
        start(BootSplashActivity.class, launcher());
        return open(host, NasControlActivity.class, Duration.ofSeconds(4));
    }

    /** Waits until the app starts an activity of the given class and brings that activity up. */
    static <T extends Activity> T open(AppHost host, Class<T> type, Duration within) throws Exception {
        Intent started = startedActivity(host, within);
        if (!type.getName().equals(started.getComponent().getClassName())) {
            fail("started " + started.getComponent().getClassName() + " instead of " + type.getName());
        }
        return show(type, started);
    }

    /** Brings the first activity of a new task up. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        screens.clear();
        return show(type, intent);
    }

    /**
     * Brings an activity up as Android does: the one it covers is paused first, then stopped once
     * the new one shows, and destroyed if it has finished.
     */
    static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<? extends Activity> covered = screens.peekLast();
        if (covered != null) {
            covered.pause();
        }
        ActivityController<T> shown = Robolectric.buildActivity(type, intent).setup();
        if (covered != null) {
            covered.stop();
            if (covered.get().isFinishing()) {
                screens.remove(covered.destroy());
            }
        }
        screens.addLast(shown);
        return shown.get();
    }

    /** Back, as Android does it: the top activity finishes and the one it covered comes back. */
    static Activity back() {
        screens.getLast().get().onBackPressed();
        return finished(false);
    }

    /**
     * The top activity, finished, goes and the one it covered comes back, handed the result first
     * when it started the top one for a result.
     */
    static Activity finished(boolean forResult) {
        ActivityController<? extends Activity> top = screens.removeLast();
        top.pause();
        ActivityController<? extends Activity> covered = screens.getLast();
        covered.restart();
        if (forResult) {
            shadowOf(covered.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        covered.resume();
        top.stop().destroy();
        return covered.get();
    }

    /** Another app's screen covers the top activity: Android pauses and stops it. */
    static void coveredByAnotherApp() {
        screens.getLast().pause().stop();
    }

    /** The next activity the app starts within the time given. */
    static Intent startedActivity(AppHost host, Duration within) throws Exception {
        for (Duration waited = Duration.ZERO; waited.compareTo(within) < 0; waited = waited.plus(STEP)) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            host.run(STEP);
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", started);
        return started;
    }

    /** Lets the host run, a step at a time, until the condition holds; fails with what was awaited after the time given. */
    static void await(AppHost host, String what, Duration within, Callable<Boolean> condition) throws Exception {
        for (Duration waited = Duration.ZERO; !condition.call(); waited = waited.plus(STEP)) {
            if (waited.compareTo(within) > 0) {
                fail(what);
            }
            host.run(STEP);
        }
    }

    /** The NAS list once it shows the number of rows given (within 15 s). */
    static ListView listWithRows(AppHost host, NasControlActivity main, int rows) throws Exception {
        ListView list = ((NasListFragment) main.getSupportFragmentManager()
                .findFragmentByTag(NasListFragment.class.getName())).getListView();
        await(host, "the list does not show " + rows + " rows", Duration.ofSeconds(15), () -> list.getAdapter().getCount() == rows);
        return list;
    }

    /** What the phone's mDNS reports when a box stops announcing itself. */
    static void stopAnnouncing(NasStandIn box) {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo lost = new NsdServiceInfo();
        lost.setServiceName(box.get("mdns.name"));
        lost.setServiceType(box.get("mdns.type"));
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(box.get("mdns.type"))) {
            listener.onServiceLost(lost);
        }
    }
}

package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.AppHost;

/**
 * Test support: the app run as its user runs it, from the launcher's BootSplashActivity to the
 * NAS list, with the host's part (standin.AppHost) doing what the phone does.
 */
final class AppFromStart {
    private static final Duration STEP = Duration.ofMillis(250);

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
        host.show(BootSplashActivity.class, launcher());
        return open(host, NasControlActivity.class, Duration.ofSeconds(4));
    }

    /** Waits until the app starts an activity of the given class and brings that activity up. */
    static <T extends Activity> T open(AppHost host, Class<T> type, Duration within) throws Exception {
        Intent started = startedActivity(host, within);
        if (!type.getName().equals(started.getComponent().getClassName())) {
            fail("started " + started.getComponent().getClassName() + " instead of " + type.getName());
        }
        return host.show(type, started);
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
}

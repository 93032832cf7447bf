package com.belrobex.dixim.android.remoteaccess;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Services of the app bound as a client binds them: the service under test is created and its
 * binder taken from onBind, and the services it binds in turn are created and bound by Robolectric
 * as Android would (robolectric.bindRealServices, set while this object is open).
 */
public final class BoundServices implements AutoCloseable {
    private static final String REAL_SERVICES = "robolectric.bindRealServices";

    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();

    public BoundServices() {
        System.setProperty(REAL_SERVICES, "true");
    }

    /** Creates the service and returns the binder it gives a client. */
    public IBinder bind(Class<? extends Service> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        return controller.get().onBind(intent);
    }

    public <T extends Service> T get(Class<T> type) {
        for (ServiceController<? extends Service> controller : controllers) {
            if (type.isInstance(controller.get())) {
                return type.cast(controller.get());
            }
        }
        return null;
    }

    /** Unbinds and destroys the services, the last created first, and then what they had bound. */
    @Override
    public void close() {
        List<ServiceController<? extends Service>> created = new ArrayList<>(controllers);
        Collections.reverse(created);
        for (ServiceController<? extends Service> controller : created) {
            controller.unbind().destroy();
        }
        controllers.clear();
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty(REAL_SERVICES);
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds; fails after 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
        }
        fail(what);
    }
}

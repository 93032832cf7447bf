/*
 * Runs DeviceManagerService under Robolectric against a local NAS server that is started fresh for
 * each test. The service is created and bound the way an activity's bindService would do it, and
 * its AIDL interface is queried for device locations and chapter XML. A receiver registered on the
 * application catches the service's join and leave broadcasts. Setup starts the NAS and sets the
 * standin.ssdp.targets property before any service exists. Teardown destroys the service before
 * closing the NAS and clearing the property. Broadcasts are awaited by polling, with the main
 * looper idled between checks, because delivery to the receiver goes through that looper.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.nas.NasStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerServiceTest {
    /**
     * Every intent delivered to the receiver, in arrival order; JUnit builds a new instance per
     * test, so each test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private NasStandIn nas;
    private ServiceController<DeviceManagerService> controller;

    @Before
    public void startNas() throws Exception {
        nas = new NasStandIn(NasStandIn.defaults()).start();
        // The property names the NAS's SSDP target for the service's searches; stop() clears it so
        // it does not carry into later tests.
        System.setProperty("standin.ssdp.targets", nas.ssdpTarget());
        IntentFilter filter = new IntentFilter(DeviceManagerService.ACTION_JOIN);
        filter.addAction(DeviceManagerService.ACTION_LEAVE);
        // RECEIVER_NOT_EXPORTED keeps the receiver to broadcasts sent from within this
        // application.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() {
        // Null when a test ended before bind() ran.
        if (controller != null) {
            controller.destroy();
        }
        nas.close();
        System.clearProperty("standin.ssdp.targets");
    }

    /** Created and bound as Android does for ServiceHostActivity's bindService. */
    private IDeviceManagerService bind() {
        Intent intent = new Intent(app, DeviceManagerService.class);
        // create() only runs onCreate; onBind is then called directly on the instance to get the
        // binder that a connection would receive.
        controller = Robolectric.buildService(DeviceManagerService.class, intent).create();
        // For a binder living in the same process, asInterface returns the local stub itself, so
        // calls go straight to the service without marshalling.
        return IDeviceManagerService.Stub.asInterface(controller.get().onBind(intent));
    }

    /**
     * Polls for up to 10 s, every 20 ms, for the first received intent with the given action,
     * idling the main looper each round so queued broadcasts reach the receiver; on timeout fail()
     * throws, so the final return is never reached.
     */
    private Intent await(String action) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
        }
        fail(action + " was not broadcast");
        return null;
    }

    @Test
    public void boundServiceJoinsTheNasAndLeavesItOnRemove() throws Exception {
        IDeviceManagerService service = bind();

        // The join broadcast carries the NAS's UDN, device type and description URL, and once
        // joined getLocation gives the same URL.
        Intent join = await(DeviceManagerService.ACTION_JOIN);
        assertEquals(nas.get("udn"), join.getStringExtra(DeviceManagerService.EXTRA_UDN));
        assertEquals(nas.get("deviceType"), join.getStringExtra(DeviceManagerService.EXTRA_DEVICE_TYPE));
        assertEquals(nas.descriptionUrl(), join.getStringExtra(DeviceManagerService.EXTRA_LOCATION));
        assertEquals(nas.descriptionUrl(), service.getLocation(nas.get("udn")));

        // Removing the device sends a leave broadcast with its UDN, and its location is then gone.
        service.removeDevice(nas.get("udn"));
        assertEquals(nas.get("udn"), await(DeviceManagerService.ACTION_LEAVE).getStringExtra(DeviceManagerService.EXTRA_UDN));
        assertNull(service.getLocation(nas.get("udn")));
    }

    @Test
    public void searchThatFindsNothingJoinsNothing() throws Exception {
        // Unreachable, so no search gets an answer from the NAS.
        nas.setReachable(false);
        IDeviceManagerService service = bind();

        // Returns once this search, and the one the start made before it, has run.
        service.ssdpSearch();
        // Delivers any broadcast the searches queued, so the empty check below cannot pass just
        // because delivery was still pending.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(received.isEmpty());
        assertNull(service.getLocation(nas.get("udn")));
    }

    @Test
    public void chapterXmlIsWhatTheUrlServes() throws Exception {
        String chapters = "<ChapterList><Chapter><Time>00:01:00</Time></Chapter></ChapterList>";
        // Only /chapters.xml is registered here; it serves exactly this body.
        nas.handle("/chapters.xml", exchange -> NasStandIn.respond(exchange, 200, "text/xml", chapters));
        IDeviceManagerService service = bind();

        // Both chapter getters return the body fetched from the URL unchanged; for the Regza
        // getter, a path with no handler gives null.
        assertEquals(chapters, service.getChapterXmlForDiximServer(nas.get("udn"), nas.baseUrl() + "/chapters.xml"));
        assertEquals(chapters, service.getChapterXmlForRegza(nas.get("udn"), nas.baseUrl() + "/chapters.xml"));
        assertNull(service.getChapterXmlForRegza(nas.get("udn"), nas.baseUrl() + "/missing.xml"));
    }
}

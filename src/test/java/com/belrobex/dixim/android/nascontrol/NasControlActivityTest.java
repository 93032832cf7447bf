/*
 * Builds NasControlActivity directly on an AppHost started with "nas" and lets the host run for a
 * second. The activity must then hold the DeviceManagerService binder, the UPnP service, the
 * remote-access service, and an mDNS service that is an NsdService or an NsdService2.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrobex.dixim.android.nascontrol.mdns.NsdService;
import com.belrobex.dixim.android.nascontrol.mdns.NsdService2;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AppHost;

/** The main screen binds the services it works with, as Android binds them. */
@RunWith(RobolectricTestRunner.class)
public class NasControlActivityTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start("nas");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void bindsItsServices() throws Exception {
        NasControlActivity activity = Robolectric.buildActivity(NasControlActivity.class).setup().get();
        // Service connections arrive asynchronously; without this run, the getters could still
        // return null.
        host.run(Duration.ofSeconds(1));

        assertNotNull(activity.getServiceBinder(DeviceManagerService.class.getName()));
        assertNotNull(activity.getUpnpService());
        // Either NSD class is accepted, since the test does not depend on which one the activity
        // picks.
        assertTrue(activity.getMdnsService() instanceof NsdService || activity.getMdnsService() instanceof NsdService2);
        assertNotNull(activity.getRemoteAccessService());
    }
}

/*
 * Checks that DmpDeviceFactory.createFromDiscovery builds a DmpDevice from a device that has
 * joined a running DeviceManagerService. Before each test, a NasStandIn server is started and its
 * SSDP target is put in a system property. The service is then created and a search is run over
 * its binder; after each test, all three steps are undone. The test compares the record's fields
 * with the values NasStandIn was set up with.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.IDeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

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
public class DmpDeviceFactoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NasStandIn nas;
    private ServiceController<DeviceManagerService> controller;

    @Before
    public void joinNas() throws Exception {
        nas = new NasStandIn(NasStandIn.defaults()).start();
        // Set before the service is built and cleared in stop, so the property lasts for this test
        // only.
        System.setProperty("standin.ssdp.targets", nas.ssdpTarget());
        Intent intent = new Intent(app, DeviceManagerService.class);
        controller = Robolectric.buildService(DeviceManagerService.class, intent).create();
        // Returns once the start's search and this one have run.
        IDeviceManagerService.Stub.asInterface(controller.get().onBind(intent)).ssdpSearch();
    }

    @After
    public void stop() {
        controller.destroy();
        nas.close();
        System.clearProperty("standin.ssdp.targets");
    }

    @Test
    public void recordOfAJoinedNasCarriesWhatItsDescriptionSays() {
        DmpDevice device = DmpDeviceFactory.createFromDiscovery(app, nas.get("udn"), nas.get("deviceType"),
                nas.descriptionUrl());

        assertEquals(nas.get("friendlyName"), device.getFriendlyName());
        // The expected URLs join NasStandIn's base URL with its relative paths, so the record must
        // hold absolute URLs for both the icon and the presentation page.
        assertEquals(nas.baseUrl() + nas.get("icon.url"), device.getIconUrl());
        assertEquals(nas.baseUrl() + nas.get("presentationPath"), device.getProperty("presentationURL"));
        assertTrue(device.isMediaServer());
        assertEquals(nas.get("address"), device.getIpAddress());
        // DmpHelper looks up the MAC address from the IP address, and the result must match the
        // one NasStandIn reports for that address.
        assertEquals(nas.get("macAddress"), DmpHelper.getMacAddress(nas.get("address")));
    }
}

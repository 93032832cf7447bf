/*
 * Binds RemoteAccessPlusService as a client would, with a NasStandIn on the LAN and SSDP pointed
 * at it, and checks registration, connection and unregistration through IRemoteAccessService. A
 * test starts only after bind has seen the daemon state reach 3 and the device manager learn the
 * NAS location, so no call runs before discovery. Registration answers arrive on the listener's
 * binder thread and reach the test through a blocking queue. Device rows are read back from the
 * provider's remote_plus_device table. unbind closes the services, then the NAS, then clears the
 * SSDP property.
 */
package com.belrobex.dixim.android.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standin.nas.NasStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteAccessPlusServiceTest {
    private static final Uri DEVICES =
            Uri.parse("content://com.belrobex.dixim.android.nascontrol.RemoteAccessPlusProvider/remote_plus_device");

    /**
     * Filled from the binder callback; each registration or unregistration takes one response,
     * waiting up to 20 seconds.
     */
    private final BlockingQueue<Intent> responses = new LinkedBlockingQueue<>();
    private final IDiragPlusRegistrationListener listener = new IDiragPlusRegistrationListener.Stub() {
        @Override
        public void onResponseRegistration(Intent intent) {
            responses.add(intent);
        }
    };
    private NasStandIn nas;
    private String udn;
    private BoundServices services;
    private IRemoteAccessService remoteAccess;

    @Before
    public void bindWithTheNasOnTheLan() throws Exception {
        nas = new NasStandIn(NasStandIn.defaults()).start();
        udn = nas.get("udn");
        // Set before bind so the service's first discovery is pointed at this NAS.
        System.setProperty("standin.ssdp.targets", nas.ssdpTarget());
        bind();
    }

    private void bind() throws Exception {
        services = new BoundServices();
        remoteAccess = IRemoteAccessService.Stub.asInterface(services.bind(RemoteAccessPlusService.class));
        RemoteAccessPlusService service = services.get(RemoteAccessPlusService.class);
        // Each wait runs the main looper for up to 20 seconds and fails with the given text if the
        // condition never holds.
        BoundServices.await("the daemon runs", () -> remoteAccess.getDragCPState() == 3);
        BoundServices.await("the NAS is found",
                () -> service.deviceManager != null && service.deviceManager.getLocation(udn) != null);
    }

    @After
    public void unbind() {
        // Closing the services also clears the real-services property that BoundServices set.
        services.close();
        nas.close();
        System.clearProperty("standin.ssdp.targets");
    }

    private Intent register(String deviceUdn) throws Exception {
        assertTrue(remoteAccess.registerDevicePlus(deviceUdn, "phone", "My NAS", listener));
        // poll returns null on timeout; the assertion turns that into a "no response" failure
        // instead of a later NullPointerException.
        Intent response = responses.poll(20, TimeUnit.SECONDS);
        assertNotNull("no response", response);
        return response;
    }

    /**
     * The caller closes the cursor; it is empty when no row has this UDN.
     */
    private Cursor row(String deviceUdn) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(DEVICES, null, "udn = ?", new String[] {deviceUdn}, null);
    }

    private int connectionStatus() {
        try (Cursor cursor = row(udn)) {
            // The result of moveToFirst is not checked, so this is only valid once a row for udn
            // exists.
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("connection_status"));
        }
    }

    @Test
    public void boundServiceRunsTheDaemonAndItsStopLeavesTheProcessAlive() throws Exception {
        assertEquals(3, remoteAccess.getDragCPConnectionState());

        services.close();
        // Leaves half a second for a process kill caused by the stop to show before the check.
        Thread.sleep(500);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void registeringTheNasAnswersSuccessAndLeavesARowThatARestartKeeps() throws Exception {
        assertEquals(4, register(udn).getIntExtra("type", -1));
        try (Cursor cursor = row(udn)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("phone", cursor.getString(cursor.getColumnIndex("register_name")));
            assertEquals("My NAS", cursor.getString(cursor.getColumnIndex("display_name")));
            assertEquals(nas.get("friendlyName"), cursor.getString(cursor.getColumnIndex("friendly_name")));
            assertEquals(nas.get("vdms.udn"), cursor.getString(cursor.getColumnIndex("vms_udn")));
        }

        // A new daemon connection syncs the rows with the daemon's device list.
        services.close();
        // A fresh BoundServices binds again; a row count of 1 shows the restart neither drops nor
        // duplicates the row.
        bind();
        try (Cursor cursor = row(udn)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void connectReachesStatusTwoAndDisconnectReturnsToZero() throws Exception {
        register(udn);
        RemoteAccessConnection connection = remoteAccess.connect(udn);
        int result = 0;
        // Up to 400 rounds, each turning the main looper once (the condition is true at once) and
        // then waiting 50 ms, until waitComplete gives a non-zero result.
        for (int i = 0; i < 400 && result == 0; i++) {
            BoundServices.await("a turn of the main looper", () -> true);
            result = connection.waitComplete(50);
        }
        assertEquals(1, result);
        assertEquals(2, connectionStatus());

        remoteAccess.disconnect(udn);
        // The row changes after disconnect returns, so the status is polled rather than read once.
        BoundServices.await("the row is disconnected", () -> connectionStatus() == 0);
        // The service-wide connection state is 3 again, the same value the first test sees before
        // any connect.
        assertEquals(3, remoteAccess.getDragCPConnectionState());
    }

    @Test
    public void unregisterRemovesTheRow() throws Exception {
        register(udn);

        assertTrue(remoteAccess.unregisterDevicePlus(udn, listener));
        // Unregistering answers with type 4, the same type a successful registration returns.
        assertEquals(4, responses.poll(20, TimeUnit.SECONDS).getIntExtra("type", -1));
        try (Cursor cursor = row(udn)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void registeringAnUnknownUdnAnswersAnErrorAndStoresNothing() throws Exception {
        // A UDN the running NAS does not have.
        String unknown = "uuid:00000000-0000-4000-8000-0000000000ff";
        Intent response = register(unknown);

        assertEquals(5, response.getIntExtra("type", -1));
        // The code comes back as a string extra, not an int.
        assertEquals("803", response.getStringExtra("code"));
        try (Cursor cursor = row(unknown)) {
            assertEquals(0, cursor.getCount());
        }
    }
}

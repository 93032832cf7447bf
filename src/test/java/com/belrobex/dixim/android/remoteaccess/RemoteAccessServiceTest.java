/*
 * Binds RemoteAccessService with a NasStandIn reachable through SSDP and checks how it behaves
 * when its licence is refused. In that case the daemon stays unbound, registration calls return
 * null and write nothing, and directory preparation still moves dbxpost into the persistent
 * directory. bind waits until the licence service connection exists. destroy closes the services,
 * then the NAS, then clears the SSDP property.
 */
package com.belrobex.dixim.android.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.belrobex.dixim.android.dipas.BundleResults;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.nas.NasStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteAccessServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created with the test instance, so the real-services property is already set when bind runs.
     */
    private final BoundServices services = new BoundServices();
    private NasStandIn nas;
    private IRemoteAccessService remoteAccess;
    private RemoteAccessService service;

    @Before
    public void bind() throws Exception {
        nas = new NasStandIn(NasStandIn.defaults()).start();
        System.setProperty("standin.ssdp.targets", nas.ssdpTarget());
        remoteAccess = IRemoteAccessService.Stub.asInterface(services.bind(RemoteAccessService.class));
        service = services.get(RemoteAccessService.class);
        // The test reads service fields only after diPasService is non-null.
        BoundServices.await("the licence service is bound", () -> service.diPasService != null);
    }

    @After
    public void destroy() {
        services.close();
        nas.close();
        System.clearProperty("standin.ssdp.targets");
    }

    @Test
    public void refusedLicenceLeavesTheDaemonUnbound() throws Exception {
        // A licence change is checked again, and refused again.
        app.sendBroadcast(new Intent(BundleResults.SERVICE_DEFINITION).setPackage(app.getPackageName()));
        // Delivers the broadcast, and any work it posts to the main looper, before the fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.active);
        assertFalse(service.deviceManagerBound);
        assertNull(service.dragCpDaemon);
        List<?> bound = shadowOf(app).getBoundServiceConnections();
        // The extra connection is still bound, while the daemon connection never was.
        assertTrue(bound.contains(service.extraServiceConnection));
        assertFalse(bound.contains(service.dragCpConnection));
        // The client sees -1 as the daemon state when no daemon is bound.
        assertEquals(-1, remoteAccess.getDragCPState());
    }

    @Test
    public void withoutTheDaemonRegistrationGivesNoFutureAndWritesNothing() throws Exception {
        String udn = nas.get("udn");
        // Waits for discovery first, so the nulls below come from the missing daemon and not from
        // an unknown NAS.
        BoundServices.await("the NAS is found",
                () -> service.deviceManager != null && service.deviceManager.getLocation(udn) != null);

        assertNull(remoteAccess.registerDevice(udn, "phone"));
        assertNull(remoteAccess.unregisterDevice(udn));
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://com.belrobex.dixim.android.nascontrol.RemoteAccessProvider/remotedevice"),
                null, null, null, null)) {
            // Neither call left a row in the remotedevice table.
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void preparingTheDirectoryKeepsDbxpostInThePersistentDirectory() throws Exception {
        File dragCpDir = service.getDragCpDir();
        File dbxpost = new File(dragCpDir, "conf/dirag/dbxpost");
        // mkdirs returns true only if it created the directories, so conf did not exist before
        // this line.
        assertTrue(dbxpost.getParentFile().mkdirs());
        Files.write(dbxpost.toPath(), "post".getBytes(StandardCharsets.UTF_8));

        // After preparation the whole conf tree is gone from the daemon directory, and dbxpost
        // with its content sits in the persistent directory.
        assertTrue(service.ensureDirectory(dragCpDir));

        assertFalse(new File(dragCpDir, "conf").exists());
        File kept = new File(service.getPersistentDir(), "dbxpost");
        assertEquals("post", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }
}

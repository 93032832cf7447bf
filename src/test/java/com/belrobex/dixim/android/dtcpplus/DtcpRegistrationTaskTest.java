/*
 * Tests the DTCP+ registration tasks against a NasStandIn that is started before each test and
 * closed after it. Each task goes through run, which submits it to a single background thread and
 * keeps idling the Robolectric main looper until the task's future completes. The first test
 * registers, checks which ID the NAS's service document lists, then unregisters. The other two
 * check how ExceptionResultMapper turns a UPnP fault and an HTTP error into a DeviceStatus type
 * and value.
 */
package com.belrobex.dixim.android.dtcpplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;

import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import standin.nas.NasStandIn;

/**
 * DTCP+ local registration against the NAS stand-in, with DtcpRemoteAccessRegisterService bound
 * from the manifest as Android binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class DtcpRegistrationTaskTest {
    /**
     * Service type prefix handed to LocalRegistrationLookup.hasDevice when the service document is
     * searched for an ID.
     */
    private static final String DLPA = "urn:schemas-dlpa-jp:service:X_DtcpPlus:";
    /**
     * Both IDs go to every task; after registration the NAS is expected to list V2_ID and not
     * V1_ID.
     */
    private static final String V1_ID = "v1-serial-0001";
    private static final String V2_ID = "v2-serial-0002";

    /**
     * One thread is shared by every run call, so tasks in a test never overlap; shutdownNow in
     * stopNas ends it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private NasStandIn nas;
    private Context context;
    private String udn;
    private URL description;

    @Before
    public void startNas() throws Exception {
        // Set before anything is bound, so Robolectric binds the real services from the manifest;
        // it is cleared in stopNas so later test classes are unaffected.
        System.setProperty("robolectric.bindRealServices", "true");
        nas = new NasStandIn(NasStandIn.defaults()).start();
        context = RuntimeEnvironment.getApplication();
        udn = nas.get("udn");
        // The UDN and description URL are read from the running NAS and passed to every task.
        description = new URL(nas.descriptionUrl());
    }

    @After
    public void stopNas() {
        // shutdownNow interrupts a task left running by a failed test before the NAS goes away.
        executor.shutdownNow();
        nas.close();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Runs the task as the remote-access service does, on its own thread, while the main looper turns. */
    private Document run(CancellableTask<Document> task) throws Exception {
        Future<Document> future = executor.submit(task);
        // Without idling the main looper, a task that waits on work posted to the main thread
        // would never finish, and this loop would spin forever.
        while (!future.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Rethrows the task's own exception, so tests can catch UPnPErrorException or
            // HttpStatusException directly.
            throw (Exception) e.getCause();
        }
    }

    private boolean nasLists(String id) throws Exception {
        // Fetches the service document afresh on each call, so a check after unregistration sees
        // the NAS's current list.
        Document devices = run(new DtcpServiceDocumentTask(description, udn));
        return LocalRegistrationLookup.hasDevice(devices, id, DLPA);
    }

    @Test
    public void registersThenUnregistersTheDevice() throws Exception {
        Document deviceDoc = run(DtcpRegistrationTask.createRegistration(
                context, description, udn, "Phone of Test", V1_ID, V2_ID));
        // The registration result is a device description; its first UDN element, in any
        // namespace, must equal the NAS's UDN.
        assertEquals(udn, deviceDoc.getElementsByTagNameNS("*", "UDN").item(0).getTextContent());
        assertTrue(nasLists(V2_ID));
        assertFalse(nasLists(V1_ID));

        run(DtcpRegistrationTask.createUnregistration(context, description, udn, V1_ID, V2_ID));
        assertFalse(nasLists(V2_ID));
    }

    @Test
    public void faultFromTheNasMapsToItsCode() throws Exception {
        try {
            // Each test starts a new NAS, so nothing is registered here yet and the unregistration
            // must fault.
            run(DtcpRegistrationTask.createUnregistration(context, description, udn, V1_ID, V2_ID));
            fail("unregistering an unknown device must fail");
        } catch (UPnPErrorException e) {
            DeviceStatus status = ExceptionResultMapper.toResult(e);
            // The fault maps to TYPE_DONE, with the NAS's fault code 801 as the value.
            assertEquals(DeviceStatus.TYPE_DONE, status.getType());
            assertEquals(801, status.getValue());
        }
    }

    @Test
    public void httpErrorMapsToItsStatus() throws Exception {
        try {
            run(DtcpRegistrationTask.createRegistration(context,
                    new URL(nas.baseUrl() + "/missing.xml"), udn, "Phone of Test", V1_ID, V2_ID));
            fail("a missing description must fail");
        } catch (HttpStatusException e) {
            DeviceStatus status = ExceptionResultMapper.toResult(e);
            assertEquals(DeviceStatus.TYPE_BUSY, status.getType());
            assertEquals(404, status.getValue());
        }
    }
}

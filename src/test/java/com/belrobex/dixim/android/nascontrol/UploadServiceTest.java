/*
 * Binds UploadService directly through IUploadService and drives its queue. Three files are queued
 * under session "1" and then cancelled. A fourth file is uploaded alone under session "2". Finally
 * a fifth file is queued and the list is cleared while it runs. The box's requests, tagged
 * name@session, show which files actually reached it. getListItem indexes keep counting across
 * batches: d.jpg is item 3, after the three cancelled items.
 */
package com.belrobex.dixim.android.nascontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AppHost;
import standin.nas.NasStandIn;
import standin.nas.NasUpload;

/** The upload queue as its screens drive it through the bound service. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private AppHost host;
    /**
     * Set from the binder in onServiceConnected; the test waits until it is non-null before any
     * call.
     */
    private IUploadService service;

    @After
    public void tearDown() {
        host.close();
        System.clearProperty("standin.nas.upload.folder");
    }

    private String file(String name) throws Exception {
        File file = temporary.newFile(name);
        // Each file holds 4096 zero bytes; its content is not checked here.
        Files.write(file.toPath(), new byte[4096]);
        return file.getPath();
    }

    private static List<String> uploadedNames(List<NasUpload.Request> requests) {
        List<String> names = new ArrayList<>();
        for (NasUpload.Request request : requests) {
            names.add(request.fileName + "@" + request.session);
        }
        return names;
    }

    @Test
    public void cancelStopsTheQueueAndTheNextBatchStartsAtItsOwnFile() throws Exception {
        System.setProperty("standin.nas.upload.folder", temporary.newFolder("nas").getPath());
        host = AppHost.start("nas");
        NasStandIn box = host.boxes().get(0);
        Context context = RuntimeEnvironment.getApplication();
        context.bindService(new Intent(IUploadService.class.getName()).setClass(context, UploadService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = IUploadService.Stub.asInterface(binder);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        AppFromStart.await(host, "the service does not bind", Duration.ofSeconds(10), () -> service != null);
        String url = "http://" + box.get("address") + "/file_upload";

        service.addUploadFile(url, file("a.jpg"), "1", 1);
        service.addUploadFile(url, file("b.jpg"), "1", 0);
        service.addUploadFile(url, file("c.jpg"), "1", 2);
        // The queue runs as soon as files are added. Its notification uses the "general" channel
        // and is ongoing while it runs.
        assertTrue(service.isRunning());
        Notification running = UploadListActivityTest.notification(UploadService.NOTIFICATION_ID_PROGRESS + 1);
        assertEquals("general", running.getChannelId());
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        service.cancel();
        host.run(Duration.ofSeconds(1));
        // Within one simulated second after cancel, the progress notification must be gone.
        assertNull(UploadListActivityTest.notification(UploadService.NOTIFICATION_ID_PROGRESS + 1));

        assertFalse(service.isRunning());
        for (int i = 0; i < 3; i++) {
            // All three items end CANCELED, including a.jpg, which may already have started.
            assertEquals(TransferInfo.TaskStatus.CANCELED, service.getListItem(i).getStatus());
        }
        // Cancel with nothing running has nothing to stop.
        service.cancel();

        // A new session "2" after the cancel: only this file is expected under it.
        service.addUploadFile(url, file("d.jpg"), "2", 2);
        AppFromStart.await(host, "d.jpg is not uploaded", Duration.ofSeconds(20),
                () -> service.getListItem(3).getStatus() == TransferInfo.TaskStatus.SUCCEEDED);
        List<String> uploaded = uploadedNames(NasUpload.requests(box));
        // Neither b.jpg nor c.jpg may reach the box under session "1"; a.jpg is not checked
        // because it may have started before the cancel.
        assertFalse(uploaded.contains("b.jpg@1") || uploaded.contains("c.jpg@1"));
        // Drops every request except those of session "2", which must be d.jpg alone.
        uploaded.removeIf(name -> !name.endsWith("@2"));
        assertEquals("[d.jpg@2]", uploaded.toString());

        // The list is cleared while an upload runs: once that upload ends, the service is idle.
        service.addUploadFile(url, file("e.jpg"), "3", 2);
        // clear is called while e.jpg is queued or running; the wait then expects isRunning to
        // turn false once that upload ends.
        service.clear();
        AppFromStart.await(host, "the service still runs", Duration.ofSeconds(20), () -> !service.isRunning());
    }
}

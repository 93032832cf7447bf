/*
 * Drives the whole upload path. Media files are written under external storage and inserted into
 * the MediaStoreProvider. The box's detail screen is opened, and its upload row leads to
 * UploadListActivity. Files are picked in its grid, and the action button hands off to
 * UploadingListActivity. The test then checks row states, the requests the box recorded, the bytes
 * stored in the temporary NAS folder, and the notifications. System properties set before
 * AppHost.start give the box's upload folder, free space and speed, and tearDown clears all three.
 */
package com.belrobex.dixim.android.nascontrol;

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.dixim.android.util.MediaStoreProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standin.AppHost;
import standin.nas.NasStandIn;
import standin.nas.NasUpload;

/** Upload from the NAS detail to the box, with its error path. */
@RunWith(RobolectricTestRunner.class)
public class UploadListActivityTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private AppHost host;
    private File nasFolder;

    /**
     * Must run before any addMedia call, because it registers the provider that addMedia inserts
     * into. It also grants both media reads and notification posting, so no permission dialog
     * interrupts the upload screens.
     */
    private NasStandIn startHost(String freeBytes) throws Exception {
        nasFolder = temporary.newFolder("nas");
        System.setProperty("standin.nas.upload.folder", nasFolder.getPath());
        System.setProperty("standin.nas.upload.freeBytes", freeBytes);
        host = AppHost.start("nas");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        // Binds MediaStoreProvider to the MediaStore authority, so the test's inserts and the
        // app's queries through the content resolver both reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return host.boxes().get(0);
    }

    @After
    public void tearDown() {
        // The null check covers a test that fails before AppHost.start assigns host.
        if (host != null) {
            host.close();
        }
        System.clearProperty("standin.nas.upload.folder");
        System.clearProperty("standin.nas.upload.freeBytes");
        // Only the back-while-uploading test sets this, but it is cleared after every test.
        System.clearProperty("standin.nas.upload.bytesPerSecond");
    }

    /** A file with random content in the media store; the newest row is added last. */
    private static File addMedia(File folder, String name, int size, int mediaType) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        byte[] content = new byte[size];
        // Seeding Random with the name's hashCode makes the content repeatable for a given name,
        // while different names give different bytes.
        new Random(name.hashCode()).nextBytes(content);
        Files.write(file.toPath(), content);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getPath());
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        // System.nanoTime grows between calls, so a later addMedia gets a larger DATE_ADDED. The
        // grid lists newest first: e.jpg, added last in the first test, comes first.
        values.put(MediaStore.Files.FileColumns.DATE_ADDED, System.nanoTime());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        return file;
    }

    /** The box's detail screen as the NAS list opens it; its upload row opens the upload screen. */
    private UploadListActivity openUploadList(NasStandIn box) throws Exception {
        // Address, udn and friendly name come from the box's own values; the NAS version extra is
        // 2.
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), NasDetailActivity.class)
                .putExtra(NasDetailListFragment.ITEM_ID, box.get("address"))
                .putExtra(NasDetailListFragment.DEVICE_UDN, box.get("udn"))
                .putExtra(NasDetailListFragment.ITEM_NAME, box.get("friendlyName"))
                .putExtra(NasListFragment.EXTRA_NAS_VERSION, 2);
        NasDetailActivity activity = host.show(NasDetailActivity.class, detail);
        ListView rows = ((NasDetailListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NasDetailListFragment.class.getName())).getListView();
        int upload = NasDetailActivityTest.positionOf(rows, NasDetailListFragment.ITEM_TAG_UPLOAD);
        // The upload row starts disabled. The click waits until the row becomes enabled, for up to
        // 20 seconds.
        AppFromStart.await(host, "the upload row stays disabled", Duration.ofSeconds(20),
                () -> ((PlaceholderItem) rows.getItemAtPosition(upload)).isEnabled());
        // A null view is enough for this click; the intent it starts is then taken from the host.
        rows.performItemClick(null, upload, upload);
        Intent intent = AppFromStart.startedActivity(host, Duration.ofSeconds(10));
        assertEquals("http://" + box.get("address") + "/file_upload", intent.getStringExtra("upload_url"));
        UploadListActivity list = host.show(UploadListActivity.class, intent);
        GridView grid = list.findViewById(R.id.grid_folder);
        // The grid fills asynchronously, so this returns only once at least one file is shown.
        AppFromStart.await(host, "the photos are not listed", Duration.ofSeconds(20), () -> grid.getCount() > 0);
        return list;
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((TransferItem) grid.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static void tap(GridView grid, int position) {
        // getChildAt counts visible children only, so the adapter position is shifted by the first
        // visible one: position 3 with first visible 1 is child 2.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    /** Taps upload and follows to the uploading screen. */
    private UploadingListActivity upload(UploadListActivity list) throws Exception {
        // The action button must start UploadingListActivity and finish the selection screen; the
        // started intent is then shown as the next screen.
        list.findViewById(R.id.action_button).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(UploadingListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(list.isFinishing());
        return host.show(UploadingListActivity.class, next);
    }

    /** Lets the uploads run until each row has ended and the result notification has replaced the progress. */
    private void awaitEnd(UploadingListActivity uploading) throws Exception {
        AppFromStart.await(host, "the uploads do not end", Duration.ofSeconds(30), () -> {
            List<TransferItem.TransferState> states = states(uploading);
            // The result notification shares the progress notification's id,
            // NOTIFICATION_ID_PROGRESS + 1, so the wait ends only when that notification is no
            // longer ongoing.
            Notification shown = notification(UploadService.NOTIFICATION_ID_PROGRESS + 1);
            // An empty state list counts as not ended, because the rows may not be filled in yet.
            return !states.isEmpty() && !states.contains(TransferItem.TransferState.WAITING)
                    && !states.contains(TransferItem.TransferState.RUNNING)
                    && shown != null && (shown.flags & Notification.FLAG_ONGOING_EVENT) == 0;
        });
    }

    private static List<TransferItem.TransferState> states(UploadingListActivity uploading) {
        ListView rows = uploading.findViewById(R.id.upload_list);
        List<TransferItem.TransferState> states = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            states.add(((TransferItem) rows.getItemAtPosition(i)).getState());
        }
        return states;
    }

    private static String summary(List<NasUpload.Request> requests) {
        List<String> lines = new ArrayList<>();
        for (NasUpload.Request request : requests) {
            // Each request becomes "name mark status", such as "e.jpg bof 200"; a null mark prints
            // as "null".
            lines.add(request.fileName + " " + request.mark + " " + request.status);
        }
        return lines.toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Package-private so UploadServiceTest can reuse it; it yields null when no notification has
     * this id, which the tests assert after a cancel.
     */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void uploadsTheSelectedDcimFilesUnderOneSession() throws Exception {
        NasStandIn box = startHost("");
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File camera = new File(dcim, "Camera");
        // a.jpg is 1536 × 1024 = 1,572,864 bytes, far larger than the other files, so the
        // byte-for-byte check below covers a large body.
        File a = addMedia(camera, "a.jpg", 1536 * 1024, MEDIA_TYPE_IMAGE);
        addMedia(camera, "b.jpg", 2048, MEDIA_TYPE_IMAGE);
        File c = addMedia(camera, "c.mp4", 300 * 1024, MEDIA_TYPE_VIDEO);
        // notes.txt has MEDIA_TYPE_NONE and d.jpg lies under Downloads. Neither is expected in the
        // grid, which shows only images and videos under DCIM, including its Camera subfolder.
        addMedia(camera, "notes.txt", 10, MEDIA_TYPE_NONE);
        addMedia(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "d.jpg", 10, MEDIA_TYPE_IMAGE);
        File e = addMedia(dcim, "e.jpg", 5000, MEDIA_TYPE_IMAGE);

        UploadListActivity list = openUploadList(box);
        GridView grid = list.findViewById(R.id.grid_folder);
        // Newest first by DATE_ADDED: the insert order reversed, with notes.txt and d.jpg left
        // out.
        assertEquals(Arrays.asList("e.jpg", "c.mp4", "b.jpg", "a.jpg"), titles(grid));
        // With nothing selected, the action area is disabled.
        assertFalse(list.findViewById(R.id.action_layout).isEnabled());
        // select_all disables itself once everything is selected. select_none then clears the
        // selection and disables itself too.
        list.findViewById(R.id.select_all).performClick();
        assertFalse(list.findViewById(R.id.select_all).isEnabled());
        list.findViewById(R.id.select_none).performClick();
        assertFalse(list.findViewById(R.id.select_none).isEnabled());
        // Taps 0 to 3 select all four files. Tapping 2 again deselects b.jpg, which leaves e.jpg,
        // c.mp4 and a.jpg.
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        tap(grid, 3);
        tap(grid, 2);
        assertTrue(list.findViewById(R.id.action_layout).isEnabled());

        UploadingListActivity uploading = upload(list);
        awaitEnd(uploading);

        List<NasUpload.Request> requests = NasUpload.requests(box);
        // The three requests follow grid order. The first carries mark bof, the last eof, and the
        // middle one none, and all three answer 200.
        assertEquals("[e.jpg bof 200, c.mp4 null 200, a.jpg eof 200]", summary(requests));
        for (NasUpload.Request request : requests) {
            // Every request carries the same all-digit session as the first, so the three files
            // form one session.
            assertTrue(request.session.matches("\\d+") && request.session.equals(requests.get(0).session));
        }
        // Each file the box stored must match the local file byte for byte.
        for (File file : new File[]{e, c, a}) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()),
                    Files.readAllBytes(new File(nasFolder, file.getName()).toPath()));
        }
        assertEquals(Arrays.asList(TransferItem.TransferState.SUCCEEDED, TransferItem.TransferState.SUCCEEDED,
                TransferItem.TransferState.SUCCEEDED), states(uploading));

        Notification done = notification(UploadService.NOTIFICATION_ID_PROGRESS + 1);
        assertEquals(uploading.getString(R.string.msg_upload_complete), text(done));
        // Tapping the result notification opens UploadingListActivity, and FLAG_AUTO_CANCEL
        // removes the notification once tapped.
        assertEquals(UploadingListActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void aFullDiskShowsTheErrorAndTheOtherFilesStillUpload() throws Exception {
        // The expected requests below show the 20000-byte video answered with 507, while each
        // 4000-byte image gets 200 against the 10000 free bytes.
        NasStandIn box = startHost("10000");
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        addMedia(dcim, "old.jpg", 4000, MEDIA_TYPE_IMAGE);
        addMedia(dcim, "big.mp4", 20000, MEDIA_TYPE_VIDEO);
        addMedia(dcim, "new.jpg", 4000, MEDIA_TYPE_IMAGE);
        UploadListActivity list = openUploadList(box);
        list.findViewById(R.id.select_all).performClick();

        UploadingListActivity uploading = upload(list);
        awaitEnd(uploading);

        // The failed middle file does not stop the queue: old.jpg still uploads afterwards and
        // carries the eof mark.
        assertEquals("[new.jpg bof 200, big.mp4 null 507, old.jpg eof 200]", summary(NasUpload.requests(box)));
        assertEquals(Arrays.asList(TransferItem.TransferState.SUCCEEDED, TransferItem.TransferState.ERRORED,
                TransferItem.TransferState.SUCCEEDED), states(uploading));
        ListView rows = uploading.findViewById(R.id.upload_list);
        // The errored row's status is the server error text followed directly by the code in
        // parentheses.
        assertEquals(uploading.getString(R.string.error_server) + "(507)",
                ((TextView) rows.getChildAt(1).findViewById(R.id.task_status)).getText().toString());
        // The error notification has its own id, so the result notification under the progress id
        // stays as well.
        Notification error = notification(UploadService.NOTIFICATION_ID_ERROR);
        assertEquals(uploading.getString(R.string.msg_occurred_error), text(error));
        assertEquals(UploadingListActivity.class.getName(),
                shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification done = notification(UploadService.NOTIFICATION_ID_PROGRESS + 1);
        assertEquals(uploading.getString(R.string.msg_transfer_complete, 1), text(done));

        // Back after the uploads leaves the screen and takes the error notification away.
        uploading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With nothing left running, back finishes the screen at once, without asking, and clears
        // the error notification.
        assertTrue(uploading.isFinishing());
        assertEquals(null, notification(UploadService.NOTIFICATION_ID_ERROR));
    }

    /** Back asks first while a file uploads: no leaves it running, yes stops the queue. */
    @Test
    public void backWhileUploadingAsksFirstAndYesStopsTheQueue() throws Exception {
        // For the 16 MiB video below, 16 × 1024 × 1024 / 65536 = 256 seconds, far beyond the waits
        // in this test, so the progress check expects it still running.
        System.setProperty("standin.nas.upload.bytesPerSecond", "65536");
        NasStandIn box = startHost("");
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        addMedia(dcim, "next.jpg", 1000, MEDIA_TYPE_IMAGE);
        // Added after next.jpg, so slow.mp4 is newest; it is listed and uploaded first, leaving
        // next.jpg WAITING.
        addMedia(dcim, "slow.mp4", 16 * 1024 * 1024, MEDIA_TYPE_VIDEO);
        UploadListActivity list = openUploadList(box);
        list.findViewById(R.id.select_all).performClick();

        UploadingListActivity uploading = upload(list);

        ListView rows = uploading.findViewById(R.id.upload_list);
        // Progress must read 1% to 99%: one or two digits without a leading zero, so neither 0%
        // nor 100% matches.
        AppFromStart.await(host, "the first file shows no progress", Duration.ofSeconds(30), () -> rows.getChildCount() > 0
                && ((TextView) rows.getChildAt(0).findViewById(R.id.task_status)).getText().toString().matches("[1-9][0-9]?%"));
        assertEquals(Arrays.asList(TransferItem.TransferState.RUNNING, TransferItem.TransferState.WAITING), states(uploading));
        assertEquals("slow.mp4", ((TextView) rows.getChildAt(0).findViewById(R.id.task_title)).getText().toString());
        // NEGATIVE comes first and must leave both the screen and the progress notification in
        // place. POSITIVE then must finish the screen and remove the notification.
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            uploading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            host.run(Duration.ofMillis(200));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(uploading.getString(R.string.upload_cancel_confirm), shadowOf(dialog).getMessage().toString());
            dialog.getButton(answer).performClick();
            host.run(Duration.ofSeconds(1));
            boolean stops = answer == DialogInterface.BUTTON_POSITIVE;
            AppFromStart.await(host, "the answer is not followed", Duration.ofSeconds(20), () -> uploading.isFinishing() == stops
                    && (notification(UploadService.NOTIFICATION_ID_PROGRESS + 1) == null) == stops);
        }
        // Only the positive answer leads to this toast.
        assertEquals(uploading.getString(R.string.upload_aborted), ShadowToast.getTextOfLatestToast());
    }
}

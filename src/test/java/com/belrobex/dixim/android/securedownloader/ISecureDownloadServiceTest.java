/*
 * Checks that each ISecureDownloadService call crosses the binder with its arguments and results
 * intact. The stub is wrapped by CrossProcess.remote and asInterface returns a proxy for it, so
 * MediaItem and SavedRecording travel through parcels in both directions. The stub logs the calls
 * that change state or take a path into calls and keeps added items in saved. The test ends by
 * comparing the whole log in order.
 */
package com.belrobex.dixim.android.securedownloader;

import static com.belrobex.dixim.android.CrossProcess.item;
import static com.belrobex.dixim.android.CrossProcess.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.belrobex.dixim.android.util.MediaItem;
import com.belrobex.dixim.android.util.SavedRecording;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISecureDownloadServiceTest {

    @Test
    public void downloadCallsCrossTheBinderWithTheirItems() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        final List<SavedRecording> saved = new ArrayList<>();
        ISecureDownloadService service = ISecureDownloadService.Stub.asInterface(remote(new ISecureDownloadService.Stub() {
            @Override public void addItem(MediaItem item, String path) {
                calls.add("add " + item.getObjectId() + " " + item.getTitle() + " " + item.getResourceUrl() + " " + path);
                // The saved file name is the object id plus .ts, read back below as o1.ts and
                // o2.ts.
                SavedRecording recording = new SavedRecording(item, path);
                recording.setSavedFileName(item.getObjectId() + ".ts");
                saved.add(recording);
            }
            @Override public int addAutoDownloadItem(MediaItem item, String path) { calls.add("auto " + (item == null) + " " + path); return 5; }
            @Override public boolean removeDownloadItem(SavedRecording item) {
                calls.add("remove " + item.getSavedDirectory() + "/" + item.getSavedFileName());
                return true;
            }
            @Override public void endDownloadErrorNotification() { calls.add("end"); }
            // An empty list comes back as null, so the first call in the test sees null.
            @Override public List<SavedRecording> getDownloadItemList() { return saved.isEmpty() ? null : saved; }
            // An out-of-range index gives null rather than an exception; index 9 checks this.
            @Override public SavedRecording getDownloadItem(int index) { return index < saved.size() ? saved.get(index) : null; }
            @Override public int getDownloadItemListSize() { return saved.size(); }
            @Override public boolean isActivated() { return false; }
            @Override public String getPrivateDataHomePath() { return "/data/home"; }
            @Override public boolean isActivatedDir(String path) { calls.add("activated? " + path); return false; }
            @Override public void removeAll(boolean publicPath) { calls.add("remove all " + publicPath); }
        }));

        assertNull(service.getDownloadItemList());
        service.addItem(item("o1"), "/sdcard/dl");
        service.addItem(item("o2"), "/sdcard/dl");
        // A null item also crosses the binder, and the stub logs it as auto true.
        assertEquals(5, service.addAutoDownloadItem(null, "/sdcard/auto"));
        assertEquals(2, service.getDownloadItemListSize());

        List<SavedRecording> list = service.getDownloadItemList();
        assertEquals(2, list.size());
        // Index 1 keeps the directory and file name the stub set, so both fields survive the trip
        // through the parcel.
        assertEquals("/sdcard/dl", list.get(1).getSavedDirectory());
        assertEquals("o2.ts", list.get(1).getSavedFileName());
        SavedRecording first = service.getDownloadItem(0);
        assertEquals("o1.ts", first.getSavedFileName());
        assertNull(service.getDownloadItem(9));
        // first came out of the binder, so its fields have made a round trip before the stub logs
        // /sdcard/dl/o1.ts.
        assertTrue(service.removeDownloadItem(first));

        assertFalse(service.isActivated());
        assertFalse(service.isActivatedDir("/sdcard/dl"));
        assertEquals("/data/home", service.getPrivateDataHomePath());
        service.endDownloadErrorNotification();
        service.removeAll(true);
        assertEquals(Arrays.asList("add o1 Title o1 http://server/o1 /sdcard/dl", "add o2 Title o2 http://server/o2 /sdcard/dl",
                "auto true /sdcard/auto", "remove /sdcard/dl/o1.ts", "activated? /sdcard/dl", "end", "remove all true"), calls);
    }
}

/*
 * Checks that calls on the IDownloadService and IExternalStorageListener proxies reach their stubs
 * through a parcelled binder with a MediaItem, a null item and an Intent intact. Both stubs write
 * to one list, so the final assert also checks the order of calls across the two binders.
 */
package com.belrobex.dixim.android.dmp;

import static com.belrobex.dixim.android.CrossProcess.item;
import static com.belrobex.dixim.android.CrossProcess.remote;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.RemoteException;

import com.belrobex.dixim.android.util.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDownloadServiceTest {

    @Test
    public void downloadAndStorageCallsCrossTheBinderIntact() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        IDownloadService download = IDownloadService.Stub.asInterface(remote(new IDownloadService.Stub() {
            // The null check is needed because a null item is sent below; the recorded "add null"
            // shows that null crossed as null.
            @Override public void addItem(MediaItem item) { calls.add("add " + (item == null ? null : item.getTitle())); }
        }));
        IExternalStorageListener storage = IExternalStorageListener.Stub.asInterface(remote(new IExternalStorageListener.Stub() {
            @Override public void onChangedAction(Intent intent) { calls.add("storage " + intent.getAction() + " " + intent.getData()); }
        }));
        download.addItem(item("o3"));
        download.addItem(null);
        // The stub records both the action and the data Uri, so the assert shows that the Intent's
        // action and its file Uri both survive the trip.
        storage.onChangedAction(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///storage/sd")));
        assertEquals(Arrays.asList("add Title o3", "add null", "storage android.intent.action.MEDIA_MOUNTED file:///storage/sd"), calls);
    }
}

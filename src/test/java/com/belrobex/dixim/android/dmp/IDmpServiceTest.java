package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.belrobex.dixim.android.util.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDmpServiceTest {

    /** The binder as another process sees it: every call goes through Parcels to the stub. */
    static IBinder remote(final Binder stub) {
        return new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    private static MediaItem item(String objectId) {
        Bundle bundle = new Bundle();
        bundle.putString("objectId", objectId);
        bundle.putString("title", "Title " + objectId);
        bundle.putString("resourceUrl", "http://server/" + objectId);
        return new MediaItem(bundle);
    }

    @Test
    public void dmpCallsAndTheirRepliesCrossTheBinderIntact() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        IDmpService dmp = IDmpService.Stub.asInterface(remote(new IDmpService.Stub() {
            @Override public void browseRequest(Intent intent, IDmpServiceListener listener) throws RemoteException {
                calls.add("browse " + intent.getAction() + " " + intent.getIntExtra("index", -1));
                listener.onBrowseResponsePlayList(new Intent(intent.getAction()).putExtra("requestedIndex", 4));
                listener.onErrorBrowse(null);
            }
            @Override public MediaItem createDidlObjectInfo(String udn, String didl, int indexInXml, int index, boolean dmr) {
                calls.add("info " + udn + " " + didl + " " + indexInXml + " " + index + " " + dmr);
                return didl == null ? null : item(didl);
            }
            @Override public DmpDevice getUpnpDeviceInfo(String udn) {
                return new DmpDevice(udn, "urn:schemas-upnp-org:device:MediaServer:1", "http://server/d.xml", "192.168.0.9",
                        "Server", "192.168.0.9", null, Collections.singletonMap("manufacturer", "Maker"), null, true, true);
            }
            @Override public String getChapterXmlForDiximServer(String udn, String objectId) { return udn + "|" + objectId; }
            @Override public String getChapterXmlForRegza(String udn, String url) { return url + "|" + udn; }
        }));
        IDmpServiceListener listener = IDmpServiceListener.Stub.asInterface(remote(new IDmpServiceListener.Stub() {
            @Override public void onBrowseResponsePlayList(Intent intent) {
                calls.add("response " + intent.getAction() + " " + intent.getIntExtra("requestedIndex", -1));
            }
            @Override public void onErrorBrowse(Intent intent) { calls.add("error " + intent); }
        }));

        dmp.browseRequest(new Intent("music").putExtra("index", 4), listener);
        MediaItem info = dmp.createDidlObjectInfo("uuid:s", "o7", 2, 3, true);
        assertEquals("Title o7", info.getTitle());
        assertEquals("http://server/o7", info.getResourceUrl());
        assertNull(dmp.createDidlObjectInfo("uuid:s", null, 0, 0, false));
        assertEquals(Arrays.asList("browse music 4", "response music 4", "error null",
                "info uuid:s o7 2 3 true", "info uuid:s null 0 0 false"), calls);

        DmpDevice device = dmp.getUpnpDeviceInfo("uuid:s");
        assertEquals("uuid:s", device.getUdn());
        assertEquals("192.168.0.9", device.getIpAddress());
        assertEquals("Maker", device.getProperty("manufacturer"));
        assertTrue(device.isCompatible());
        assertEquals("uuid:s|o1", dmp.getChapterXmlForDiximServer("uuid:s", "o1"));
        assertEquals("http://c|uuid:r", dmp.getChapterXmlForRegza("uuid:r", "http://c"));
    }

    @Test
    public void downloadAndStorageCallsCrossTheBinderIntact() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        IDownloadService download = IDownloadService.Stub.asInterface(remote(new IDownloadService.Stub() {
            @Override public void addItem(MediaItem item) { calls.add("add " + (item == null ? null : item.getTitle())); }
        }));
        IExternalStorageListener storage = IExternalStorageListener.Stub.asInterface(remote(new IExternalStorageListener.Stub() {
            @Override public void onChangedAction(Intent intent) { calls.add("storage " + intent.getAction() + " " + intent.getData()); }
        }));
        download.addItem(item("o3"));
        download.addItem(null);
        storage.onChangedAction(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///storage/sd")));
        assertEquals(Arrays.asList("add Title o3", "add null", "storage android.intent.action.MEDIA_MOUNTED file:///storage/sd"), calls);
    }
}

/*
 * Checks that the IDmsService proxy marshals each call and its result, so the stub sees and
 * returns the same values. Lifecycle calls are recorded to check their order, and getters return
 * fixed values. The upload-dir select methods store the index in stub fields that the matching
 * getters read back across the binder.
 */
package com.belrobex.dixim.android.dms;

import static com.belrobex.dixim.android.CrossProcess.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDmsServiceTest {

    @Test
    public void theProxyMarshalsWhatTheStubUnmarshals() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        IDmsService dms = IDmsService.Stub.asInterface(remote(new IDmsService.Stub() {
            // Both fields start at -1 and keep the last index passed, even a rejected one.
            int secure = -1, nonSecure = -1;
            @Override public boolean start() { calls.add("start"); return true; }
            @Override public void stop() { calls.add("stop"); }
            @Override public void free() { calls.add("free"); }
            @Override public void setEnabledSuspendControl(boolean enabled) { calls.add("suspend " + enabled); }
            @Override public String getDeviceDescriptionUrl() { return "http://127.0.0.1:8080/dms.xml"; }
            @Override public String getUdn() { return "uuid:dms"; }
            @Override public int getState() { return 3; }
            @Override public boolean selectUploadDirSecure(int id) { secure = id; return id >= 0; }
            @Override public int getCurrentIndexUploadDirSecure() { return secure; }
            // The index is stored before it is tested, so selecting -5 returns false, yet the
            // non-secure getter then reports -5.
            @Override public boolean selectUploadDirNonSecure(int id) { nonSecure = id; return id >= 0; }
            @Override public int getCurrentIndexUploadDirNonSecure() { return nonSecure; }
            // A null String result checks that the proxy hands back null and not some other value.
            @Override public String getPrivateDataHome() { return null; }
        }));

        assertTrue(dms.start());
        dms.setEnabledSuspendControl(true);
        dms.stop();
        dms.free();
        assertEquals(Arrays.asList("start", "suspend true", "stop", "free"), calls);
        assertEquals("http://127.0.0.1:8080/dms.xml", dms.getDeviceDescriptionUrl());
        assertEquals("uuid:dms", dms.getUdn());
        assertEquals(3, dms.getState());
        assertTrue(dms.selectUploadDirSecure(2));
        assertFalse(dms.selectUploadDirNonSecure(-5));
        assertEquals(2, dms.getCurrentIndexUploadDirSecure());
        assertEquals(-5, dms.getCurrentIndexUploadDirNonSecure());
        assertEquals(null, dms.getPrivateDataHome());
    }
}

/*
 * Checks that the ITransferService proxy carries each call through a parcelled binder with its
 * arguments and results intact. The stub records prepare and transfer calls as strings and answers
 * the other methods with fixed values. The asserts compare both what it returned and what it
 * received.
 */
package com.belrobex.dixim.android.digaservice;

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
public class ITransferServiceTest {

    @Test
    public void transferCallsCrossTheBinderIntact() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        ITransferService transfer = ITransferService.Stub.asInterface(remote(new ITransferService.Stub() {
            @Override public boolean prepare(int type, String path, String mimeType) { calls.add(type + " " + path + " " + mimeType); return true; }
            @Override public boolean isReady() { return true; }
            // 5L << 32 is 21474836480, which comes back equal only if the size crosses as a full
            // long.
            @Override public long getTransferSize() { return 5L << 32; }
            @Override public int getNumberOfItems() { return 7; }
            // Returns true only for a positive offset; the call below sends 1L << 33, 8589934592,
            // and the recorded string shows it arrived whole.
            @Override public boolean transfer(int index, long offset, String path) { calls.add(index + " " + offset + " " + path); return offset > 0; }
            @Override public boolean inculedPastTransferredItems() { return false; }
        }));

        assertTrue(transfer.prepare(2, "/sdcard/a.ts", "video/mpeg"));
        assertTrue(transfer.isReady());
        assertEquals(5L << 32, transfer.getTransferSize());
        assertEquals(7, transfer.getNumberOfItems());
        assertTrue(transfer.transfer(3, 1L << 33, "/sdcard/b.ts"));
        assertFalse(transfer.inculedPastTransferredItems());
        assertEquals(Arrays.asList("2 /sdcard/a.ts video/mpeg", "3 8589934592 /sdcard/b.ts"), calls);
    }
}

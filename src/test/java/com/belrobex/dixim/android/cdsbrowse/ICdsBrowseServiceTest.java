/*
 * Checks that the ICdsBrowseService proxy passes each call of a browse session to the stub with
 * its arguments intact. CrossProcess.remote makes every call go through Parcels. The stub records
 * each call as a string and derives its ids from one another, so the final list shows both the
 * call order and the values that crossed.
 */
package com.belrobex.dixim.android.cdsbrowse;

import static com.belrobex.dixim.android.CrossProcess.remote;
import static org.junit.Assert.assertEquals;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICdsBrowseServiceTest {

    @Test
    public void browseSessionCallsCrossTheBinderIntact() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        ICdsBrowseService cds = ICdsBrowseService.Stub.asInterface(remote(new ICdsBrowseService.Stub() {
            // 1L << 40 is 1099511627776, above the int range, so a long cut to 32 bits on the way
            // would show up as a different number.
            @Override public long acquireServerMonitor(String udn) { calls.add("monitor " + udn); return 1L << 40; }
            @Override public void releaseServerMonitor(long id) { calls.add("release monitor " + id); }
            @Override public long acquireBrowseSession(long monitor, String container, List<String> ids) {
                calls.add("session " + monitor + " " + container + " " + ids);
                // The session id is the monitor id plus one, 1099511627777, which ties every later
                // call to the value the proxy returned.
                return monitor + 1;
            }
            @Override public void refreshBrowseSession(long id) { calls.add("refresh " + id); }
            @Override public void requestBrowseSessionIndex(long id, int index) { calls.add("index " + id + " " + index); }
            @Override public void releaseBrowseSession(long id) { calls.add("release session " + id); }
        }));

        long monitor = cds.acquireServerMonitor("uuid:s");
        long session = cds.acquireBrowseSession(monitor, "c1", Arrays.asList("a", "b"));
        cds.refreshBrowseSession(session);
        cds.requestBrowseSessionIndex(session, 12);
        cds.releaseBrowseSession(session);
        cds.releaseServerMonitor(monitor);
        assertEquals(Arrays.asList("monitor uuid:s", "session 1099511627776 c1 [a, b]",
                "refresh 1099511627777", "index 1099511627777 12", "release session 1099511627777",
                "release monitor 1099511627776"), calls);
    }
}

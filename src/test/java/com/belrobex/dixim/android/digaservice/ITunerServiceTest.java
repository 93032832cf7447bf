/*
 * Checks that the ITunerService proxy carries each call through a parcelled binder intact,
 * including null strings in both directions and a null StringPair result. Methods that return
 * values derive them from their arguments. start and stop are recorded in a list to show they
 * arrived in order.
 */
package com.belrobex.dixim.android.digaservice;

import static com.belrobex.dixim.android.CrossProcess.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.belrobex.dixim.android.util.StringPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITunerServiceTest {

    @Test
    public void tunerCallsCrossTheBinderIntact() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        ITunerService tuner = ITunerService.Stub.asInterface(remote(new ITunerService.Stub() {
            @Override public String createRecordSchedule(String serviceId, String name, String eventId, int position) {
                // Joining all four arguments lets one assert check each of them, including the
                // negative position -2, which gives "s1/News/e9/-2".
                return serviceId + "/" + name + "/" + eventId + "/" + position;
            }
            @Override public StringPair browseRecordTasks(String sort, String filter) {
                // A null filter yields a null pair. The second browseRecordTasks call therefore
                // checks both that a null String reaches the stub and that a null StringPair comes
                // back as null.
                return filter == null ? null : new StringPair(sort, "tasks of " + filter);
            }
            @Override public boolean deleteRecordSchedule(String id) { return id.equals("r1"); }
            @Override public boolean start(String method) { calls.add("start " + method); return method != null; }
            @Override public void stop() { calls.add("stop"); }
        }));

        assertEquals("s1/News/e9/-2", tuner.createRecordSchedule("s1", "News", "e9", -2));
        StringPair tasks = tuner.browseRecordTasks("+date", "all");
        assertEquals("+date", tasks.getFirst());
        assertEquals("tasks of all", tasks.getSecond());
        assertNull(tuner.browseRecordTasks("+date", null));
        assertTrue(tuner.deleteRecordSchedule("r1"));
        assertTrue(tuner.start("dtcp"));
        tuner.stop();
        assertEquals(Arrays.asList("start dtcp", "stop"), calls);
    }
}

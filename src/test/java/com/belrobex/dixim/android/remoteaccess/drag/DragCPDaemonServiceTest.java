/*
 * Binds DragCPDaemonService with no certificate or ticket present. It checks that starting the
 * subsystems fails with ERROR_FORBIDDEN as the startup error, that the state stays 0, and that a
 * DMS connect is refused.
 */
package com.belrobex.dixim.android.remoteaccess.drag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belrobex.dixim.android.remoteaccess.BoundServices;
import com.belrobex.dixim.android.remoteaccess.SipErrorCodes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragCPDaemonServiceTest {
    private final BoundServices services = new BoundServices();

    @After
    public void destroy() {
        services.close();
    }

    @Test
    public void withoutCertificateAndTicketTheDaemonReportsAStartErrorInsteadOfRunning() throws Exception {
        IDragCPDaemonService daemon = IDragCPDaemonService.Stub.asInterface(services.bind(DragCPDaemonService.class));
        assertEquals(0, daemon.getState());
        // -1 before any start attempt has been made.
        assertEquals(-1, daemon.getStartupErrorCode());

        assertFalse(daemon.startSubSystems());
        assertEquals(SipErrorCodes.ERROR_FORBIDDEN, daemon.getStartupErrorCode());
        assertEquals(0, daemon.getState());
        assertFalse(daemon.connectToDms("uuid:any"));
    }
}

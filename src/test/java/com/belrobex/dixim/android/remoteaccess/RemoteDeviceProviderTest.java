/*
 * Runs the checks inherited from DeviceTableChecks under Robolectric, pointed at the content URI
 * of the remotedevice table.
 */
package com.belrobex.dixim.android.remoteaccess;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceProviderTest extends DeviceTableChecks {

    public RemoteDeviceProviderTest() {
        super("content://com.belrobex.dixim.android.nascontrol.RemoteAccessProvider/remotedevice");
    }
}

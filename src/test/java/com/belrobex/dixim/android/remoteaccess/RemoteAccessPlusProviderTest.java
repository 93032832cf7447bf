/*
 * Runs the shared device table checks against the remote_plus_device table of
 * RemoteAccessPlusProvider.
 */
package com.belrobex.dixim.android.remoteaccess;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteAccessPlusProviderTest extends DeviceTableChecks {

    public RemoteAccessPlusProviderTest() {
        super("content://com.belrobex.dixim.android.nascontrol.RemoteAccessPlusProvider/remote_plus_device");
    }
}

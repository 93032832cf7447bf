/*
 * Checks that DeviceInfoHelper.isSupported answers true for the Robolectric application and, on a
 * second call, for a null context as well.
 */
package com.belrobex.dixim.android.definitions;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoHelperTest {

    @Test
    public void theDeviceIsSupportedAndTheAnswerIsKept() {
        assertTrue(DeviceInfoHelper.isSupported(RuntimeEnvironment.getApplication()));
        assertTrue(DeviceInfoHelper.isSupported(null));
    }
}

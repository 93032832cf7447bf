/*
 * Unregistration counterpart of RegisterDeviceCall: startOperation logs and passes only the stored
 * UDN to the service's unregisterDevice. It wraps the reply in a RegistrationResultFuture, so
 * callers wait on it as on a registration.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.DeveloperOptions;

import java.util.concurrent.Future;

class UnregisterDeviceCall extends LocalOperation {
    private static final String TAG = "l";

    private final String deviceUdn;

    public UnregisterDeviceCall(IRemoteAccessService service, String deviceUdn) {
        super(service);
        this.deviceUdn = deviceUdn;
    }

    protected Future<DeviceStatus> startOperation() throws RemoteException {
        DeveloperOptions.logDebug(TAG, "start unregisterDevice.");
        return new RegistrationResultFuture(service.unregisterDevice(deviceUdn));
    }
}

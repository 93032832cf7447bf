/*
 * Registration step against the remote service: startOperation logs, then passes the stored UDN
 * and device name to registerDevice on the inherited service. It wraps the service's reply in a
 * RegistrationResultFuture for the caller to wait on.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.DeveloperOptions;

import java.util.concurrent.Future;

class RegisterDeviceCall extends LocalOperation {
    private static final String TAG = "i";

    private final String deviceUdn;
    private final String deviceName;

    public RegisterDeviceCall(IRemoteAccessService service, String deviceUdn,
            String deviceName) {
        super(service);
        this.deviceUdn = deviceUdn;
        this.deviceName = deviceName;
    }

    protected Future<DeviceStatus> startOperation() throws RemoteException {
        DeveloperOptions.logDebug(TAG, "start registerDevice.");
        return new RegistrationResultFuture(service.registerDevice(deviceUdn,
                deviceName));
    }
}

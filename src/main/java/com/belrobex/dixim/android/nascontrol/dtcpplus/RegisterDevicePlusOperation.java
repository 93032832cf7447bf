/*
 * Builds a DiragPlusOperation whose future asks the service to register the plus device with its
 * UDN, name and icon string. The future's listener receives the outcome, and the service's boolean
 * return decides in DiragPlusLRFuture.execute whether to wait for it or settle as unknown.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.DeveloperOptions;

class RegisterDevicePlusOperation extends DiragPlusOperation {
    private static final String TAG = "b";

    public RegisterDevicePlusOperation(final IRemoteAccessService service, final String deviceUdn, final String //
            deviceName, final String iconUtil) {
        super(service, new DiragPlusLRFuture() {
            @Override
            protected boolean register(IDiragPlusRegistrationListener listener) throws RemoteException {
                DeveloperOptions.logDebug(TAG, "start registerDevicePlus.");
                return service.registerDevicePlus(deviceUdn, deviceName, iconUtil, listener);
            }
        });
    }
}

/*
 * Builds a DiragPlusOperation whose future asks the service to unregister the plus device by UDN,
 * passing the future's listener for the outcome. A false return or RemoteException settles the
 * future as unknown in DiragPlusLRFuture.execute.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.DeveloperOptions;

class UnregisterDevicePlusOperation extends DiragPlusOperation {
    private static final String TAG = "d";

    public UnregisterDevicePlusOperation(final IRemoteAccessService service, final String deviceUdn) {
        super(service, new DiragPlusLRFuture() {
            @Override
            protected boolean register(IDiragPlusRegistrationListener listener) throws RemoteException {
                DeveloperOptions.logDebug(TAG, "start unregisterDevicePlus.");
                return service.unregisterDevicePlus(deviceUdn, listener);
            }
        });
    }
}

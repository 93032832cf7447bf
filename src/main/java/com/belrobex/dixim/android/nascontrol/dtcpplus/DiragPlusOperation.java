/*
 * Bridges a DiragPlusLRFuture into the DragCpWaitCallable flow: startOperation starts the future
 * and returns it as the pending result. The static factories build the plus register and
 * unregister variants bound to a service and device UDN.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;

import java.util.concurrent.Future;

public abstract class DiragPlusOperation extends DragCpWaitCallable {
    private static final String TAG = "c";

    private final DiragPlusLRFuture future;

    public DiragPlusOperation(final IRemoteAccessService service, final DiragPlusLRFuture future) {
        super(service);
        this.future = future;
    }

    /**
     * The icon URI string is handed through unchanged to the service's registerDevicePlus call.
     */
    public static DiragPlusOperation createRegisterDevicePlus(final IRemoteAccessService service, final String //
                                                              deviceUdn, final String deviceName, String iconUri) {
        return new RegisterDevicePlusOperation(service, deviceUdn, deviceName, iconUri);
    }

    public static DiragPlusOperation createUnregisterDevicePlus(final IRemoteAccessService service, final String //
                                                                deviceUdn) {
        return new UnregisterDevicePlusOperation(service, deviceUdn);
    }

    @Override
    protected Future<DeviceStatus> startOperation() throws RemoteException {
        // The future is returned right after start; its value arrives later from the service
        // callback or from the fallback in DiragPlusLRFuture.execute.
        future.start();
        return future;
    }
}

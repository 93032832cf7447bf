/*
 * Groups the two non-plus device operations behind static factories that return RegisterDeviceCall
 * or UnregisterDeviceCall typed as LocalOperation, each built on DragCpWaitCallable with the given
 * service.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;

public abstract class LocalOperation extends DragCpWaitCallable {
    public LocalOperation(IRemoteAccessService service) {
        super(service);
    }

    /**
     * Unlike the plus factory, no icon URI is taken.
     */
    public static LocalOperation createRegisterDevice(final IRemoteAccessService service, final String deviceUdn,
                                                      final String deviceName) {
        return new RegisterDeviceCall(service, deviceUdn, deviceName);
    }

    public static LocalOperation createUnregisterDevice(final IRemoteAccessService service, final String deviceUdn) {
        return new UnregisterDeviceCall(service, deviceUdn);
    }
}

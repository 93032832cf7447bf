/*
 * Reads this device's id hash from the bound register service, initialising the service first and
 * shutting it down afterwards. A failed init or a null hash raises DeviceErrorException(-1), which
 * ExceptionResultMapper reports as waiting.
 */
package com.belrobex.dixim.android.dtcpplus;

import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister;

class RegisterIdHashCall extends CancellableCallable<String> {
	private final IDtcpRemoteAccessRegister registerService;
	
	public RegisterIdHashCall(IDtcpRemoteAccessRegister registerService) {
		this.registerService = registerService;
	}
	
	@Override
	public String compute()
			throws DeviceErrorException, RemoteException {
		if (!registerService.dtcpInit()) {
			throw new DeviceErrorException(-1);
		}
		
		try {
			String idHash = registerService.getDeviceIdHash();
			if (idHash == null) {
				throw new DeviceErrorException(-1);
			}
			
			return idHash;
		} finally {
			registerService.dtcpShutdown();
		}
	}
}

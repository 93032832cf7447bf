/*
 * Runs the local DTCP registration against a server's registration socket through the bound
 * service, and returns this device's id hash. The service is initialised first and shut down in a
 * finally block, which runs only when init succeeded. Registration is tried up to five times, with
 * a check for interruption before each try.
 */
package com.belrobex.dixim.android.dtcpplus;

import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister;

class RegisterDeviceCall extends CancellableCallable<String> {
	private static final int MAX_ATTEMPTS = 5;
	private static final int RETRY_DELAY_MS = 2000;
	private static final int STATUS_OK = 0x0;
	private static final int STATUS_ALREADY_REGISTERED = 0xC04;
	
	private final IDtcpRemoteAccessRegister registerService;
	private final String host;
	private final int port;
	
	public RegisterDeviceCall(IDtcpRemoteAccessRegister registerService, String host, int port) {
		this.registerService = registerService;
		this.host = host;
		this.port = port;
	}
	
	@Override
	public String compute()
			throws ErrorCodeException, RemoteException, InterruptedException {
		if (!registerService.dtcpInit()) {
			throw new DeviceErrorException(-1);
		}
		
		try {
			String hashString = registerService.getDeviceIdHash();
			if (hashString == null) {
				throw new DeviceErrorException(-1);
			}
			
			int status = STATUS_OK;
			for (int i = 0; i < MAX_ATTEMPTS; i++) {
				checkInterrupted();
				
				status = registerService.register(host, port, RETRY_DELAY_MS);
				
				// Stops on STATUS_OK or STATUS_ALREADY_REGISTERED; on any other status it tries
				// again until the attempts run out.
				if ((status != STATUS_OK) && (status != STATUS_ALREADY_REGISTERED)) {
					continue;
				}
				else {
					break;
				}
			}
			
			// Any status other than STATUS_OK raises DtcpRegisterException with that code. This
			// includes STATUS_ALREADY_REGISTERED and the last failure after five tries.
			if (status != STATUS_OK) {
				throw new DtcpRegisterException(status);
			}
			return hashString;
		}
		finally {
			registerService.dtcpShutdown();
		}
	}
}

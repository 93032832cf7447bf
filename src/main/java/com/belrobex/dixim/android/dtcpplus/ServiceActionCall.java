/*
 * Adapts a DtcpPlusServiceAction to a cancellable call. compute performs the action against the
 * control URL and returns its raw result, and cancellation is forwarded to the action.
 */
package com.belrobex.dixim.android.dtcpplus;

import java.net.SocketTimeoutException;
import java.net.URL;

class ServiceActionCall extends CancellableCallable<Object> {
	private final DtcpPlusServiceAction action;
	private final URL url;
	
	public ServiceActionCall(DtcpPlusServiceAction action, URL url) {
		this.action = action;
		this.url = url;
	}
	
	@Override
	public Object compute()
			throws SocketTimeoutException, DtcpPlusException, InterruptedException {
		return action.perform(url);
	}

	@Override
	public void onCancel() {
		action.cancel();
	}

}

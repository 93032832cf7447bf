/*
 * Maps a failure from the DTCP+ tasks to a DeviceStatus by testing its type in a fixed order, so
 * the first matching check wins.
 */
package com.belrobex.dixim.android.dtcpplus;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;

import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;

public class ExceptionResultMapper {
	public static DeviceStatus toResult(Throwable errorThrowable) {
		if (errorThrowable instanceof UPnPErrorException) {
			return DeviceStatus.ofDone(
					((UPnPErrorException) errorThrowable).getErrorCode());
		}
		
		if (errorThrowable instanceof HttpStatusException) {
			return DeviceStatus.ofError(
					((HttpStatusException) errorThrowable).getErrorCode());
		}
		
		// Failures of the local register service, such as a failed init, map to waiting with -1.
		if (errorThrowable instanceof DeviceErrorException) {
			return DeviceStatus.ofWaiting(-1);
		}
		
		if (errorThrowable instanceof DtcpRegisterException) {
			return DeviceStatus.ofBusy(
					((DtcpRegisterException) errorThrowable).getCode());
		}
		
		if (errorThrowable instanceof SocketTimeoutException) {
			return DeviceStatus.ofError(0);
		}
		
		// Interruption and cancellation are not treated as errors here and yield the ready status.
		if ((errorThrowable instanceof InterruptedException)
				|| (errorThrowable instanceof CancellationException)) {
			return DeviceStatus.ofReady();
		}
		
		// Any other type gives unknown, including a plain DtcpPlusException and null.
		return DeviceStatus.ofUnknown();
	}
}

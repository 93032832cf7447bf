package com.belrobex.dixim.android.remoteaccess;

import android.os.RemoteException;

import com.belrobex.dixim.android.dtcpplus.ExceptionResultMapper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Serves a registration task's Future over the LocalRegistrationFuture binder. A finished task
 * runs onComplete and answers idle; a failed one answers the status its cause maps to.
 */
public abstract class LocalRegistrationFutureImpl<T> extends LocalRegistrationFuture.Stub {

	private final Future<T> future;

	public LocalRegistrationFutureImpl(final Future<T> future) {
		this.future = future;
	}

	protected abstract void onComplete(T result) throws RemoteException;

	@Override
	public DeviceStatus get(final long timeoutMs) throws RemoteException {
		final T result;
		try {
			result = future.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (final TimeoutException e) {
			// Still pending.
			return null;
		} catch (final ExecutionException e) {
			return ExceptionResultMapper.toResult(e.getCause());
		} catch (final InterruptedException e) {
			return ExceptionResultMapper.toResult(e);
		} catch (final CancellationException e) {
			return ExceptionResultMapper.toResult(e);
		}
		onComplete(result);
		return DeviceStatus.ofIdle();
	}

	@Override
	public void cancel() throws RemoteException {
		future.cancel(true);
	}
}

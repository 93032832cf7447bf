/*
 * Extends cancellation to one nested Callable at a time. The nested callable is registered before
 * it runs, so onCancel can cancel it. checkInterrupted rejects new work if the runner was already
 * interrupted.
 */
package com.belrobex.dixim.android.dtcpplus;

import java.util.concurrent.Callable;

import com.belrobex.dixim.android.util.CancellableThreadPoolExecutor.Cancellable;

abstract class CancellableTask<T> extends CancellableCallable<T> {

	private Cancellable cancellable;

	public CancellableTask() {
	}

	@Override
	public synchronized void onCancel() {
		if (cancellable != null)
			cancellable.cancel();
	}

	protected <Q extends Callable<R> & Cancellable, R> R callCancellable(Q callable) throws Exception {
		synchronized (this) {
			checkInterrupted();
			this.cancellable = callable;
		}

		R result = callable.call();

		synchronized (this) {
			cancellable = null;
		}

		return result;
	}

}

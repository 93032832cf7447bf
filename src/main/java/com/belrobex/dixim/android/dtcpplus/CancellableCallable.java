/*
 * Wraps a compute step as a Callable that records the thread running it. A later cancel() can then
 * set the flag, run the onCancel hook and interrupt that thread, all under one lock.
 */
package com.belrobex.dixim.android.dtcpplus;

import java.util.concurrent.Callable;

import com.belrobex.dixim.android.util.CancellableThreadPoolExecutor.Cancellable;

public abstract class CancellableCallable<T> implements Callable<T>,
		Cancellable {

	private boolean cancelled;
	private Thread runner;

	protected synchronized void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted())
			throw new InterruptedException();
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	@Override
	public final T call() throws Exception {
		synchronized (this) {
			runner = Thread.currentThread();
		}
		try {
			return compute();
		} finally {
			synchronized (this) {
				runner = null;
			}
		}
	}

	@Override
	public final synchronized void cancel() {
		cancelled = true;
		// The hook runs under this object's lock and before the runner is interrupted.
		onCancel();
		if (runner != null)
			runner.interrupt();
	}

	protected synchronized void onCancel() {
	}

	protected abstract T compute() throws Exception;

}

/*
 * Adapts an asynchronous operation to Future. Subclasses begin work in execute and later publish
 * the outcome through setResult, which completes an inner FutureTask used only as a result holder.
 * start runs execute at most once, and cancel forwards to onCancel only after work began. get,
 * isDone and isCancelled all read the inner future.
 */
package com.belrobex.dixim.android.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class CancellableFuture<V> implements Future<V> {

	private boolean started = false;
	private final ResultFuture<V> future;

	public CancellableFuture() {
		future = new ResultFuture<V>();
	}

	/**
	 * FutureTask.set does nothing once the future is done or cancelled, so a result arriving after
	 * cancel is dropped.
	 */
	protected void setResult( V result ) {
		future.set( result );
	}

	/**
	 * Synchronized with cancel so both cannot run at once; a future already cancelled or completed
	 * never reaches execute.
	 */
	public synchronized void start() {
		if ( isCancelled() || isDone() || started ) {
			return;
		}

		started = true;
		if ( !execute() ) {
			future.set( null );
		}
	}

	/**
	 * Returning false completes the future with a null result. If true is
	 * returned, the result must be set later.
	 */
	protected abstract boolean execute();

	protected abstract void onCancel();

	@Override
	public synchronized boolean cancel( boolean interrupt ) {
		// The interrupt flag is ignored because no thread runs the inner task; if the future
		// already finished, false is returned and onCancel is skipped.
		if ( !future.cancel( false ) ) {
			return false;
		}

		if ( started ) {
			onCancel();
		}

		return true;
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public boolean isCancelled() {
		return future.isCancelled();
	}

	@Override
	public boolean isDone() {
		return future.isDone();
	}

	@Override
	public V get( long timeout, TimeUnit unit ) throws InterruptedException,
			ExecutionException, TimeoutException {
		return future.get( timeout, unit );
	}

	private static class ResultFuture<T> extends FutureTask<T> {

		public ResultFuture() {
			// The callable is never run; the result is set directly
			super( new Callable<T>() {

				@Override
				public T call() throws Exception {
					return null;
				}

			} );
		}

		/**
		 * Widens FutureTask's protected set so the outer class can complete the future directly.
		 */
		@Override
		public void set( T v ) {
			super.set( v );
		}

	}

}

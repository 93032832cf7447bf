package com.belrobex.dixim.android.util;

import android.content.Context;

/**
 * Keeps the last value passed to deliverResult so that onStartLoading can pass it again. onReset
 * clears it after calling onStopLoading.
 */
public abstract class ResultLoader<D> extends androidx.loader.content.AsyncTaskLoader<D> {
	private D result;

	public ResultLoader(final Context context) {
		super(context);
	}

	@Override
	public void deliverResult(final D data) {
		if (this.isReset()) {
			return;
		}
		this.result = data;
		super.deliverResult(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		this.onStopLoading();
		this.result = null;
	}

	@Override
	protected void onStartLoading() {
		if (this.result != null) {
			this.deliverResult(this.result);
		}
		if (this.takeContentChanged() || this.result == null) {
			this.forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		this.cancelLoad();
	}
}

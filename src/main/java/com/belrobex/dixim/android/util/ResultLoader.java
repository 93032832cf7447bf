package com.belrobex.dixim.android.util;

import android.content.Context;

/**
 * Keeps the last value passed to f so that s can pass it again. r clears it after calling t.
 */
public abstract class ResultLoader<D> extends androidx.loader.content.a_2<D> {
	private D result;

	public ResultLoader(final Context context) {
		super(context);
	}

	@Override
	public void f(final D data) {
		if (this.l()) {
			return;
		}
		this.result = data;
		super.f(data);
	}

	@Override
	protected void r() {
		super.r();
		this.t();
		this.result = null;
	}

	@Override
	protected void s() {
		if (this.result != null) {
			this.f(this.result);
		}
		if (this.A() || this.result == null) {
			this.h();
		}
	}

	@Override
	protected void t() {
		this.b();
	}
}

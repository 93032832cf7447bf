/*
 * Runs onActivityReady only when the held activity is non-null and not finishing, so a subclass
 * posted for later skips its work on a closing screen.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;

public abstract class ActivityRunnable implements Runnable {
	private Activity activity;
	public ActivityRunnable(Activity activity) {
		this.activity = activity;
	}
	public final Activity getActivity() {
		return activity;
	}
	@Override
	public final void run() {
		if (activity == null || activity.isFinishing())
			return;
		onActivityReady();
	}
	/**
	 * You can update UI component and references.
	 */
	protected abstract void onActivityReady();
}

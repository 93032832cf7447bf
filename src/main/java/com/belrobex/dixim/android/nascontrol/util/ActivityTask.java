/*
 * Runs execute only while its Activity is set and not finishing, so queued work is dropped once
 * that screen is closing.
 */
package com.belrobex.dixim.android.nascontrol.util;

import android.app.Activity;

public abstract class ActivityTask implements Runnable {
	
	private Activity activity;
	
	public ActivityTask(Activity a) {
		this.activity = a;
	}
	
	public final Activity getActivity() {
		return activity;
	}

    @Override
	public final void run() {
		Activity activity = this.activity;
		if (activity == null || activity.isFinishing()) {
			return;
		}
		execute();
	}

	protected abstract void execute();
}

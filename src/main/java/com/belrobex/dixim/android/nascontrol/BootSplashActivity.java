/*
 * Splash screen that waits three seconds, then opens NasControlActivity and finishes itself.
 * Pressing Back cancels the pending launch and closes the splash. It inherits service binding from
 * ServiceHostActivity but leaves the service callbacks empty.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.belrobex.dixim.android.util.OrientationUiHelper;

public class BootSplashActivity extends ServiceHostActivity {
	private Handler handler = new Handler();
	private Runnable launchRunnable = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		OrientationUiHelper.applyImmersiveMode(newConfig, this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is forced unless the allow_rotation resource is true.
		boolean isLandscape = getResources().getBoolean(R.bool.allow_rotation);

		if (!isLandscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The Runnable is kept so onKeyDown can remove it; without that, the delayed launch would
		// still open the main screen after Back.
		handler.postDelayed(launchRunnable = new Runnable() {
			@Override
			public void run() {
				Intent requestIntent = new Intent(BootSplashActivity.this, NasControlActivity.class);
				BootSplashActivity.this.startActivity(requestIntent);
				BootSplashActivity.this.finish();
			}
		}, 3000);
		
	}

	@Override
	protected void onResumed() {
	}

	@Override
	protected void onServicesReady() {
	}

	@Override
	protected void onServiceLost(ComponentName name) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (launchRunnable != null)
				handler.removeCallbacks(launchRunnable);

			this.finish();
			return true;
		}

		return false;
	}
}

/*
 * Shows a bundled HTML error page in a WebView created in code and closes itself when any link on
 * it is followed. The page loads in onCreate and again whenever a device is selected.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrobex.dixim.android.util.DeviceSummary;
import com.belrobex.dixim.android.util.OrientationUiHelper;

public class WebErrorActivity extends BaseNasActivity {

	private WebView errorView = null;

    @Override
    protected void onResumed() {
    	// NOP
    }

    @Override
    protected void onServicesReady() {
        // NOP
    }

    @Override
    public void onDeviceSelected(DeviceSummary device) {
    	// Reloads the same asset page; the selected device is not used.
    	errorView.loadUrl("file:///android_asset/web_error.html");
    }

    @Override
    protected void onServiceLost(ComponentName name) {
        // NOP
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	OrientationUiHelper.applyImmersiveMode(newConfig, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(AppResources.BoolIds.ALLOW_LANDSCAPE)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        errorView = new WebView(this);
        // Any navigation away from the page finishes the activity whatever the URL is; the log
        // text mentions about:blank, but the URL is not checked.
        errorView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	  Log.i("WebErrorActivity", "about:blank finish");
              finish();
              return true;
          }
        });
        errorView.loadUrl("file:///android_asset/web_error.html");
        // The WebView built in code is the whole content of the screen.
        setContentView(errorView);

        startConnectionFragment();
        startUploadService();
    }

    @Override
    public void onResume() {
        super.onResume();
        uploadPending = false;
    }
}

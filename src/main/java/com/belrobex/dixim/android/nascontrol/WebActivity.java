/*
 * Shows a NAS settings web page in a WebView and turns custom-scheme links on that page into app
 * actions. loadUrl builds the page address from a host and posts a task that loads it and starts a
 * 30-second timeout. onLoadResource restarts the timeout and onPageFinished cancels it. A timeout
 * or a load error clears the WebView, opens WebErrorActivity and finishes. Play-scheme links start
 * the player app, other links with the shared prefix open outside the app, and about:blank closes
 * the activity. The pageLoaded and timeoutPosted flags are shared by these paths and by onPause
 * and onResume, which pause and restart the timeout.
 */
package com.belrobex.dixim.android.nascontrol;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.nascontrol.util.ActivityTask;
import com.belrobex.dixim.android.nascontrol.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.DeviceSummary;
import com.belrobex.dixim.android.util.OrientationUiHelper;
import com.belrobex.dixim.android.util.ProgressDialogFragment;

public class WebActivity extends BaseNasActivity {

    private static final String TAG = "WebActivity";
    /**
     * Every custom link begins with this prefix. APP_SCHEME_PREFIX extends it, so the play scheme
     * has to be tested before the shorter prefix.
     */
    private static final String URL_PREFIX = "dixim-";
    private static final String APP_SCHEME_PREFIX = URL_PREFIX + "nascontrol:";
    private static final String AUTHORITY_PLAY = "play";

    private static final String EXTRA_UDN = "udn";
    private static final String EXTRA_OBJECT_ID = "objectId";
    /**
     * Request code sent with the player launch.
     */
    private static final int REQUEST_PLAY = 101;

    /**
     * Time allowed since the timeout was last started before the error screen is shown.
     */
    private static final int TIMEOUT_MS = 30000;
    public static final String EXTRA_SETTING_URL = "setting_url";

    /**
     * Set once a page finishes or an error or timeout has been handled; the timeout task only acts
     * while this is false.
     */
    private boolean pageLoaded;
    /**
     * Records that a timeout is pending, so onResume can start it again after onPause removed it.
     */
    private boolean timeoutPosted;

    private String currentUrl = null;
    private int nasVersion = 0;
    private WebView webView = null;
    private ProgressDialogFragment progressDialog = null;
    private boolean connectToNas = false;

    private ActivityTask timeoutTask = new ActivityTask(this) {
        @Override
        protected void execute() {
            // If the page finished in the meantime, this run does nothing.
            if (!pageLoaded) {
                Log.i(TAG, "TimeOutError");
            	showErrorAndFinish();
            }
        }
    };

    private void markPageLoaded() {
        pageLoaded = true;
        timeoutPosted = false;
        getHandler().removeCallbacks(timeoutTask);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void loadUrl(final String host, long delay) {
        pageLoaded = false;
        currentUrl = "http://" + host + "/index.html?app=1&ver=2";
        Log.i(TAG, "load url=" + currentUrl);
        ActivityTask loadTask = new ActivityTask(this) {
            @Override
            protected void execute() {
                if (host != null) {
                    webView.loadUrl(currentUrl);
                    startTimeout();
                }
            }
        };
        // onCreate loads with no delay; onDeviceSelected waits 2000 ms.
        if (delay <= 0) {
            getHandler().post(loadTask);
        } else {
            getHandler().postDelayed(loadTask, delay);
        }
    }

    private void showErrorAndFinish() {
        // Marks the page as done first, so a pending timeout is removed and cannot run this a
        // second time.
        markPageLoaded();
        clearWebView();
		startActivity(new Intent(this, WebErrorActivity.class));
		finish();
    }

    private void launchPlayApp(String udn, String objectId) {
    	// Stays 0 if looking up the app's own package fails.
    	int appVersionCode = 0;
        try{
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);    
        	if(packageInfo != null){
        		appVersionCode = packageInfo.versionCode;
        	}
        } catch (PackageManager.NameNotFoundException nnfe){
        	//無視
        }

    	// The extras carry the device id and object id from the link, the CONNECT_TO_NAS flag from
    	// the launching intent, and this app's package name and version code.
    	Intent intent = new Intent("com.belrobex.dixim.android.play.se.ACTION.play").
    		putExtra("invoker", "NASControl").
    		putExtra(EXTRA_UDN, udn).
    		putExtra(EXTRA_OBJECT_ID, objectId).
    		putExtra("connectToNas", this.connectToNas).
    		putExtra("call_app_package", getPackageName()).
    		putExtra("call_app_version", appVersionCode);
		try {
			startActivityForResult(intent, REQUEST_PLAY);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
    }

    private void startTimeout() {
        // Once the page has loaded, later resource loads still call this but no new timeout is
        // set.
        if (pageLoaded) {
            return;
        }
        // Removing the old task first keeps only one timeout pending, so each call restarts the
        // full 30 seconds.
        getHandler().removeCallbacks(timeoutTask);
        getHandler().postDelayed(timeoutTask, TIMEOUT_MS);
        timeoutPosted = true;
    }

    private void showProgress() {
        progressDialog = new ProgressDialogFragment();
        progressDialog.message = getString(AppResources.StringIds.LOADING);
        progressDialog.showCancelButton = true;
        progressDialog.useDefaultCancelText = false;
        progressDialog.showDialog(getSupportFragmentManager());
    }

    private void showExitDialog(FragmentActivity activity) {
        ExitDialogFragment exitDialogFragment = new ExitDialogFragment();
        exitDialogFragment.show(activity.getSupportFragmentManager(), ExitDialogFragment.class.getName());
    }

    /**
     * Exit confirmation whose OK button finishes the hosting activity. The texts are set inside
     * onCreateDialog, so they are rebuilt from resources when the fragment is recreated.
     */
    public static class ExitDialogFragment extends AlertDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	this.negativeText = getString(AppResources.StringIds.CANCEL);
        	this.positiveText = getString(AppResources.StringIds.OK);
            this.title = getString(AppResources.StringIds.APP_NAME);
            this.message = getString(AppResources.StringIds.EXIT_MESSAGE);
            this.iconResId = AppResources.DrawableIds.APP_ICON;
            this.positiveRunnable = new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                }
            };
            return super.onCreateDialog(savedInstanceState);
        }
    }

    private void clearWebView() {
        // Detaches both clients before stopping, so no further page callbacks reach this activity,
        // such as an error that would open a second error screen.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.stopLoading();
    }

    @Override
    protected void onResumed() {
    }

    @Override
    protected void onServicesReady() {
    	// NOP
    }

    @Override
    public void onDeviceSelected(DeviceSummary device) {
    	// Waits 2000 ms, then loads the page from the selected device's host.
    	loadUrl(getDeviceHost(device), 2000);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait unless the resource flag allows landscape.
        if (!getResources().getBoolean(AppResources.BoolIds.ALLOW_LANDSCAPE)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    	// A NAS_VERSION below 2, or none at all, makes play links be ignored.
    	nasVersion = getIntent().getIntExtra("NAS_VERSION", 0);
        Intent i = getIntent();
        connectToNas = i.getBooleanExtra("CONNECT_TO_NAS", false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.ACTIVITY_WEB);
        webView = (WebView) findViewById(AppResources.IdIds.WEB_VIEW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Each resource load pushes the deadline back while the page is still loading.
                startTimeout();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            	Log.i(TAG, "onPageFinished");
                markPageLoaded();
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	Log.i(TAG, "onPageStarted");
                // No-Op
            }
            @Override
            public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
            	Log.i(TAG, "onReceivedError");
            	// A reported load error is handled the same way as a timeout.
            	showErrorAndFinish();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself.
                if (url == null) return false;
                if (url.equals("about:blank")){
                	Log.i(TAG, "about:blank finish");
                    finish();
                    return true;
                }
                Log.i(TAG, "shouldOverrideUrlLoading url=" + url);
                // Play links are ignored for a NAS version below 2. A missing player app or one
                // older than level 2 brings up the download dialog instead.
                if (url.startsWith(APP_SCHEME_PREFIX)) {
                	// DLNAのバージョンが1の場合、無視する
                	if (nasVersion < 2) return true;

                	// Play for SEの有無・バージョンをチェック
                    if(PlayAppHelper.getPlayAppLevel(WebActivity.this) < 2){ // 3.0.0(300000) 未満
                    	PlayAppHelper.showDownloadDialog(WebActivity.this);
                    	return true;
                    }

                    // URLの形式をチェック
                    // 正しくなければ無視する
                	Uri uri = Uri.parse(url);
                    // Only the play authority launches the player; any other authority, or none,
                    // falls through to return false and the WebView loads the URL itself.
                    if(uri.getAuthority() != null){
                    	if(uri.getAuthority().equals(AUTHORITY_PLAY)){
                    		String udn = uri.getQueryParameter(EXTRA_UDN);
                    		String objectId = uri.getQueryParameter(EXTRA_OBJECT_ID);
                    		launchPlayApp(udn, objectId);
                    		return true;
                    	}
                    }
                } else if (url.startsWith(URL_PREFIX)) {
                	try {
                        String externalUrl = url.substring(URL_PREFIX.length());
                        // If nothing follows the prefix, false is returned and the URL is left to
                        // the WebView.
                        if (externalUrl == null || externalUrl.isEmpty()) return false;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                        // Adding the browsable category and clearing the component and selector
                        // keeps the intent implicit, so only apps that accept browsable links
                        // handle it.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
        	            startActivity(intent);
                        return true;
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						return true;
					}
				}
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            	// NOP
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
          		// NOP
            }
        });

        startConnectionFragment();
        startUploadService();
        // The setting_url extra is used as the host part of the address, loaded right away; a
        // missing extra loads nothing.
        loadUrl(getIntent().getStringExtra(EXTRA_SETTING_URL), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the clients on destroy keeps late page callbacks from running.
        clearWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never navigates the WebView's history; it always asks whether to exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog(this);
            return true;
        }
        // Other keys return false without calling the superclass handler.
        return false;
    }

    @Override
    public void onPause() {
        // Stops the timeout while the activity is paused. timeoutPosted stays true, so onResume
        // starts a full 30 seconds again.
        getHandler().removeCallbacks(timeoutTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        uploadPending = false;
        if (timeoutPosted) {
            startTimeout();
        }
    }

}

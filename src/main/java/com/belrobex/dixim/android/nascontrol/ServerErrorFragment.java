package com.belrobex.dixim.android.nascontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ServerErrorFragment extends androidx.fragment.app.d_2 {
    @Override
    public View A0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole screen is a bare WebView that loads the bundled server_error.html asset; no
        // layout is inflated.
        WebView webView = new WebView(j());
        webView.loadUrl("file:///android_asset/server_error.html");
        return webView;
    }

    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);
    }
}

/*
 * Shows a bundled HTML error page by returning a newly built WebView as the fragment's entire
 * view; onCreate adds nothing beyond the base behaviour.
 */
package com.belrobex.dixim.android.nascontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ServerErrorFragment extends androidx.fragment.app.Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is built from the host activity, so this needs the fragment to be attached
        // when the view is created.
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/server_error.html");
        return webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

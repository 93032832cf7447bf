package com.belrobex.dixim.android.upnp.controlpoint.helper;

/**
 * Holds the listener of one search capabilities request; it cannot change after construction.
 */
public class SearchCapabilitiesCallback {
    private UploadListener listener;

    public SearchCapabilitiesCallback(UploadListener listener) {
        this.listener = listener;
    }

    public UploadListener getListener() {
        return listener;
    }
}

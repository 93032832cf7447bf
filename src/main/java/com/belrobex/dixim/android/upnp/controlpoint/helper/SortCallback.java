package com.belrobex.dixim.android.upnp.controlpoint.helper;

/**
 * Holds the listener of one sort capabilities request; it cannot change after construction.
 */
public class SortCallback {
    private DownloadListener listener;

    public SortCallback(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadListener getListener() {
        return listener;
    }
}

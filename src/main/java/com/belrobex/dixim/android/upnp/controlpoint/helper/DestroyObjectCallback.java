package com.belrobex.dixim.android.upnp.controlpoint.helper;

/**
 * Holds the listener of one destroy object request; it cannot change after construction.
 */
public class DestroyObjectCallback {
    private BrowseListener listener;

    public DestroyObjectCallback(BrowseListener listener) {
        this.listener = listener;
    }

    public BrowseListener getListener() {
        return listener;
    }
}

package com.belrobex.dixim.android.upnp.controlpoint.helper;

/**
 * Pairs a search request with the listener for its result; neither can change after construction.
 */
public class SearchCallback {
    private SearchRequest request;
    private DeviceListener listener;

    public SearchCallback(SearchRequest request, DeviceListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public SearchRequest getRequest() {
        return request;
    }

    public DeviceListener getListener() {
        return listener;
    }
}

/*
 * Carries the arguments of one ContentDirectory Search action to the code that issues it. The
 * constructor stores them as given and each getter returns its field unchanged, with no checking
 * or defaults.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

/**
 * A ContentDirectory Search request. Every value is fixed at construction.
 */
public class SearchRequest {
    private String deviceId;
    private String containerId;
    private String searchCriteria;
    private String filter;
    /**
     * Stored as passed: the constructor does not reject negative values, so any range rule is left
     * to the code that sends the request.
     */
    private int startIndex;
    private int requestedCount;
    private String sortCriteria;

    public SearchRequest(String deviceId, String containerId, String searchCriteria, String filter,
            int startIndex, int requestedCount, String sortCriteria) {
        this.deviceId = deviceId;
        this.containerId = containerId;
        this.searchCriteria = searchCriteria;
        this.filter = filter;
        this.startIndex = startIndex;
        this.requestedCount = requestedCount;
        this.sortCriteria = sortCriteria;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getSearchCriteria() {
        return searchCriteria;
    }

    public String getFilter() {
        return filter;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getRequestedCount() {
        return requestedCount;
    }

    public String getSortCriteria() {
        return sortCriteria;
    }
}

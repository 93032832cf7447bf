/*
 * Serializable playlist source carrying a content-provider query, meaning its URI, selection,
 * arguments and sort order, together with a server udn, a container id and child ids for
 * CdsBrowsePlayList.
 */
package com.belrobex.dixim.android.util;

import android.net.Uri;

import com.belrobex.dixim.android.cdsbrowse.BrowseQuery;

import java.util.List;

public class CdsProviderContainer extends PlaybackItem {

	private static final long serialVersionUID = -7346434335512612757L;
	private final String objectId;
	private final String title2;
	private final String[] columns;
	private final String upnpClass;
	private final String date;
	private final String uriString;
	private final List<String> childIds;
	private final String udn2;

	/**
	 * The base title and udn are empty strings; getObjectId returns serverUdn, getServerUdn
	 * returns containerId and getContainerId returns objectId.
	 */
	public CdsProviderContainer(BrowseQuery query, int index, int total, List<String> childIds) {
		super(index, total, "", "");
		this.objectId = query.serverUdn;
		this.udn2 = query.containerId;
		this.title2 = query.objectId;
		this.date = query.selection;
		this.columns = query.selectionArgs;
		this.upnpClass = query.sortOrder;
		// Kept as a string because android.net.Uri is not Serializable; getUri parses a new Uri on
		// each call.
		this.uriString = query.uri.toString();
		this.childIds = childIds;
	}

	@Override
	public String getTypeName() {
		return "cdsBrowseProviderContainer";
	}

	public List<String> getChildIds() {
		return this.childIds;
	}

	public String getObjectId() {
		return this.objectId;
	}

	public String getContainerId() {
		return this.title2;
	}

	public String getSelection() {
		return this.date;
	}

	public String[] getSelectionArgs() {
		return this.columns;
	}

	public String getSortOrder() {
		return this.upnpClass;
	}

	public String getServerUdn() {
		return this.udn2;
	}

	public Uri getUri() {
		return Uri.parse(this.uriString);
	}
}

/*
 * Serializable playlist source tagged "browseContainer"; BrowseRequestPlayList takes its udn as
 * the action of every browse request it sends.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

public class BrowseContainerItem extends PlaybackItem implements Serializable {

	private static final long serialVersionUID = -7058571474001616033L;

	public BrowseContainerItem(int index, int total, String title, String udn) {
		super(index, total, title, udn);
	}

	@Override
	public String getTypeName() {
		return "browseContainer";
	}
}

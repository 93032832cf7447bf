/*
 * Serializable base for playlist sources, holding a position, a total, a title and a udn, with
 * only the position changeable afterwards; each subclass names itself through getTypeName.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

public abstract class PlaybackItem implements Serializable {

	private static final long serialVersionUID = 8081864550788307657L;
	private int index;
	private int total;
	private String title;
	/**
	 * PhotoPlayList and BrowseRequestPlayList use this udn as the Intent action for their
	 * requests.
	 */
	private String udn;

	public PlaybackItem(int index, int total, String title, String udn) {
		this.index = index;
		this.total = total;
		this.title = title;
		this.udn = udn;
	}

	public String getUdn() {
		return udn;
	}

	public int getIndex() {
		return this.index;
	}

	public String getTitle() {
		return this.title;
	}

	public int getTotal() {
		return this.total;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public abstract String getTypeName();
}

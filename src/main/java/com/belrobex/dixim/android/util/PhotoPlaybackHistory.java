/*
 * Serializable playlist source tagged "photoPlaybackHistory", holding only the index, total, title
 * and udn kept by PlaybackItem.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

public class PhotoPlaybackHistory extends PlaybackItem implements Serializable {

	private static final long serialVersionUID = 4565416323648733683L;

	public PhotoPlaybackHistory(int index, int total, String title, String udn) {
		super(index, total, title, udn);
	}

	@Override
	public String getTypeName() {
		return "photoPlaybackHistory";
	}
}

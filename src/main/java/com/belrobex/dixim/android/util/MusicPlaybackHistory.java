/*
 * Serializable playlist source tagged "musicPlaybackHistory", holding only the index, total, title
 * and udn kept by PlaybackItem.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

public class MusicPlaybackHistory extends PlaybackItem implements Serializable {

	private static final long serialVersionUID = -3386731165716357417L;

	public MusicPlaybackHistory(int index, int total, String title, String udn) {
		super(index, total, title, udn);
	}

	@Override
	public String getTypeName() {
		return "musicPlaybackHistory";
	}
}

/*
 * An ActionPlayList whose action string, returned by getAction, is the UDN read from the
 * VideoPlaybackHistory given to the constructor.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.os.Bundle;

public class PlaybackHistoryStore extends ActionPlayList {
	private String historyKey = null;

	public PlaybackHistoryStore(ContextWrapper context, Bundle savedInstanceState, VideoPlaybackHistory history) {
		super(context, savedInstanceState, history);
		this.historyKey = history.getUdn();
	}
	
	@Override
	protected String getAction() {
		return this.historyKey;
	}
}

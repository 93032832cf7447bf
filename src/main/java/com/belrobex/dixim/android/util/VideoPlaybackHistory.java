/*
 * Serializable playback item for video history, built from a position, an item count, a metadata
 * string and a UDN, with the type name videoPlaybackHistory.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

public class VideoPlaybackHistory extends PlaybackItem implements Serializable {
    
	private static final long serialVersionUID = -1335004741357244748L;
	
	public VideoPlaybackHistory(int position, int mediaItemCount, String metaString, String udn) {
        super(position, mediaItemCount, metaString, udn);
    }

    @Override
	public String getTypeName() {
		return "videoPlaybackHistory";
	}
}

/*
 * Loads each playlist item by sending a browse request to the inherited DMP service, under the
 * action carried in the BrowseContainerItem's udn, naming the device and parent container read
 * from the launch extras.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

public class BrowseRequestPlayList extends MediaPlayList {

	private String deviceUdn;
	private String parentId;
	private String action;

	public BrowseRequestPlayList(ContextWrapper context, Bundle extras, BrowseContainerItem container) {
		super(context, extras, container);
		this.deviceUdn = null;
		this.parentId = null;
		this.action = null;
		// Missing extras leave these fields null, and the null values are then sent with every
		// request.
		this.deviceUdn = extras.getString("deviceUdn");
		this.parentId = extras.getString("parentId");
		this.action = container.getUdn();
	}

	@Override
	protected synchronized void onLoadItem(int index) {
		try {
			if (this.dmpService == null) {
				return;
			}

			if (this.pendingRequests.contains(new Integer(index))) {
				// 同じindexの要求を発行済みの場合は再度発行しない
				return;
			}
			this.pendingRequests.add(new Integer(index));

			final Intent requestIntent = new Intent(this.action);
			requestIntent.putExtra("deviceUdn", this.deviceUdn);
			requestIntent.putExtra("parentId", this.parentId);
			requestIntent.putExtra("index", index);
			// The sortCriteria extra carries the inherited browseContainer value, not a field of
			// this class.
			requestIntent.putExtra("sortCriteria", this.browseContainer);
			requestIntent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", this.ratingOption);
			requestIntent.putExtra("select_res_for_dmr", this.continuous);

			this.dmpService.browseRequest(requestIntent, this.browseListener);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

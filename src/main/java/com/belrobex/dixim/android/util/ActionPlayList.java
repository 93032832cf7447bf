/*
 * Base for playlists that load each item by sending a browse request Intent, under an action
 * chosen by the subclass, to the inherited DMP service, with replies going to the inherited browse
 * listener.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

public abstract class ActionPlayList extends MediaPlayList {

	public ActionPlayList(ContextWrapper context, Bundle extras, PlaybackItem container) {
		super(context, extras, container);
	}

	protected abstract String getAction();

	/**
	 * Synchronized so the check and add on pendingRequests cannot interleave for one index; with
	 * no service the request is dropped, checked exceptions are logged and swallowed, and runtime
	 * ones are rethrown.
	 */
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

			Intent requestIntent = new Intent(getAction());
			requestIntent.putExtra("index", index);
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

/*
 * ActionPlayList whose request action is the udn of the PhotoPlaybackHistory it was built with,
 * captured once in the constructor.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.os.Bundle;

public class PhotoPlayList extends ActionPlayList {

	private String action = null;

	public PhotoPlayList(ContextWrapper context, Bundle extras, PhotoPlaybackHistory container) {
		super(context, extras, container);
		this.action = container.getUdn();
	}

	@Override
	protected String getAction() {
		return this.action;
	}
}

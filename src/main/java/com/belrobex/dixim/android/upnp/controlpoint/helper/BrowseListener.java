/*
 * Callback interface that receives a BrowseEvent through onBrowse.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface BrowseListener extends EventListener {
	public void onBrowse(final BrowseEvent event);
}

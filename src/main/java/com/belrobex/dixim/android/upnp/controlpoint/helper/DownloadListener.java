/*
 * Callback interface that receives a DownloadEvent through onDownload.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface DownloadListener extends EventListener {
	public void onDownload(DownloadEvent event);
}

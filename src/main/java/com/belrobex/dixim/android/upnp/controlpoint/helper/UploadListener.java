/*
 * Callback interface that receives an UploadEvent through onUpload.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface UploadListener extends EventListener {
	public void onUpload(UploadEvent event);
}

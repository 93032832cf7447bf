/*
 * Callback interface with four handlers, one each for ActionEvent, ErrorEvent, FlagEvent and
 * ResultEvent.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface ServiceListener extends EventListener {
	public void onAction(ActionEvent event);
	public void onError(ErrorEvent event);
	public void onFlag(FlagEvent event);
	public void onResult(ResultEvent event);
}

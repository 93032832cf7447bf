/*
 * Callback interface with five handlers, one each for MediaEvent, MetadataEvent, StateEvent,
 * StatusEvent and SearchEvent; an implementer must supply all five.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface MediaListener extends EventListener {
	public void onMedia(final MediaEvent event);
	public void onMetadata(final MetadataEvent event);
	public void onState(final StateEvent event);
	public void onStatus(final StatusEvent event);
	public void onSearch(final SearchEvent event);
}

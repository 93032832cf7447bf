/*
 * Helper for the fallback case: show calls the listener's onStop, hide calls its onStart, and
 * release does nothing.
 */
package com.belrobex.dixim.android.util;

class PresentationListenerAdapter extends PresentationHelper {

	private PresentationListener listener;

	public PresentationListenerAdapter(PresentationListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		listener.onStop();
	}

	@Override
	public void hide() {
		listener.onStart();
	}

	@Override
	public void release() {
		// Nothing to release
	}

}

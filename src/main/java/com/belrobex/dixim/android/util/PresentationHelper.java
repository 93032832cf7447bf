/*
 * Declares abstract show, hide and release, plus two factory methods. create returns an
 * ExternalDisplayHelper built from the listener and from a PresentationFactory that makes and
 * dismisses Presentation windows for a Display. createFallback ignores the context and wraps only
 * the listener in a PresentationListenerAdapter.
 */
package com.belrobex.dixim.android.util;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public abstract class PresentationHelper {

	public static PresentationHelper create(Context context, PresentationListener listener, PresentationFactory factory) {
		return new ExternalDisplayHelper(context, listener, factory);
	}

	public static PresentationHelper createFallback(Context context, PresentationListener listener) {
		return new PresentationListenerAdapter(listener);
	}

	public interface PresentationListener {

		public void onShow();
		public void onHide();

		public void onStart();
		public void onStop();
	}

	public interface PresentationFactory {

		public Presentation createPresentation(Display display);
		public void dismissPresentation(Presentation presentation);
	}

	abstract public void show();
	abstract public void hide();

	abstract public void release();

}

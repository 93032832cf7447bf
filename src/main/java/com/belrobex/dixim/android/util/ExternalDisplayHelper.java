/*
 * Keeps one Presentation on whatever display the media router's selected live-video route offers,
 * and reports changes through the PresentationListener. hide() attaches the route callback, clears
 * the stopped flag and refreshes. refreshPresentation dismisses a presentation left on a stale
 * display, shows one on the newly selected display, and ends with onStart if one is up or onHide
 * if not. show() detaches the callback and sets stopped, then reports onStop while a presentation
 * remains and onShow otherwise. The presentation field and the stopped flag are shared with the
 * dismiss listener created in showPresentation.
 */
package com.belrobex.dixim.android.util;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRouter;
import android.media.MediaRouter.RouteInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class ExternalDisplayHelper extends PresentationHelper {
	private static final String TAG = "ExternalDisplayHelper";
	private MediaRouter mediaRouter;
	private Presentation presentation;
	private PresentationListener callbacks;
	private PresentationFactory presentationFactory;
	private MediaRouter.SimpleCallback routeCallback;
	/**
	 * Set by show() and cleared by hide(); while it is set, a matching dismissal clears the field
	 * but fires no listener callbacks.
	 */
	private boolean stopped;

	public ExternalDisplayHelper(Context context, PresentationListener callbacks, PresentationFactory presentationFactory) {
		this.callbacks = callbacks;
		this.presentationFactory = presentationFactory;
		this.stopped = false;

		// Selection changes are filtered to the live-video type, but a presentation-display change
		// on any route triggers a refresh.
		this.routeCallback = 
				new MediaRouter.SimpleCallback() {
			@Override
			public void onRouteSelected(MediaRouter router, int type, RouteInfo info) {
				if(type == MediaRouter.ROUTE_TYPE_LIVE_VIDEO) {
					refreshPresentation();
				}
			}

			@Override
			public void onRouteUnselected(MediaRouter router, int type, RouteInfo info) {
				if(type == MediaRouter.ROUTE_TYPE_LIVE_VIDEO) {
					refreshPresentation();
				}
			}

			@Override
			public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo info) {
				refreshPresentation();
			}
		};
		
        this.mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
	}

	/**
	 * The factory's result is stored before showing; a null result, or a display removed before
	 * show() that throws InvalidDisplayException, leaves the field null.
	 */
	private void showPresentation(Display display) {
		presentation = presentationFactory.createPresentation(display);
		if (presentation == null) {
			return;
		}

		presentation.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				Presentation dismissedPresentation = (Presentation) dialog;
				
				// A dismissal of a presentation that has already been replaced must not clear the
				// current one, so only a match resets the field and reports onStop then onHide.
				if(presentation == dismissedPresentation) {
					presentation = null;
					
					if(!stopped) {
						onDisplayConnected();
						onPresentationHidden();
					}
				}
				
				// The factory is told about every dismissal, whether the presentation was current
				// or stale.
				presentationFactory.dismissPresentation(dismissedPresentation);
			}
		});

		try {
			presentation.show();
		} catch (WindowManager.InvalidDisplayException e) {
			Log.w(TAG, "Couldn't show presentation!  Display was removed in "
					+ "the meantime.", e);
			presentation = null;
		}
	}

	/**
	 * Null when no live-video route is selected or the selected route has no presentation display.
	 */
	private Display getSelectedDisplay() {
	    RouteInfo rr = this.mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
	    if(rr != null) {
	        return rr.getPresentationDisplay();
	    }

	    return null;
	}
	
	private void onPresentationHidden() {
		callbacks.onHide();
	}
	
	private void onPresentationShown() {
		callbacks.onStart();
	}
	
	/**
	 * Reports state without touching the presentation: onStop while one is up, onShow when none
	 * is.
	 */
	private void updatePresentation() {
		if(presentation != null) {
			this.onDisplayConnected();
		} else {
			this.onDisplayDisconnected();
		}
	}
	
	private void onDisplayDisconnected() {
		callbacks.onShow();
	}
	
	private void onDisplayConnected() {
		callbacks.onStop();
	}
	
	private void refreshPresentation() {
	    final Display selectedDisplay = getSelectedDisplay();
	    // The presentation is compared to the selected display by identity, so a null selection
	    // also dismisses it; clearing the field lets the next step show a new one.
	    if (presentation != null && presentation.getDisplay() != selectedDisplay) {
	        presentation.dismiss();
	        presentation = null;
	    }
	    if (presentation == null && selectedDisplay != null) {
	        // onShow fires before the attempt, so it is reported even when showPresentation ends
	        // with no presentation.
	        onDisplayDisconnected();
	        showPresentation(selectedDisplay);
	    }
	    // The final state decides the report, so a refresh that changes nothing still fires
	    // onStart or onHide.
	    if (presentation != null) {
	    	onPresentationShown();
	    } else {
	    	onPresentationHidden();
	    }
	}
	
	@Override
	public void show() {
		// Detaching first means no later route event can show a presentation again until hide() is
		// called.
		this.mediaRouter.removeCallback(this.routeCallback);
		this.stopped = true;
		
		this.updatePresentation();
	}

	@Override
	public void hide() {
		// Registers for live-video routes, then refreshes at once so the current selection applies
		// without waiting for a route event.
		this.mediaRouter.addCallback(
		        MediaRouter.ROUTE_TYPE_LIVE_VIDEO, 
		        this.routeCallback);

		this.stopped = false;
		
		this.refreshPresentation();
	}

	@Override
	public void release() {
		if(this.presentation != null) {
	        this.presentation.dismiss();
	        this.presentation = null;
		}
	}
}

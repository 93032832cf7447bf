/*
 * Activity base class that binds a set of named services and reports when they are ready.
 * Subclasses register services with addService, and onPostCreate binds them all. Each
 * onServiceConnected rechecks every binding, and once none is still waiting for a binder,
 * onAllBound runs and onStartReady or onResumeReady are posted to the handler if the activity is
 * started or resumed. While ready stays true, later onStart and onResume calls post them too, and
 * onDestroy unbinds everything and resets the state.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceBindingActivity extends Activity {

	// mechanism to bind to services
	private class ServiceBinding implements ServiceConnection {

		private ServiceBindingActivity activity = ServiceBindingActivity.this;

		private IBinder binder = null;

		private Intent intent;
		private boolean autoStart;
		/**
		 * bound records that bindService was attempted even if it returned false, so unbind still
		 * releases it; connected holds bindService's result until a disconnect.
		 */
		private boolean bound = false;

		private boolean connected = false;

		public ServiceBinding( Intent intent, boolean autoStart ) {
			this.intent = intent;
			this.autoStart = autoStart;
		}

		/**
		 * Does nothing once bound or connected; with autoStart the service is started first, and a
		 * null from startService leaves it unbound and returns false.
		 */
		public boolean bind() {
			if ( !bound && !connected && intent != null ) {
				if ( autoStart ) {
					ComponentName name = this.activity.startService( intent );

					if ( null == name ) {
						return connected;
					}
				}

				bound = true;
				connected = this.activity.bindService( intent, this, BIND_AUTO_CREATE );
			}

			return connected;
		}

		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			this.binder = binder;
			// The binder is kept even while finishing, but the readiness check is skipped.
			if ( activity.isFinishing() ) {
				return;
			}

			// check if all bound
			activity.checkAllBound();
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			// bound stays true, so onDestroy still calls unbindService for this connection.
			binder = null;
			connected = false;
			if ( activity.isFinishing() ) {
				return;
			}
			activity.onServiceLost( name );
		}

		public IBinder getBinder() {
			return this.binder;
		}

		public boolean isConnected() {
			return this.connected;
		}

		public void unbind() {
			if ( bound ) {
				activity.unbindService( this );

				binder = null;
				bound = false;
				connected = false;
			}
		}

	}

	private Map<String, ServiceBinding> bindings = new ConcurrentHashMap<String, ServiceBinding>();
	private boolean servicesBound = false;
	private Handler handler = new Handler();
	private boolean paused = true;
	private boolean ready = false;
	private boolean started = false;
	private boolean resumed = false;

	// callback for when all bindings resolved
	protected void onAllBound() {
	}

	// callback posted to the handler once the services are ready
	// while the activity is started
	protected void onStartReady() {
	}

	// callback posted to the handler once the services are ready
	// while the activity is resumed
	protected void onResumeReady() {
	}

	// callback when service lost
	protected void onServiceLost( ComponentName name ) {
	}

	private void bindServices() {
		// bind to each service in the list
		for ( ServiceBinding s : bindings.values() ) {
			s.bind();
		}

		servicesBound = true;
	}

	/**
	 * Only a binding whose bindService succeeded but has no binder yet holds back readiness;
	 * bindings whose bind call failed are not waited for.
	 */
	private void checkAllBound() {
		for ( ServiceBinding s : bindings.values() ) {
			if ( s.isConnected() && s.getBinder() == null ) {
				return;
			}
		}
		// all connected/bound
		onAllBound();
		if ( started ) {
			getHandler().post( new ActivityRunnable( this ) {
				@Override
				protected void onActivityReady() {
					onStartReady();
				}

			} );
		}
		if ( resumed ) {
			getHandler().post( new ActivityRunnable( this ) {
				@Override
				public void onActivityReady() {
					onResumeReady();
				}
			} );
		}
		// From here on, each onStart and onResume posts its ready callback itself.
		ready = true;
	}

	/**
	 * Returns null for a null or empty name, an unknown name, or a service whose binder has not
	 * arrived or was lost.
	 */
	public final IBinder getBinder( String serviceName ) {
		if ( serviceName == null || serviceName.isEmpty() ) {
			return null;
		}

		ServiceBinding service = bindings.get( serviceName );

		if ( service == null ) {
			return null;
		}

		return service.getBinder();
	}

	// get handler which is bound to main thread
	public final Handler getHandler() {
		return handler;
	}


	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Accepted only before onPostCreate binds the services; reusing a name replaces the earlier,
	 * still unbound entry.
	 */
	public final boolean addService( String serviceName, Intent intent, boolean autoStart ) {
		if ( servicesBound ) {
			return false;
		}
		if ( serviceName == null || serviceName.isEmpty() || intent == null ) {
			return false;
		}
		ServiceBinding binding = new ServiceBinding( intent, autoStart );
		bindings.put( serviceName, binding );
		return true;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		ready = false;
		started = false;
		resumed = false;
	}

	@Override
	protected void onPause() {
		resumed = false;
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if ( ready ) {
			// Posting runs onResumeReady after this lifecycle call returns instead of inside it.
			getHandler().post( new ActivityRunnable( this ) {
				@Override
				protected void onActivityReady() {
					onResumeReady();
				}
			} );
		}
		resumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if ( ready ) {
			getHandler().post( new ActivityRunnable( this ) {
				@Override
				protected void onActivityReady() {
					onStartReady();
				}
			} );
		}
		started = true;
	}

	@Override
	protected void onStop() {
		started = false;
		super.onStop();
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState ) {
		super.onPostCreate( savedInstanceState );
		bindServices();

		if ( bindings.isEmpty() ) {
			// none had to bind, so checkAllBound() was never called
			checkAllBound();
		}
	}

	@Override
	protected void onDestroy() {
		// unbind all services
		for ( ServiceBinding s : bindings.values() ) {
			s.unbind();
		}

		// Clearing the map and servicesBound lets addService accept services again.
		bindings.clear();
		ready = false;
		servicesBound = false;

		super.onDestroy();
	}

}

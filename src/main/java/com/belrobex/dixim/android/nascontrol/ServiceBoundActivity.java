/*
 * Base activity that binds a set of keyed services and tells subclasses when they are usable.
 * Subclasses call registerService during onCreate; a task posted from onCreate then binds every
 * registration, and after that no more can be added. Once every binding that reported bound has a
 * binder, onServicesReady runs and any pending onStarted or onResumed callbacks are posted to the
 * handler; later onStart and onResume calls post them directly. onDestroy unbinds everything and
 * clears the map.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.belrobex.dixim.android.nascontrol.util.ActivityTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceBoundActivity extends PermissionActivity {
	private Map<String, ServiceBinding> services = new ConcurrentHashMap<String, ServiceBinding>();
	/**
	 * Set once bindServices has run; from then on registerService refuses new entries.
	 */
	private boolean bound = false;
	private Handler handler = new Handler();
	private boolean paused = true;
	private boolean servicesConnected = false;
	private boolean started = false;
	private boolean resumed = false;

	/**
	 * One registration: connect() starts the service first when asked, then binds, and the binder
	 * arrives later through onServiceConnected.
	 */
	private class ServiceBinding implements ServiceConnection {
		private ServiceBoundActivity activity;
		private Intent intent;
		private boolean startFirst;

		private IBinder binder = null;
		private boolean bindRequested = false;
		private boolean bound = false;

		public ServiceBinding(Intent intent, boolean startFirst) {
			this.activity = ServiceBoundActivity.this;
			this.intent = intent;
			this.startFirst = startFirst;
		}

		/**
		 * Returns the current bound flag without acting once a bind was requested or when there is
		 * no intent; if startService returns null it also returns early without marking the
		 * request, so a later call can retry.
		 */
		public boolean connect() {
			if (this.bindRequested) {
				return bound;
			}

			if (this.bound) {
				return bound;
			}

			if (this.intent == null) {
				return bound;
			}

			if (this.startFirst) {
				ComponentName res = activity.startService(intent);

				if (res == null) {
					return bound;
				}
			}
			
			bindRequested = true;
			bound = activity.bindService(intent, this, BIND_AUTO_CREATE);
			return bound;
		}

		public IBinder getBinder() {
			return binder;
		}

		public boolean isBound() {
			return bound;
		}

		/**
		 * Unbinds only when a bind was requested, so a second call, or a call on a binding that
		 * never connected, does nothing.
		 */
		public void disconnect() {
			if (bindRequested) {
				activity.unbindService(this);

				binder = null;
				bindRequested = false;
				bound = false;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = service;

			if (activity.isFinishing()) {
				return;
			}

			activity.checkAllConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			bound = false;

			// Skips the subclass callback while finishing, since the activity is being torn down.
			if (activity.isFinishing()) {
				return;
			}

			activity.onServiceLost(name);
		}
	}


	private void bindServices() {
		for (ServiceBinding binding : services.values()) {
			binding.connect();
		}

		bound = true;
		checkAllConnected();
	}

	/**
	 * Bindings whose bind failed are ignored, so with no bound services readiness is reported at
	 * once. The check runs again on each later connection, so onServicesReady can be called more
	 * than once.
	 */
	private void checkAllConnected() {
		for (ServiceBinding binding : services.values()) {
			if (binding.isBound()) {
				if (binding.getBinder() == null) {
					return;
				}
			}
		}

		onServicesReady();

		// Catches up on an onStart or onResume that happened before the services were ready.
		if (started) {
			getHandler().post(new ActivityTask(this) {
				@Override
				protected void execute() {
					onStarted();
				}
			});
		}

		if (resumed) {
			getHandler().post(new ActivityTask(this) {
				@Override
				public void execute() {
					onResumed();
				}
			});
		}

		servicesConnected = true;
	}

	protected abstract void onServicesReady();
	protected abstract void onServiceLost(ComponentName name);
	protected abstract void onStarted();
	protected abstract void onResumed();

	@Override
	protected RefreshMode getRefreshMode() {
		return RefreshMode.ON_CONTENTS_CHANGED;
	}

	public final IBinder getServiceBinder(String key) {
		if (key == null || key.isEmpty()) {
			return null;
		}

		ServiceBinding binding = services.get(key);
		if (binding == null) {
			return null;
		}

		IBinder binder = binding.getBinder();
		return binder;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final Handler getHandler() {
		return handler;
	}

	public final boolean registerService(String key, Intent intent, boolean startFirst) {
		if (bound) {
			return false;
		}

		if (key == null || key.isEmpty()) {
			return false;
		}

		if (intent == null) {
			return false;
		}

		services.put(key, new ServiceBinding(intent, startFirst));

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		servicesConnected = false;
		started = false;
		resumed = false;

		// Posted rather than run now so that a subclass's onCreate, which continues after
		// super.onCreate returns, can still register its services before bound becomes true.
		getHandler().post(new ActivityTask(this) {
			@Override
			protected void execute() {
				bindServices();
			}
		});
	}

	@Override
	protected void onDestroy() {
		for (ServiceBinding binding : services.values()) {
			binding.disconnect();
		}

		services.clear();
		servicesConnected = false;
		bound = false;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		resumed = false;
		this.paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.paused = false;

		// Posted only when services are already connected; otherwise checkAllConnected posts it
		// later, using the resumed flag.
		if (servicesConnected) {
			getHandler().post(new ActivityTask(this) {
				@Override
				protected void execute() {
					onResumed();
				}
			});
		}

		resumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (servicesConnected) {
			getHandler().post(new ActivityTask(this) {
				@Override
				protected void execute() {
					onStarted();
				}
			});
		}

		started = true;
	}

	@Override
	protected void onStop() {
		started = false;
		super.onStop();
	}
}

/*
 * Registers the app's services with ServiceBoundActivity and offers typed accessors for them: the
 * device manager, the UPnP device, an mDNS service and a remote-access service. It calls
 * addBinding on the mDNS service when started and removeBinding on stop. Each accessor returns
 * null until its service has connected.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ext.SdkExtensions;
import android.util.Log;

import com.belrobex.dixim.android.definitions.RemoteAccessConfig;
import com.belrobex.dixim.android.nascontrol.mdns.MDNSService;
import com.belrobex.dixim.android.nascontrol.mdns.NsdService;
import com.belrobex.dixim.android.nascontrol.mdns.NsdService2;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;

public abstract class ServiceHostActivity extends ServiceBoundActivity {
	private String mdnsServiceName = null;
	
	private void bindCoreServices() {
		Intent intent;

		// Device Manager
		intent = new Intent().setClass(this, DeviceManagerService.class);
		registerService(DeviceManagerService.class.getName(), intent, false);

		// UPnP Device
		intent = new Intent().setClass(this, UpnpDeviceService.class);
		registerService(UpnpDeviceService.class.getName(), intent, false);
	}

	@Override
	protected void onStarted() {
		MDNSService mdnsService = getMdnsService();

		if (mdnsService != null) {
			mdnsService.addBinding();
		}

	}

	/**
	 * The cast relies on the service returning its local MDNSServiceBinder; the result is null
	 * before connection.
	 */
	protected MDNSService getMdnsService() {
		IBinder binder = getServiceBinder(mdnsServiceName);

		if (binder == null) {
			return null;
		}

		MDNSService.MDNSServiceBinder b = (MDNSService.MDNSServiceBinder)binder;
		MDNSService service = b.getService();
		return service;
	}

	public final IRemoteAccessService getRemoteAccessService() {
		IBinder binder = getServiceBinder("com.belrobex.dixim.android.remoteaccess.RemoteAccessPlusService");

		if (binder == null) {
			return null;
		}

		// Goes through the AIDL Stub, so the binder may belong to another process, unlike the
		// direct casts used for the other services.
		return IRemoteAccessService.Stub.asInterface(binder);
	}

	public final UpnpDeviceService.IUpnpDeviceServiceImpl getUpnpService() {
		IBinder binder = getServiceBinder(UpnpDeviceService.class.getName());

		if (binder == null)
			return null;

		return (UpnpDeviceService.IUpnpDeviceServiceImpl)binder;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent;

		// Registrations must follow super.onCreate, whose posted bind task runs only after this
		// method returns; registerService rejects anything added after binding.
		super.onCreate(savedInstanceState);

		bindCoreServices();

		// SdkExtensions exists only from API 30, so the SDK_INT test must come first. Devices
		// passing both checks use NsdService2 and the rest use NsdService, and the chosen class
		// name is kept as the lookup key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU) >= 7) {
			mdnsServiceName = NsdService2.class.getName();
			intent = new Intent().setClass(this, NsdService2.class);
		}
		else {
			mdnsServiceName = NsdService.class.getName();
			intent = new Intent().setClass(this, NsdService.class);
		}

		// Only this service is started before binding, so it keeps running apart from the bind.
		registerService(mdnsServiceName, intent, true);

		// Register RemoteAccess+ service
		intent = new Intent().setClassName(RemoteAccessConfig.authority, "com.belrobex.dixim.android.remoteaccess.RemoteAccessPlusService");
		registerService("com.belrobex.dixim.android.remoteaccess.RemoteAccessPlusService", intent, false);

	}

	@Override
	protected void onStop() {
		Log.i("WithMDNSServiceActivity", "onStop");
		MDNSService mdnsService = getMdnsService();

		if (mdnsService != null) {
			mdnsService.removeBinding();
		}

		super.onStop();
	}
}

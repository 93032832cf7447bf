/*
 * Registers or unregisters this device with a DTCP+ capable media server. compute binds the
 * remote-access register service, fetches the server's device description and waits for the
 * binding. It then finds the X_DtcpPlus control URL and hands it to handleControlUrl, which each
 * factory-made subclass implements as registration or unregistration. Registration reads the
 * server's RSRegiSocket, sends a prepare action, runs the local DTCP registration through the
 * bound service and sends the resulting hash in a register action; unregistration sends the local
 * id hash. The service binding is released when compute ends, whatever the outcome.
 */
package com.belrobex.dixim.android.dtcpplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

public abstract class DtcpRegistrationTask extends CancellableTask<Document> {
	private final URL url;
	private final String serviceType;
	private final Context context;
	/**
	 * Has a count of one and is released by the first onServiceConnected; compute waits on it
	 * before any call that uses registerService.
	 */
	private CountDownLatch connectedLatch;
	private IDtcpRemoteAccessRegister registerService;
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stores the proxy before counting down, so compute sees it once the latch opens.
			registerService = IDtcpRemoteAccessRegister.Stub.asInterface(service);
			connectedLatch.countDown();
		};
		
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, later register or hash calls receive a null service.
			registerService = null;
		};
	};
	
	public DtcpRegistrationTask(Context context, URL url,
			String serviceType) {
		this.url = url;
		this.serviceType = serviceType;
		this.context = context;
		this.connectedLatch = new CountDownLatch(1);
	}
	
	public static DtcpRegistrationTask createRegistration(Context context, URL url,
			final String serviceType,
			final String authIdString,
			final String v1Id, final String v2Id) {
		return new DtcpRegistrationTask(context, url, serviceType) {
			@Override
			protected void handleControlUrl(ServiceControlInfo info, Document deviceDoc)
					throws Exception {
				String id = selectRegistrationId(info.getServiceType(), v1Id, v2Id);
				registerDevice(info.getControlUrl(), info.getServiceType(), id, 
						deviceDoc, authIdString);
			}
		};
	}
	
	public static DtcpRegistrationTask createUnregistration(Context context, URL url,
			String serviceType,
			final String v1Id, final String v2Id) {
		return new DtcpRegistrationTask(context, url, serviceType) {
			
			@Override
			protected void handleControlUrl(ServiceControlInfo info, Document deviceDoc)
					throws Exception {
				String id = selectRegistrationId(info.getServiceType(), v1Id, v2Id);
				unregisterDevice(info.getControlUrl(), info.getServiceType(), id);
			}
		};
	}
	
	/**
	 * The DLPA service type takes the V2 id, and any other type takes the V1 id. For example, a
	 * server that offers only the DLPA type, with v2Id null, fails with DLPA V2 not supported.
	 */
	private static String selectRegistrationId(String serviceType, String v1Id, String v2Id)
			throws DtcpPlusException {
		if ("urn:schemas-dlpa-jp:service:X_DtcpPlus:".equals(serviceType)) {
			if (v2Id == null) {
				throw new DtcpPlusException("DLPA V2 not supported.");
			}
			return v2Id;
		}
		else {
			if (v1Id == null) {
				throw new DtcpPlusException("DLPA V1 not supported.");
			}
			return v1Id;
		}
	}
	
	@Override
	public Document compute()
			throws Exception {
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName(com.belrobex.dixim.android.definitions.RemoteAccessConfig.settingsAuthority, "com.belrobex.dixim.android.remoteaccess.DtcpRemoteAccessRegisterService");
		// Binding starts first, so the service can connect while the description is downloaded.
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		try {
			Document deviceDoc = callCancellable(new ControlDocumentCall(url));
			// Waits up to 10 seconds in total for onServiceConnected; a timeout fails the task
			// before the server's control URL is used.
			if (!connectedLatch.await(10000, TimeUnit.MILLISECONDS)) {
				throw new DtcpPlusException("connect IDtcpRemoteAccessRegister service failed.");
			}

			// this.serviceType is the media server type used to locate the device in the
			// description, while the info carries the DTCP+ service type that was found.
			handleControlUrl(ServiceControlInfo.fromDocument(url, serviceType, deviceDoc), deviceDoc);
			return deviceDoc;
		} finally {
			// Unbinds on every path, including a timeout and cancellation.
			context.unbindService(serviceConnection);
		}
	}
	
	protected abstract void handleControlUrl(ServiceControlInfo info, Document document)
			throws Exception;
	
	protected void registerDevice(URL url, String serviceType, String id,
			Document deviceDoc, String authenticationIdString)
			throws Exception {
		if (id == null) {
			throw new DtcpPlusException("device Id is null");
		}
		
		UpnpDeviceParser parser = new UpnpDeviceParser();
		// The RSRegiSocket is looked up under both the media server type and the DTCP+ service
		// type that was found.
		String regiSocket =
				parser.getRegiSocket(this.serviceType, deviceDoc, serviceType);
		if (regiSocket == null) {
			throw new DtcpPlusException("RSRegiSocket not found.");
		}

                // Only the first comma-separated entry is used, split at colons. For
                // host:5000,other:6000 the address is host and the port is 5000; an entry without
                // a colon fails.
                String[] regiSocketArray = regiSocket.split(",");
		String[] elements = regiSocketArray[0].split(":");
		if (elements.length < 2) {
			throw new DtcpPlusException();
		}
		String ipAddress = elements[0];
		int port;
		try {
			port = Integer.parseInt(elements[1]);
		}
		catch (NumberFormatException e) {
			throw new DtcpPlusException("RSRegiSocket parse failed.", e);
		}
		
		// The DiXiM type prepares with version 2, for example
		// urn:schemas-belrobex-com:service:X_DtcpPlus:2. DLPA prepares with version 1.
		int version = "urn:schemas-belrobex-com:service:X_DtcpPlus:".equals(serviceType)
				? 2
				: 1;
		// Appends the version to the base type, so the belrobex type ends in :2 and any other type
		// ends in :1.
		String versionSpecificServiceType = serviceType + version;
		
		ServiceActionCall prepareCall =
				new ServiceActionCall(DtcpPlusServiceAction.prepareRegistration(versionSpecificServiceType), url);
		try {
			callCancellable(prepareCall);
		}
		catch (HttpStatusException e) {
			// A 404 reply to the prepare action is ignored only for the belrobex type, and
			// registration then continues; every other failure stops here.
			if (!"urn:schemas-belrobex-com:service:X_DtcpPlus:".equals(serviceType)
					|| (e.getErrorCode() != 404)) {
				throw e;
			}
		}
		
		// The bound service performs the DTCP registration against the RSRegiSocket host and port,
		// and returns the local device id hash used here as the authentication id.
		String authenticationId =
				callCancellable(new RegisterDeviceCall(registerService, ipAddress, port));
		// The register action always uses the version 1 type, whatever version the prepare action
		// used.
		callCancellable(new ServiceActionCall(
				DtcpPlusServiceAction.registerDevice(serviceType + "1", id,
						authenticationIdString, authenticationId), url));
	}
	
	protected void unregisterDevice(URL url, String serviceType, String id)
			throws Exception {
		if (id == null) {
			throw new DtcpPlusException("device Id is null");
		}
		
		// The local device id hash identifies this device to the server when it unregisters.
		String hashString = callCancellable(new RegisterIdHashCall(registerService));
		
		callCancellable(new ServiceActionCall(
				DtcpPlusServiceAction.unregisterDevice(serviceType + "1", id, hashString),
				url));
	}
}

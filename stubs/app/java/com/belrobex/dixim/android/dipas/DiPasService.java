/*
 * Stand-in for the DiPas licence service, which fronts the maker's licence server (not available
 * here). It is bound by class name from remoteaccess.RemoteAccessService and
 * remoteaccess.drag.DragCPDaemonService and serves IDiPasService. It always refuses: this device
 * holds no licence, so fetchCurrentDeviceLicenses answers with an empty licence list,
 * getCurrentDeviceLicenses is empty, and the DLPA device ID carries no keys. It has no setting,
 * and nothing can make it answer otherwise.
 */
package com.belrobex.dixim.android.dipas;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class DiPasService extends Service {

	private final IDiPasService.Stub binder = new IDiPasService.Stub() {
		@Override
		public void fetchCurrentDeviceLicenses(IDiPasServiceListener listener) throws RemoteException {
			Bundle results = new Bundle();
			results.putParcelableArrayList(BundleResults.DEVICE_LICENSE_LIST_KEY,
					new ArrayList<DeviceLicense>());
			listener.onCompletion(results, false);
		}

		@Override
		public DeviceId getDlpaDeviceID() {
			return new DeviceId(null, null);
		}

		@Override
		public List<DeviceLicense> getCurrentDeviceLicenses() {
			return new ArrayList<DeviceLicense>();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

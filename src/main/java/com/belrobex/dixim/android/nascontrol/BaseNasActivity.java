package com.belrobex.dixim.android.nascontrol;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.nascontrol.dtcpplus.RegistrationNotifications;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.DeviceLookup;
import com.belrobex.dixim.android.util.DeviceProviderQueries;
import com.belrobex.dixim.android.util.DeviceSummary;

import java.net.URL;
import java.util.List;

/**
 * Base activity class for activities which work with NAS.
 */
public abstract class BaseNasActivity extends ServiceHostActivity implements
        ConnectionFragment.OnConnectionListener {

    /**
     * Listener interface to report a connection status to clients.
     */
    public interface ConnectionListener {

        /**
         * Tells client that the device is connected.
         * 
         * @param deviceSummary Connected device
         */
        public abstract void onConnected(DeviceSummary deviceSummary);

        /**
         * Tells client that connect operation failed.
         * 
         * @param deviceSummary Device connection for which failed
         */
        public abstract void onConnectFailed(DeviceSummary deviceSummary);

        /**
         * Tells client that connect failed because of client's start up error.
         * 
         * @param startupErrorType Start up error of DRAG+
         * @param connectErrorType NAT type error of DRAG+
         * @param deviceSummary Device connection to for which failed.
         * 
         * @see ConnectionFragment
         */
        public abstract void onStartupError(int startupErrorType, int connectErrorType,
                DeviceSummary deviceSummary);

        /**
         * Tells client that connect failed.
         * 
         * @param errorType Connection result code
         * @param dragCpError Error code reported by DRAG+
         * @param deviceSummary Device connection to for which failed.
         * 
         * @see ConnectionFragment
         */
        public abstract void onConnectError(int errorType, int dragCpError, DeviceSummary deviceSummary);
    }

    /**
     * Key string to store connected UDN.
     */
    protected final static String CONNECTED_UDN_KEY = "connectedDragdUdn";

    /**
     * Keeps UDN of connected DRAG+ while BaseNasActivity.
     */
    protected String connectedUdn = null;

    /**
     * A listener which reports connection status to activity.
     */
    protected ConnectionListener connectionListener = null;

    /**
     * True when an upload is pending.
     */
    protected boolean uploadPending = false;

    /**
     * Disconnects all.
     * 
     * @return true if any device was disconnected.
     */
    private boolean disconnectDragPlusAll() {
        // With no UPnP service, nothing is disconnected and connectedUdn keeps its previous value.
        UpnpDeviceService.IUpnpDeviceServiceImpl upnpImpl = getUpnpService();

        if (upnpImpl == null) {
            Log.e(NasDetailActivity.class.getSimpleName(),
                    "disconnectDragPlusAll() IUpnpDeviceServiceImpl is null.");

            return false;
        }

        // isUploadIdle is true when an upload is pending but the upload service is not running,
        // and also when asking the service throws. Devices are disconnected only in those cases.
        boolean pendingUpload = isUploadIdle();

        boolean pendingConstruction = false;

        try {
            IRemoteAccessService nas = getRemoteAccessService();

            // With no remote access service, connectedUdn is not updated.
            if (nas == null) {
                Log.e(NasDetailActivity.class.getSimpleName(),
                        "disconnectDragPlusAll() IRemoteAccessService is null.");

                return false;
            }

            List<String> deviceList = upnpImpl.getDeviceList();

            ContentResolver resolver = getContentResolver();

            // connectedUdn is set for every connected device, even when nothing is disconnected.
            // With several connected devices, the last one in the list wins.
            for (String udnBase : deviceList) {
                if (DeviceProviderQueries.isConnected(resolver, udnBase)) {
                    String udn = DeviceProviderQueries.findUdn(resolver, udnBase);

                    if (udn != null) {
                        if (pendingUpload) {
                            nas.disconnect(udn);

                            pendingConstruction = true;
                        }

                        // Keep connected UDN.
                        connectedUdn = udn;
                    }
                }
            }

            // True only if at least one disconnect call was made.
            return pendingConstruction;

        } catch (RemoteException e) {
            e.printStackTrace();

            // A RemoteException stops the loop. Devices already disconnected still count, and
            // later devices are left connected.
            return pendingConstruction;
        }
    }

    /**
     * Gets UploadService instance.
     * 
     * @return UploadService instance. Null on error.
     */
    private IUploadService getUploadService() {
        // The key must match the name startUploadService registers under.
        IBinder binder = getServiceBinder(IUploadService.class.getName());

        if (binder == null) {
            return null;
        }

        return IUploadService.Stub.asInterface(binder);
    }

    /**
     * Returns true when upload is in idle; also true on remote error.
     */
    private boolean isUploadIdle() {
        IUploadService uploadService = getUploadService();

        try {
            // Short-circuit: the upload service is queried only while an upload is pending.
            // Otherwise this returns false without touching it.
            return isUploadPending() && (uploadService == null || !uploadService.isRunning());

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Reached only after a RemoteException, so a failed query counts as idle.
        return true;
    }

    @Override
    protected void onResumed() {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * @see com.belrobex.dixim.android.nascontrol.ConnectionFragment.OnConnectionListener#onConnected(com.belrobex.dixim.android.util.DeviceSummary)
     */
    @Override
    public void onConnected(DeviceSummary device) {
        // A registered listener replaces the default toast. The early return keeps both from being
        // shown.
        if (connectionListener != null) {
            connectionListener.onConnected(device);
            return;
        }

        // Reports result by a toast message.
        String format = getString(AppResources.StringIds.connected_to_device);
        String message = String.format(format, device.getFriendlyName());
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onServicesReady() {
        // Do nothing; onResume() calls reconnect().
    }

    /*
     * (non-Javadoc)
     * @see com.belrobex.dixim.android.nascontrol.ConnectionFragment.OnConnectionListener#onConnectFailed(com.belrobex.dixim.android.util.DeviceSummary)
     */
    @Override
    public void onConnectFailed(DeviceSummary device) {
        // With no listener, a failed connect is not reported to the user.
        if (connectionListener != null) {
            connectionListener.onConnectFailed(device);
            return;
        }
    }

    @Override
    protected void onServiceLost(ComponentName name) {
        // Do nothing; onResume() calls reconnect().
    }

    /*
     * (non-Javadoc)
     * @see com.belrobex.dixim.android.nascontrol.ConnectionFragment.OnConnectionListener#onStartupError(int, int, com.belrobex.dixim.android.util.DeviceSummary)
     */
    @Override
    public void onStartupError(int startupErrorType, int connectErrorType, DeviceSummary deviceSummary) {
        if (connectionListener != null) {
            connectionListener.onStartupError(startupErrorType, connectErrorType, deviceSummary);
            return;
        }

        // createNotificationForStatus may return null, and then nothing is shown.
        AlertDialogFragment dialog = RegistrationNotifications.createNotificationForStatus(
                this, startupErrorType, connectErrorType);
        if (dialog != null) {
            dialog.showDialog(getSupportFragmentManager());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.belrobex.dixim.android.nascontrol.ConnectionFragment.OnConnectionListener#onConnectError(int, int, com.belrobex.dixim.android.util.DeviceSummary)
     */
    @Override
    public void onConnectError(int errorType, int dragCpError, DeviceSummary deviceSummary) {
        if (connectionListener != null) {
            connectionListener.onConnectError(errorType, dragCpError, deviceSummary);
            return;
        }

        // Reports result by an error dialog.
        ConnectionFragment fragment = getConnectionFragment();
        fragment.reportConnectError(deviceSummary, errorType, dragCpError, null);
    }

    /**
     * Reconnect to DRAG+.
     * 
     * @param udn UDN of the device.
     * @return false on error.
     */
    protected boolean reconnect(String udn) {
        // A null or empty UDN means nothing was saved. The false return only makes onResume log a
        // warning.
        if (udn == null || udn.isEmpty()) {
            return false;
        }

        ContentResolver resolver = getContentResolver();

        // Check if DRAG+ is alive.
        if (DeviceProviderQueries.isConnected(resolver, udn)) {
            return true;
        }

        Cursor cursor = null;

        try {
            // Do reconnect.
            cursor = DeviceProviderQueries.queryDeviceDetails(resolver, udn);

            // Only a non-null cursor with no rows stops here. The finally block still closes it.
            if (cursor != null && !cursor.moveToFirst()) {
                return false;
            }

            DeviceLookup.ServerDeviceInfo deviceSummary = DeviceProviderQueries.readDeviceInfo(cursor);

            ConnectionFragment fragment = getConnectionFragment();
            // connect only starts the asynchronous startup wait. A true return means the request
            // was issued, not that the device connected.
            fragment.connect(deviceSummary);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Extracts host name from URL string.
     * 
     * @param url URL string
     * @return Authority of the URL; null on error.
     */
    public String getHostFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        try {
            return new URL(url).getAuthority();
        } catch (Exception e) {
            // do nothing
        }

        return null;
    }

    /**
     * Gets connected UDN.
     */
    public String getConnectedUdn() {
        return connectedUdn;
    }

    /**
     * Gets host name corresponding to given device.
     * 
     * @param deviceSummary
     * @return Null if device is not found.
     */
    public String getDeviceHost(DeviceSummary deviceSummary) {
        ContentResolver resolver = getContentResolver();

        // The device UDN is mapped to its NAS UDN first, because the UPnP service is looked up by
        // the NAS UDN.
        String nasUdn = DeviceProviderQueries.findNasUdn(resolver, deviceSummary.getUdn());

        if (nasUdn == null) {
            return null;
        }

        UpnpDeviceService.IUpnpDeviceServiceImpl upnpImpl = getUpnpService();

        if (upnpImpl == null) {
            return null;
        }

        DmpDevice dmpDevice = upnpImpl.getUpnpDeviceInfo(nasUdn);

        if (dmpDevice == null) {
            return null;
        }

        // A device without a presentationURL property yields null through getHostFromUrl.
        String url = dmpDevice.getProperty("presentationURL");

        return getHostFromUrl(url);
    }

    /**
     * Gets ConnectionFragment.
     * 
     * @return Null if it is not added.
     */
    public ConnectionFragment getConnectionFragment() {
        return (ConnectionFragment) getSupportFragmentManager().findFragmentByTag(ConnectionFragment.class.getName());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the UDN that onSaveInstanceState stored after disconnecting. A fresh start has
        // nothing to reconnect.
        if (savedInstanceState != null) {
            connectedUdn = savedInstanceState.getString(CONNECTED_UDN_KEY);
        } else {
            connectedUdn = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Try reconnect to DRAG+.
        if (!reconnect(connectedUdn)) {
            Log.w(BaseNasActivity.class.getSimpleName(), "Reconnect faild.");
        }

        // Cleares UDN.
        connectedUdn = null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Disconnects DRAG+.
        disconnectDragPlusAll();

        // Keeps connected UDN.
        if (connectedUdn != null) {
            outState.putString(CONNECTED_UDN_KEY, connectedUdn);
        }
    }

    /**
     * Puts ConnectionFragment.
     */
    protected void startConnectionFragment() {
        ConnectionFragment fragment = new ConnectionFragment();

        // The tag must equal the name getConnectionFragment looks up.
        getSupportFragmentManager().beginTransaction()
                .add(fragment,
                        ConnectionFragment.class.getName())
                .commit();
    }

    protected void startUploadService() {
        // The intent action and the registry key both use the IUploadService class name, which
        // getUploadService uses to find the binder.
        Intent intent = new Intent(IUploadService.class.getName());
        intent.setClass(this, UploadService.class);

        registerService(IUploadService.class.getName(), intent, false);
    }

    /**
     * True when an upload is pending.
     * 
     * @return True when an upload is pending.
     */
    protected boolean isUploadPending() {
        return uploadPending;
    }

    /**
     * Sets whether an upload is pending.
     * 
     * @param uploadPending True when an upload is pending.
     */
    protected void setUploadPending(boolean uploadPending) {
        this.uploadPending = uploadPending;
    }

    /**
     * Sets the listener which reports connection device status to UI.
     * 
     * @param connectionListener
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }
}

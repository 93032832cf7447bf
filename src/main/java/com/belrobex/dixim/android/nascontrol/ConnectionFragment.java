package com.belrobex.dixim.android.nascontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belrobex.dixim.android.definitions.WebUrls;
import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.nascontrol.dtcpplus.RegistrationNotifications;
import com.belrobex.dixim.android.nascontrol.util.WolSender;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.remoteaccess.RemoteAccessConnection;
import com.belrobex.dixim.android.remoteaccess.WolInfo;
import com.belrobex.dixim.android.util.ActivityRunnable;
import com.belrobex.dixim.android.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.BroadcastUtils;
import com.belrobex.dixim.android.util.DeveloperOptions;
import com.belrobex.dixim.android.util.DeviceProviderQueries;
import com.belrobex.dixim.android.util.DeviceSummary;
import com.belrobex.dixim.android.util.ProgressDialogFragment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Activities that use this class as embedded Fragment must implement
 * {@link ConnectionFragment.OnConnectionListener}.
 */
public class ConnectionFragment extends Fragment {

    /**
     * No error.
     */
    public static final int ERROR_NONE = -1;

    /**
     * Connect is pending, waiting for connection confirmation.
     */
    public static final int CONNECT_STATE_WAITING = 1;

    /**
     * Connect is cancelled.
     */
    public static final int CONNECT_STATE_CANCELLED = 2;

    /**
     * Connect failed.
     */
    public static final int CONNECT_STATE_FAILED = 3;

    /**
     * DRAG+ startup is waiting.
     */
    public static final int STARTUP_STATE_WAITING = 1;

    /**
     * DRAG+ startup failed.
     */
    public static final int STARTUP_STATE_FAILED = 3;

    /**
     * basic connect timeout in MSeconds
     */
    private static final long CONNECT_TIMEOUT_MS = 30000;

    /**
     * Callback invoked when an error dialog ends.
     */
    public interface ActionCallback {
        /**
         * Called when the alert dialog ends.
         */
        void onAction();
    }

    /**
     * Listener interface to report result of connection. One of on... methods
     * is called after connection was done.
     */
    interface OnConnectionListener {

        /**
         * Call this method when device is successfully connected.
         * 
         * @param deviceSummary DeviceSummary of connected device.
         */
        void onConnected(DeviceSummary deviceSummary);

        /**
         * Call this method when connection failed.
         * 
         * @param deviceSummary DeviceSummary of device to which was connected.
         */
        void onConnectFailed(DeviceSummary deviceSummary);

        /**
         * Call this method when DRAG+ can't start for some reasons (auth or nat
         * type).
         * 
         * @param startStatus Startup error of DRAG+
         * @param errorType NAT type error of DRAG+
         * @param deviceSummary DeviceSummary of device to connect.
         */
        void onStartupError(int startStatus, int errorType, DeviceSummary deviceSummary);

        /**
         * Call this method when connection failed.
         * 
         * @param errorType Connection result code
         * @param dragCpError Error code reported by DRAG+
         * @param deviceSummary DeviceSummary of device to connect.
         */
        void onConnectError(int errorType, int dragCpError, DeviceSummary deviceSummary);

        /**
         * Called when a device has been selected to work with.
         * 
         * @param deviceSummary DeviceSummary of the selected device.
         */
        void onDeviceSelected(DeviceSummary deviceSummary);
    }

    /**
     * Dialog that will be shown during connection.
     */
    public static class ConnectingDialog extends ProgressDialogFragment {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // activeDialog is static and shared by every ConnectionFragment. It is cleared on
            // dismiss so startConnect can show a new one.
            super.onDismiss(dialog);

            // Clear this object.
            activeDialog = null;
        }
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate for ACTION_JOIN only. A join for the pending device ends the wait
            // as connected.
            if (NasConstants.ACTION_JOIN.equals(intent.getAction())) {
                onConnectionStatus(intent);
            }
        }
    };

    /**
     * Handle to use internal message loop.
     */
    private Handler handler = new Handler();;

    /**
     * AsyncTask to handle connect request.
     */
    private ConnectTask connectTask = null;

    /**
     * Currently pending connection device summary.
     */
    private DeviceSummary pendingConnection = null;

    /**
     * Latest error code from DRAG+.
     */
    private int errorCode = 0;

    /**
     * A progress dialog that is currently displayed.
     */
    public static ProgressDialogFragment activeDialog = null;

    /**
     * A dialog that is currently displayed.
     */
    private AlertDialogFragment currentDialog = null;

    /**
     * Mother service host.
     */
    private ServiceHostActivity host;

    /**
     * Gets string of dialog title.
     * 
     * @param context Context object cannot be null
     * @return String of dialog title
     */
    private static String getDialogTitle(Context context) {
        return context.getString(AppResources.StringIds.remote_access_dialog_title);
    }

    /**
     * Gets error message of connection error.
     * 
     * @param context Context object cannot be null
     * @param errorCode Error code returned by connect request.
     * @param udn UDN string of connecting NAS.
     * @return Error message to be displayed.
     */
    private static String getErrorMessage(Context context, int errorCode, String udn) {
        int stringId = 0;

        // Only 404, 403, 606, 486 and 488 have their own fixed messages. 604 is formatted with the
        // UDN, and any other code gets the default message.
        switch (errorCode) {
        case 404:
            stringId = AppResources.StringIds.dragcp_error_404;
            break;

        case 403:
            stringId = AppResources.StringIds.dragcp_error_403;
            break;

        case 606:
            stringId = AppResources.StringIds.dragcp_error_606;
            break;

        case 486:
            stringId = AppResources.StringIds.dragcp_error_486;
            break;

        case 488:
            stringId = AppResources.StringIds.dragcp_error_488;
            break;

        case 604:
        {
            return context.getString(AppResources.StringIds.dragcp_error_604, udn);
        }

        default:
            return context.getString(AppResources.StringIds.dragcp_error_default);
        }

        return context.getString(stringId);
    }

    /**
     * Gets authentication information status of DRAG+.
     * 
     * @return 0 if it is not available
     */
    private int getAuthInfoStatus() {
        // A missing service and a RemoteException both give 0, the same value as "not available".
        IRemoteAccessService remote = getRemoteService();
        if (remote == null) {
            return 0;
        }
        try {
            return remote.getAuthInfoStatus();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Gets connection state of DRAG+.
     * 
     * @return connection state; 0 if it is not available
     */
    private int getDragCpConnectionState() {
        IRemoteAccessService remote = getRemoteService();
        if (remote == null) {
            return 0;
        }
        try {
            // 0 means no state yet. StartupWaitTask keeps polling until this is non-zero.
            return remote.getDragCPConnectionState();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Gets NAT type error code of DRAG+.
     * 
     * @return Error code of DRAG+; ConnectionFragment#ERROR_NONE if it is not
     *         available.
     */
    private int getDragCpNatTypeError() {
        IRemoteAccessService remote = getRemoteService();
        if (remote == null) {
            return ERROR_NONE;
        }
        try {
            // Callers compare this against 0, so ERROR_NONE (-1) from a missing service or a
            // failed call counts as an error there.
            return remote.getDragCpNatTypeError();
        } catch (RemoteException e) {
            return ERROR_NONE;
        }
    }

    /**
     * Gets DRAG + Startup error code in DRAG+ process.
     *
     * @return Error code of DRAG+; ConnectionFragment#ERROR_NONE if it is not
     *         available.
     */
    public int getDragCpStartupError() {
        IRemoteAccessService remote = getRemoteService();
        if (remote == null) {
            return ERROR_NONE;
        }
        try {
            return remote.getDragCpStartupError();
        } catch (RemoteException e) {
            return ERROR_NONE;
        }
    }

    /**
     * Gets Handler to use internal message loop.
     */
    private Handler getHandler() {
        return handler;
    }

    /**
     * Gets OnConnectionListener.
     */
    private OnConnectionListener getListener() {
        // getTargetFragment() wins when non-null, otherwise the activity is used. onCreate has already checked that
        // whichever is used implements OnConnectionListener, so the casts hold.
        Fragment fragment = getTargetFragment();

        if (fragment != null) {
            return (OnConnectionListener) fragment;
        }

        return (OnConnectionListener) getActivity();
    }

    /**
     * Gets connected IRemoteAccessService.
     */
    private IRemoteAccessService getRemoteService() {
        // host is set in onAttach and cleared in onDetach. Outside that window every service getter here
        // returns null.
        return host == null ? null : host.getRemoteAccessService();
    }

    /**
     * Gets IRemoteAccessService used to connect to the given device.
     */
    private IRemoteAccessService getRemoteServiceFor(DeviceSummary deviceSummary) {
        // The device is not consulted, so every device uses the same service.
        return getRemoteService();
    }

    /**
     * Gets the UpnpDeviceService implementation.
     * 
     * @return The UpnpDeviceService implementation.
     */
    private UpnpDeviceService.IUpnpDeviceServiceImpl getUpnpService() {
        return host == null ? null : host.getUpnpService();
    }

    /**
     * @param nasUdn
     * @param deviceUdn
     * @return true if the nasUdn is another name of deviceUdn
     */
    private boolean isSameUdn(String nasUdn, String deviceUdn) {
        // Requires an attached activity. The comparison ignores case.
        ContentResolver resolver = getActivity().getContentResolver();
        String udn = DeviceProviderQueries.findNasUdn(resolver, deviceUdn);
        if (udn == null) {
            return false;
        }
        return udn.equalsIgnoreCase(nasUdn);
    }

    /**
     * Checks if the device is available.
     * 
     * @param deviceUrn Device UDN.
     * @return True if the device is valid.
     */
    private boolean isDeviceAuthorized(String deviceUrn) {
        // True only when the provider maps the UDN to a NAS UDN and the UPnP service holds a valid
        // device under that NAS UDN.
        ContentResolver resolver = getActivity().getContentResolver();

        String nasUdn = DeviceProviderQueries.findNasUdn(resolver, deviceUrn);

        if (nasUdn == null) {
            return false;
        }

        UpnpDeviceService.IUpnpDeviceServiceImpl upnpImpl = getUpnpService();

        if (upnpImpl == null) {
            return false;
        }

        DmpDevice dmpDevice = upnpImpl.getUpnpDeviceInfo(nasUdn);

        if (dmpDevice == null || !dmpDevice.isValid()) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the device is available.
     *
     * @param deviceUrn Device UDN.
     * @return True if the device is valid.
     */
    private boolean isDeviceConnectable(String deviceUrn) {
        // Unlike isDeviceAuthorized, this looks up the UDN directly, with no NAS UDN mapping.
        UpnpDeviceService.IUpnpDeviceServiceImpl upnpImpl = getUpnpService();
        if (upnpImpl == null) {
            return false;
        }
        DmpDevice dmpDevice = upnpImpl.getUpnpDeviceInfo(deviceUrn);
        if (dmpDevice == null || !dmpDevice.isValid()) {
            return false;
        }
        return true;
    }

    /**
     * Checks activity is alive or not
     * 
     * @return true if this activity is not alive now
     */
    private boolean isActivityGone() {
        Activity activity = getActivity();

        // A detached fragment, where getActivity is null, counts as gone.
        return activity == null || activity.isFinishing();
    }

    /**
     * Checks if a connection fails by device.
     * 
     * @param intent intent object
     */
    private void onConnectionStatus(Intent intent) {
        if (!isAdded()) {
            return;
        }

        // Do nothing if no connection is pending.
        if (pendingConnection == null) {
            return;
        }

        // Broadcasts without a "udn" extra, or for another device, are ignored. Either the exact
        // UDN or its NAS UDN mapping must match.
        String deviceUdn = intent.getStringExtra("udn");

        // check if the UDN is for pendingConnection
        if (deviceUdn != null) {
            if (deviceUdn.equalsIgnoreCase(pendingConnection.getUdn()) ||
                    isSameUdn(deviceUdn, pendingConnection.getUdn())) {
                // Pending
                DeviceSummary joined = pendingConnection;
                // Cleared before notifying so the timeout runnable posted in onConnectResult finds
                // nothing and does not report the device again.
                pendingConnection = null;

                notifyConnected(joined);
            }
        }
    }

    /**
     * Reports that a connection was successfully established.
     * 
     * @param deviceSummary DeviceSummary of connected device.
     */
    private void notifyConnected(DeviceSummary deviceSummary) {
        dismissActiveDialog();

        // Fires event to the parent activity.
        OnConnectionListener listener = getListener();
        listener.onConnected(deviceSummary);
    }

    /**
     * Reports that a connection was not established.
     * 
     * @param deviceSummary DeviceSummary of the device to connect.
     */
    private void notifyFailed(DeviceSummary deviceSummary) {
        // Calls disconnect on the remote service for this UDN before reporting. With no service
        // this step is skipped.
        disconnectDevice(deviceSummary.getUdn());

        dismissActiveDialog();

        OnConnectionListener listener = getListener();
        listener.onConnectFailed(deviceSummary);
    }

    /**
     * Reports that a connection failed with an error.
     *
     * @param deviceSummary DeviceSummary of not applicable NAS.
     * @param errorType Connection result code
     */
    private void notifyError(DeviceSummary deviceSummary, int errorType) {
        disconnectDevice(deviceSummary.getUdn());

        dismissActiveDialog();

        OnConnectionListener listener = getListener();

        // errorCode is the value the last ConnectTask recorded. It is reset to 0 only when a new
        // connect starts.
        listener.onConnectError(errorType, errorCode, deviceSummary);
    }

    /**
     * Disconnects the device.
     * 
     * @param udn UDN of the device.
     */
    private void disconnectDevice(String udn) {
        IRemoteAccessService remote = getRemoteService();
        if (remote == null) {
            return;
        }
        try {
            remote.disconnect(udn);
        } catch (RemoteException e) {
            DeveloperOptions.logException(e);
        }
    }

    /**
     * Called when the ConnectTask finishes.
     * 
     * @param deviceSummary DeviceSummary of the device for which had executed the ConnectTask.
     * @param result Connection result
     */
    private void onConnectResult(DeviceSummary deviceSummary, int result) {
        // Do nothing if the fragment is not alive.
        if (!isAdded()) {
            return;
        }

        // WAITING with the device not yet authorized waits for either an ACTION_JOIN broadcast or
        // a 30000 ms timeout. WAITING with the device already authorized is reported as connected.
        // CANCELLED is reported as failed. Any other result, including -1 and 0, is reported as
        // an error.
        if (result == CONNECT_STATE_WAITING && !isDeviceAuthorized(deviceSummary.getUdn())) {
            pendingConnection = deviceSummary;

            // Post timeout task, dropping any timeout left from an earlier wait.
            getHandler().removeCallbacksAndMessages(null);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable is not removed when the wait ends early, so it checks
                    // pendingConnection again before acting.
                    if (isAdded() && pendingConnection != null) {
                        retryPendingConnect();
                    }
                }
            }, CONNECT_TIMEOUT_MS);
        } else {
            if (result == CONNECT_STATE_WAITING) {
                notifyConnected(deviceSummary);
            } else if (result == CONNECT_STATE_CANCELLED) {
                notifyFailed(deviceSummary);
            } else {
                notifyError(deviceSummary, result);
            }
        }
    }

    /**
     * Shows an error dialog.
     * 
     * @param errorType Connection result code
     */
    public void reportConnectError(DeviceSummary deviceSummary, int errorType, int dragCpError, ActionCallback callback) {
        // show warning dialog
        showConnectError(deviceSummary, errorType, dragCpError, callback);
    }

    /**
     * Shows a dialog for the authentication information status.
     * 
     * @param errorType Authentication information status
     */
    private void showStartupDialog(int errorType, DeviceSummary device, boolean checkStartup) {
        // Dismisses already-active dialog.
        dismissCurrentDialog();

        currentDialog = new AlertDialogFragment();

        // Only status 1 sets a message. Any other value shows the dialog without one.
        if (errorType == 1) {
            currentDialog.message = getString(AppResources.StringIds.auth_info_status_message);
        }

        final boolean waitForStartup = checkStartup;
        // When checkStartup is true, closing the dialog restarts the whole startup wait.
        // handleStartupError passes false.
        currentDialog.finishAction = new Runnable() {
            @Override
            public void run() {
                // Starts the wait task again if requested.
                if (waitForStartup && !isActivityGone()) {
                    waitForStartup(device);
                }
            }
        };

        currentDialog.showDialog(getParentFragmentManager());
    }

    /**
     * Shows an error dialog.
     * 
     * @param deviceSummary DeviceSummary of the device for which the connection was failed.
     * @param errorType Connection result code
     * @param dragCpError Error code reported by DRAG+
     * @param callback ActionCallback that is called when the alert dialog ends.
     */
    private void showConnectError(DeviceSummary deviceSummary, int errorType, int dragCpError, final ActionCallback callback) {
        // Dismisses already-active dialog.
        dismissCurrentDialog();

        final String udn = deviceSummary.getUdn();
        String nasUdn = deviceSummary.getNasSettingUdn();

        int startupError = getDragCpStartupError();
        int natTypeError = getDragCpNatTypeError();

        // For -2 the order is startup error, then NAT type error, then a generic warning. A
        // missing service makes both getters return -1, so the first branch is taken.
        if (errorType == -2) {
            if (startupError != 0) {
                currentDialog = RegistrationNotifications.createNotificationForCode(
                        getActivity(), startupError);
            } else if (natTypeError != 0) {
                currentDialog = RegistrationNotifications.createRequestNotification(
                        getActivity(), natTypeError);
            } else {
                // 1 when the remote access service is not available, otherwise 2.
                int warningCode = getRemoteService() == null ? 1 : 2;
                currentDialog = buildStartupErrorDialog(getActivity(), warningCode);
            }
        } else {
            // The NAS setting UDN is passed because only code 604 formats it into the message.
            currentDialog = buildErrorDialog(getActivity(), errorType, dragCpError, nasUdn);
            // A box that is not found may be asleep: once its error is read, offer to wake it.
            if (errorType == -3 && dragCpError == 404 && hasWolInfo(udn)) {
                final AlertDialogFragment confirmWol = buildConfirmWolDialog(getActivity(), udn);
                currentDialog.dismissAction = new Runnable() {
                    @Override
                    public void run() {
                        confirmWol.showDialog(getParentFragmentManager());
                    }
                };
            }
        }
        // With no callback, finishAction stays as the builder left it.
        if (callback != null) {
            currentDialog.finishAction = new Runnable() {
                @Override
                public void run() {
                    callback.onAction();
                }
            };
        }
        currentDialog.showDialog(getParentFragmentManager());
    }

    /**
     * Starts connecting to remote device.
     * 
     * @param deviceSummary DeviceSummary of a device to connect.
     */

    private void startConnect(DeviceSummary deviceSummary) {
        String udn = deviceSummary.getUdn();
        String nasUdn = deviceSummary.getNasSettingUdn();
        // A null UDN, or a device the UPnP service already holds as valid, shows the "already
        // available" toast instead of connecting.
        if (udn != null && !isDeviceConnectable(udn)) {
            // Because activeDialog is static, only one connect runs at a time across fragments. A
            // second request is dropped without notice.
            if (activeDialog != null) {
                // A dialog is active.
                // Give up to do connect.
                return;
            }

            // Reset so a DRAG+ code from an earlier attempt is not shown for this one.
            errorCode = 0;

            // Creates a new dialog and shows it.
            activeDialog = new ConnectingDialog();
            activeDialog.title = nasUdn;
            activeDialog.message = getString(AppResources.StringIds.connecting_message);
            activeDialog.showCancelButton = true;

            activeDialog.dismissAction = new Runnable() {
                @Override
                public void run() {
                    // Cancel connect.
                    cancelConnection();
                }
            };

            activeDialog.showDialog(getParentFragmentManager());

            // Connects asynchronously.
            connectTask = new ConnectTask();
            // AsyncTask.execute runs tasks one at a time, so this task starts only after any
            // running StartupWaitTask or WakeOnLanTask finishes.
            connectTask.execute(deviceSummary);
        } else {
            Toast.makeText(getActivity(), AppResources.StringIds.device_already_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * time out occurred to connect DRAG+
     */
    private void retryPendingConnect() {
        // Does not retry. The pending device is reported with error type 0, which buildErrorDialog
        // shows as the timeout message.
        if (pendingConnection != null) {
            DeviceSummary failed = pendingConnection;
            pendingConnection = null;

            notifyError(failed, 0);
        }
    }

    /**
     * Sends Wake On LAN to remote device.
     * 
     * @param udn UDN of device to wake up.
     * @return true if Wake On LAN was sent.
     * @throws RemoteException Error while remote communication.
     */
    private boolean sendWakeOnLan(String udn) throws RemoteException, UnknownHostException {
        IRemoteAccessService remote = getRemoteService();
        if (remote == null) {
            return false;
        }

        // Gets WOL information from remote service.
        WolInfo wolInfo = remote.getWolInfo(udn);

        if (wolInfo == null) {
            return false;
        }

        // Prepares WOL senders.
        InetAddress targetAddress = InetAddress.getByAddress(wolInfo.getPayload());

        // An empty list returns true without sending anything. Each entry sends three rounds, each
        // to the target address and to broadcast. Any send failure returns false, even after
        // earlier packets went out.
        for (WolInfo.MacAndPort macAndPort : wolInfo.getMacAndPorts()) {

            WolSender senderForInetAddress = new WolSender(targetAddress, macAndPort.getPort());

            WolSender senderForBroadcast = new WolSender();

            // Sends Wake On LAN. Try 3 times.
            for (int count = 0; count < 3; ++count) {
                try {
                    senderForInetAddress.send(macAndPort.getMacAddress());

                    senderForBroadcast.send(macAndPort.getMacAddress());

                } catch (WolSender.WolSendException e) {
                    e.printStackTrace();

                    return false;
                } catch (IOException e) {
                    e.printStackTrace();

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Cancels connecting.
     */
    public void cancelConnection() {
        cancelConnect();
    }

    /**
     * Cancels connecting.
     */
    private void cancelConnect() {
        // connectTask is cleared only here, so this branch also runs after a task has finished.
        // AsyncTask.cancel then has no effect, and a device still waiting for its join broadcast
        // is reported as failed.
        dismissActiveDialog();

        if (connectTask != null) {
            connectTask.cancel(true);
            connectTask = null;

            if (pendingConnection != null) {
                DeviceSummary connecting = pendingConnection;
                pendingConnection = null;

                // Report failure
                notifyFailed(connecting);
            }
        }
    }

    /**
     * Executes connect to a DRAG+ device. This method must be called when fragment is active.
     * 
     * @param deviceSummary The device to connect.
     */
    public void connect(DeviceSummary deviceSummary) {
        // Every connect goes through the startup wait first. startConnect runs only if
        // handleStartupError finds nothing to report.
        waitForStartup(deviceSummary);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must extend ServiceHostActivity, or this cast throws ClassCastException.
        host = (ServiceHostActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked here so a wrong host fails at creation, not at the first report through
        // getListener.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            // The target fragment is available.
            if (!(fragment instanceof OnConnectionListener)) {
                throw new RuntimeException(
                        "Target fragment must implements OnConnectionListener interface.");
            }
        } else {
            // the target must be the parent activity.
            if (!(getActivity() instanceof OnConnectionListener)) {
                throw new RuntimeException("Activity must implements OnConnectionListener interface.");
            }
        }

        // Paired with the unregisterReceiver call in onDestroy.
        BroadcastUtils.registerNotExported(
                requireContext(), statusReceiver, new IntentFilter(NasConstants.ACTION_JOIN));
    }

    /**
     * Cancels connecting and unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        // Runs while the receiver is still registered and before super.onDestroy. A pending device may
        // still be reported through the listener here.
        cancelConnection();

        getActivity().unregisterReceiver(statusReceiver);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // After this, getRemoteService and getUpnpService return null, so later background calls
        // degrade to their "not available" values.
        host = null;
        super.onDetach();
    }

    /**
     * Checks if WOL information of the device is available.
     */
    private boolean hasWolInfo(String udn) {
        IRemoteAccessService remote = getRemoteService();
        if (remote == null) {
            return false;
        }
        WolInfo wolInfo;
        try {
            // A RemoteException counts as no WOL information.
            wolInfo = remote.getWolInfo(udn);
        } catch (RemoteException e) {
            DeveloperOptions.logException(e);
            return false;
        }
        return wolInfo != null;
    }

    /**
     * Dismisses currently-displayed AlertDialogFragment.
     */
    private void dismissCurrentDialog() {
        if (currentDialog != null) {
            currentDialog.onDismiss(currentDialog.getDialog());

            currentDialog = null;
        }
    }

    /**
     * Dismisses currently-displayed ConnectingDialog.
     */
    private void dismissActiveDialog() {
        if (activeDialog != null) {
            // Cleared here as well as in ConnectingDialog.onDismiss, so the static field is null
            // after either path.
            activeDialog.close(false);

            activeDialog = null;
        }
    }

    /**
     * Builds an AlertDialogFragment from specified status code and context.
     * 
     * @param context Context object.
     * @param campaignId status code.
     * @return Created AlertDialogFragment.
     */
    private static AlertDialogFragment buildStartupErrorDialog(Context context, int campaignId) {
        String title = context.getString(AppResources.StringIds.connect_error_title);
        // The int argument becomes the key shown in the message view.
        String campeignId = RegistrationNotifications.raKey(campaignId);
        String message = context.getString(AppResources.StringIds.startup_error_message, getDialogTitle(context));
        String policy = context.getString(AppResources.StringIds.startup_error_button);
        final Uri linkUrl = Uri.parse(WebUrls.errorSupportUrl(campeignId));

        return MessageViewHelper.createMessageView(context, title,
                message, campeignId, policy, linkUrl);
    }

    /**
     * Builds an AlertDialogFragment.
     * 
     * @param context Context.
     * @param errorType Error type to display.
     * @param dragCpError Error status of dragcp in client.
     * @param udn UDN of the device.
     * @return Error message box.
     */
    private static AlertDialogFragment buildErrorDialog(Context context, int errorType, int dragCpError, String udn) {
        String errorMessage;
        String errorKey;
        String title = context.getString(AppResources.StringIds.connect_error_title);
        String buttonLabel = context.getString(AppResources.StringIds.connect_error_button);

        // Type 0 comes from a ConnectTask that polled until 30000 ms passed, or from the
        // pending-connection timeout. -3 carries a DRAG+ code in dragCpError. Everything else,
        // including -1, gets the generic message.
        switch (errorType) {
        case 0:
            errorKey = RegistrationNotifications.raKey(3);
            errorMessage = context.getString(AppResources.StringIds.connect_timeout_message);
            break;

        case -3:
            // error from drag cp
            errorKey = RegistrationNotifications.dragCpKey(dragCpError);
            errorMessage = getErrorMessage(context, dragCpError, udn);
            break;

        default:
            errorKey = RegistrationNotifications.raKey(-1);
            errorMessage = context.getString(AppResources.StringIds.connect_failed_message);
        }

        // The support link uses the same key that is shown in the dialog.
        Uri nasUrl = Uri.parse(WebUrls.errorSupportUrl(errorKey));

        return MessageViewHelper.createMessageView(
                context, title, errorMessage, errorKey, buttonLabel, nasUrl);
    }

    /**
     * Builds AlertDialogFragment to confirm WakeOnLan.
     * 
     * @param ac Context where the dialog is added to.
     * @param udn UDN of the device to send WOL.
     * @return Created AlertDialogFragment.
     */
    private AlertDialogFragment buildConfirmWolDialog(Context ac, final String udn) {
        AlertDialogFragment dialog = new AlertDialogFragment();

        dialog.title = getDialogTitle(ac);
        dialog.message = ac.getString(AppResources.StringIds.confirm_wake_on_lan);

        // The context must be an Activity for this cast.
        dialog.dismissAction = new ActivityRunnable((Activity) ac) {

            @Override
            public void onActivityReady() {
                WakeOnLanTask task = new WakeOnLanTask(udn);
                task.execute();
            }
        };

        dialog.positiveText = getString(android.R.string.ok);
        dialog.negativeText = getString(android.R.string.cancel);

        return dialog;
    }

    /**
     * AsyncTask to wait for DRAG+ to start up and then start connecting to
     * the device unless a startup error happened.
     */
    class StartupWaitTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Progress dialog to display.
         */
        private ProgressDialogFragment progressDialog = null;

        /**
         * DeviceSummary to connect.
         */
        private DeviceSummary device;

        /**
         * Constructs in.
         * 
         * @param startupDevice The device to connect.
         */
        public StartupWaitTask(DeviceSummary startupDevice) {
            device = startupDevice;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Waits for service to start.

            int count = 0;

            // At most 150 polls of 200 ms, i.e. 30 s, the same as CONNECT_TIMEOUT_MS. An interrupt
            // is swallowed and the loop keeps polling.
            while (count < 150) {
                if (isActivityGone()) {
                    // The activity has gone.
                    break;
                }

                int state = getDragCpConnectionState();

                if (state != 0) {
                    return state;
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Do nothing.
                }

                ++count;
            }

            // 0 means the activity went away or the wait timed out. onPostExecute does not read
            // the result; it queries the errors again.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the activity check so it is not left showing.
            if (progressDialog != null) {
                // Dismisses the progress dialog if shown.
                progressDialog.close(false);

                progressDialog = null;
            }

            if (isActivityGone()) {
                // The activity has gone.
                return;
            }

            // A startup error takes precedence. A null device shows or reports nothing further.
            if (handleStartupError(device)) {
                // Startup error happend. Do nothing.
            } else if (device != null) {
                // Starts ConnectTask.
                startConnect(device);
            }
        }

        /**
         * Shows a progress dialog with cancel button unless DRAG+ already
         * reports a connection state.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // If DRAG+ already reports a state, the first poll returns immediately and no dialog
            // is needed.
            if (getDragCpConnectionState() != 0) {
                // It's unnecessary to keep displayed.
                return;
            }

            // Shows a progress dialog with cancel button.
            progressDialog = new ProgressDialogFragment();
            progressDialog.message = getString(AppResources.StringIds.waiting_for_startup);
            progressDialog.showCancelButton = true;

            // Action to cancel.
            progressDialog.useDefaultCancelText = true;
            // Cancelling the startup wait finishes the whole activity. The background loop then
            // stops at its next isActivityGone check.
            progressDialog.dismissAction = new Runnable() {
                @Override
                public void run() {
                    if (isActivityGone()) {
                        return;
                    }

                    // Finishes the parent activity.
                    Activity activity = getActivity();
                    activity.finish();
                }
            };

            progressDialog.showDialog(getParentFragmentManager());
        }
    }

    /**
     * AsyncTask to connect to a device and report result to the UI thread on
     * completion.
     */
    private class ConnectTask extends AsyncTask<DeviceSummary, Void, Integer> {
        private DeviceSummary device = null;

        private RemoteAccessConnection connection = null;

        /**
         * Connects to remote service.
         * 
         * @param devSumm Device summary of the target device.
         * @return Connection result; -1 when the connection can't be started.
         * @throws RemoteException Error while remote communication.
         */
        private Integer connectDevice(DeviceSummary devSumm) throws RemoteException {
            // -1 when no service is available or connect returns null. onConnectResult reports it
            // as an error.
            int result = -1;

            device = devSumm;

            String udn = devSumm.getUdn();

            // Gets connectionManager from service.
            IRemoteAccessService remote = getRemoteServiceFor(devSumm);
            if (remote == null) {
                return result;
            }

            // Starts Connecting.
            connection = remote.connect(udn);

            if (connection == null) {
                return result;
            }

            long connectStartTime = System.currentTimeMillis();

            result = 0;

            // waitComplete is called with 300, so a 30000 ms budget allows about 100 polls. The
            // first non-zero result is returned at once, with its DRAG+ code stored in errorCode.
            while (System.currentTimeMillis() - connectStartTime < CONNECT_TIMEOUT_MS) {
                result = connection.waitComplete(300);
                if (result != 0) {
                    errorCode = connection.getDragCpErrorCode();
                    return result;
                }

                // Cancellation is checked only between waits, so it can lag by one wait.
                if (this.isCancelled()) {
                    // The task is cancelled.
                    result = CONNECT_STATE_CANCELLED;
                    break;
                }
            }

            // Time out or cancelled: stops connecting.
            connection.cancel();
            remote.disconnect(udn);

            return result;
        }

        @Override
        protected Integer doInBackground(DeviceSummary... params) {
            int result = -1;

            // Exactly one device is expected. Any other count gives -1.
            if (params.length != 1) {
                return result;
            }

            try {
                return connectDevice(params[0]);
            } catch (RemoteException e) {
                // Do nothing.
            }

            // A RemoteException also ends as -1.
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            connection = null;

            // Reports the result.
            onConnectResult(device, result);
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after cancellation, so this is the only report.
            // onConnectResult turns CANCELLED into notifyFailed.
            connection = null;

            // Reports the result.
            onConnectResult(device, CONNECT_STATE_CANCELLED);
        }
    }

    /**
     * AsyncTask to make device wake up.
     */
    private class WakeOnLanTask extends AsyncTask<Void, Void, Boolean> {
        private String udn;

        /**
         * Constructs in.
         * 
         * @param targetUdn Target device UDN to wake up.
         */
        public WakeOnLanTask(String targetUdn) {
            udn = targetUdn;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return sendWakeOnLan(udn);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A detached or finishing activity gets no toast.
            if (isActivityGone()) {
                // The activity has gone.
                return;
            }
            if (result) {
                Toast.makeText(getActivity(), AppResources.StringIds.wake_on_lan_sent, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), AppResources.StringIds.wake_on_lan_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts connection to the server.
     * 
     * @param device DeviceSummary of a device the connection goes up to.
     */
    public void waitForStartup(DeviceSummary device) {
        StartupWaitTask task = new StartupWaitTask(device);
        task.execute();
    }

    /**
     * Tells if startup error happened, and then shows or reports it.
     * 
     * @param deviceSummary DeviceSummary of a device to connect
     * @return true if a startup error or an authentication notice was handled.
     */
    private boolean handleStartupError(DeviceSummary deviceSummary) {

        int startupError = getDragCpStartupError();
        int natTypeError = getDragCpNatTypeError();
        // Any non-zero value, including ERROR_NONE from a missing service, is handled as a startup
        // error.
        if (startupError != 0 || natTypeError != 0) {
            dismissCurrentDialog();

            OnConnectionListener callback = getListener();
            if (callback != null) {
                callback.onStartupError(startupError, natTypeError, deviceSummary);
            } else {
                currentDialog = RegistrationNotifications.createNotificationForStatus(
                        getActivity(), startupError, natTypeError);
                currentDialog.showDialog(getParentFragmentManager());
            }
            return true;
        }
        // The authentication notice is checked only when no startup or NAT error was found and
        // notifications are enabled.
        if (RegistrationNotifications.isEnabled()) {
            int startupStatus = getAuthInfoStatus();
            if (startupStatus == 1) {
                showStartupDialog(startupStatus, deviceSummary, false);
                return true;
            }
        }
        return false;
    }
}

/*
 * Hosts device registration for an activity: it connects to a remote access service, runs the
 * registration in a background task and reports the result. registerOnUiThread posts to the UI
 * thread, where registerRemoteDevice builds the registration callable and starts a
 * RegistrationTask. Success shows a toast and finishes the activity with RESULT_OK; failure shows
 * a dialog from RegistrationNotifications. ExpireDateDialogFragment shows an expiry date and
 * finishes the activity when dismissed. The context and remoteService fields are the state these
 * paths share.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

import com.belrobex.dixim.android.definitions.RemoteAccessConfig;
import com.belrobex.dixim.android.nascontrol.AppResources;
import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.DeveloperOptions;
import com.belrobex.dixim.android.util.DeviceDatabaseQuery;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Registers a device through the bound remote access service. It binds in onCreate and unbinds in onDestroy,
 * both through the application context kept in the context field.
 */
public class RegistrationFragment extends androidx.fragment.app.Fragment {
    /**
     * Static, so all instances of this fragment share one worker thread and registration tasks run
     * one after another.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * onServiceConnected stores a proxy for the binder in remoteService; disconnection leaves the
     * last proxy in place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = IRemoteAccessService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * Returns -1 when the query yields no cursor, no row or no expire_date column, which
     * showRegistrationResult treats as an error. The try-with-resources block closes the cursor on
     * every path after the null check.
     */
    private long getExpireDate(String uuid) {
        Cursor cursor = DeviceDatabaseQuery.queryDevice(getActivity().getContentResolver(), uuid,
            new String[]{"expire_date"});
        if (cursor == null) {
            return -1L;
        }
        try (cursor) {
            if (!cursor.moveToFirst()) {
                return -1L;
            }
            int columnIndex = cursor.getColumnIndex("expire_date");
            if (columnIndex < 0) {
                return -1L;
            }
            return cursor.getLong(columnIndex);
        }
    }
    /**
     * Null until onServiceConnected runs; registerRemoteDevice then returns false.
     */
    private IRemoteAccessService remoteService;

    private Context context;

    /**
     * Retaining the instance keeps remoteService, context and the binding across activity
     * recreation, so onCreate does not bind again.
     */
    @SuppressLint("ValidFragment")
    protected RegistrationFragment() {
        setRetainInstance(true);
    }

    /**
     * Precondition: dragPlus must be true, or it throws. Returns false without starting anything
     * when no service is connected yet or the UDN is null; otherwise starts the task and returns
     * true. Must run on the UI thread, since it starts an AsyncTask and uses the fragment manager.
     */
    private boolean registerRemoteDevice(String deviceUdn, String deviceName, boolean dragPlus) {
        if (!dragPlus) {
            throw new UnsupportedOperationException("supported drag plus only.");
        }
        IRemoteAccessService currentService = remoteService;
        DeveloperOptions.logDebug("LocalRegistrationFragment", "registerRemoteDeviceImpl dragplus=" + dragPlus + " deviceUdn=" + deviceUdn + " currentService=" + currentService);
        if (currentService == null) {
            return false;
        }
        if (deviceUdn == null) {
            return false;
        }
        final String username = getString(AppResources.StringIds.registrationUserName);

        DragCpWaitCallable registerCall;
        if (dragPlus) {
            registerCall = DiragPlusOperation.createRegisterDevicePlus(currentService, deviceUdn, username, deviceName);
        } else {
            registerCall = LocalOperation.createRegisterDevice(currentService, deviceUdn, username);
        }
        final String message = getString(AppResources.StringIds.registeringMessage);
        // The progress dialog shows the registering message with the device name as title; these
        // callbacks run on the UI thread after that dialog closes.
        RegistrationTask task = new RegistrationTask(getParentFragmentManager(), registerCall, message, deviceName) {

            protected void onSuccess() {
                if (dragPlus) {
                    showRegistrationSuccess(deviceUdn, deviceName);
                } else {
                    showRegistrationResult(deviceUdn, deviceName);
                }
            }

            protected void onFailure(DeviceStatus status) {
                showRegistrationError(status, deviceName);
            }
        };
        task.executeOnExecutor(executor);
        return true;
    }
    /**
     * Unbinds with the same application context used to bind; afterwards getContext returns null.
     */
    public void onDestroy() {
        context.unbindService(serviceConnection);
        context = null;
        super.onDestroy();
    }

    /**
     * Trace: an expire_date of -1 shows an unknown-status error. 0 toasts and finishes the
     * activity with RESULT_OK. A positive value is read as seconds, so 1000 becomes a Date of
     * 1,000,000 ms, and the expiry dialog then finishes the activity on dismissal.
     */
    protected void showRegistrationResult(String uuid, String name) {
        long expireDate = getExpireDate(uuid);
        if (expireDate < 0L) {
            showRegistrationError(DeviceStatus.ofUnknown(), name);
        } else {
            Toast.makeText(context, getString(AppResources.StringIds.registeredDeviceFormat, name), Toast.LENGTH_LONG).show();
            if (0 == expireDate) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                androidx.fragment.app.DialogFragment dialogFragment = ExpireDateDialogFragment.newInstance(name, new Date(expireDate * 1000L));
                dialogFragment.show(getParentFragmentManager(), dialogFragment.getClass().getName());
            }
        }
    }

    /**
     * Consults no expiry date: toasts, then finishes the activity with RESULT_OK straight away.
     */
    protected void showRegistrationSuccess(String uuid, String name) {
            Toast.makeText(context, getString(AppResources.StringIds.registeredDeviceFormat, name), Toast.LENGTH_LONG).show();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
    }

    /**
     * Returns the stored application context rather than the host activity; it is null before
     * onCreate and after onDestroy.
     */
    public Context getContext() {
        return context;
    }

    /**
     * May be called from any thread; the work is posted to the UI thread because
     * registerRemoteDevice starts an AsyncTask. A false result becomes an unknown-status error
     * dialog titled with the device name.
     */
    protected void registerOnUiThread(Activity activity, final String udn, final String name, final boolean dragPlus) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!registerRemoteDevice(udn, name, dragPlus)) {
                    showRegistrationError(DeviceStatus.ofUnknown(), name);
                }
            }
        });
    }

    /**
     * RegistrationNotifications picks the message and help key from the status; the device name
     * then replaces the dialog title.
     */
    protected void showRegistrationError(DeviceStatus status, String name) {
        AlertDialogFragment dialogFragment = RegistrationNotifications.createNotificationForResult(getActivity(), status);
        dialogFragment.title = name;
        dialogFragment.showDialog(getParentFragmentManager());
    }

    public void onCreate(Bundle bs) {
        super.onCreate(bs);
        // The application context outlives this fragment, so it is still usable for unbinding in
        // onDestroy.
        context = getActivity().getApplicationContext();
        // これはRemoteAccessPlusServiceをbind(バインド)する。
        // バインドしたサービスのコネクションの状態を
        // 我々のサービスコネクションクラスServiceConnectionで受け取る。
        Intent intent = new Intent().setClassName(RemoteAccessConfig.authority, "com.belrobex.dixim.android.remoteaccess.RemoteAccessPlusService");
        // Binding completes asynchronously, so remoteService stays null until onServiceConnected
        // and an earlier registration shows an unknown-status error.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 有効期限を表示するダイアログ。閉じるとActivityを終了する。
     */
    public static class ExpireDateDialogFragment extends androidx.fragment.app.DialogFragment {
        private static final String deviceNameKey = "device_name";
        private static final String expireDateKey = "expire_date";

        /**
         * Name and date go into the arguments bundle so onCreateDialog can rebuild the dialog from it. The
         * date is stored as Serializable.
         */
        public static androidx.fragment.app.DialogFragment newInstance(String name, Date expireDate) {
            Bundle bundle = new Bundle();
            bundle.putString(deviceNameKey, name);
            bundle.putSerializable(expireDateKey, expireDate);

            ExpireDateDialogFragment dialogFragment = new ExpireDateDialogFragment();
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }

        /**
         * Layout: registered line, expiry notice, blank line, a centered line of label plus
         * locale-formatted date, blank line, then the renewal guide naming the app. The
         * AlignmentSpan covers only that date line.
         */
        private CharSequence buildMessage(String name, Date expireDate) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(getString(AppResources.StringIds.registeredDeviceFormat, name));

            String lineSeparator = System.getProperty("line.separator");
            sb.append(lineSeparator).append(getString(AppResources.StringIds.expireNoticeMessage));

            sb.append(lineSeparator).append(lineSeparator);
            AlignmentSpan.Standard alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
            SpannableString spannableString = new SpannableString(getString(AppResources.StringIds.expireDateLabel) +
                DateFormat.getDateFormat(getActivity()).format(expireDate));
            spannableString.setSpan(alignmentSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(spannableString);

            sb.append(lineSeparator).append(lineSeparator);
            sb.append(getString(AppResources.StringIds.renewalGuideFormat, getString(AppResources.StringIds.appName)));

            return sb;
        }

        /**
         * Every way of closing the dialog, including the OK button, ends here, so each one
         * finishes the activity.
         */
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Activity activity = getActivity();
            // Skipped when getActivity() returns null, so a dismiss after detaching does not throw.
            if (null != activity) {
                getActivity().setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }

        /**
         * Rebuilds entirely from the arguments bundle, so a recreated fragment shows the same
         * text; OK has no listener and just dismisses.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String name = getArguments().getString(deviceNameKey);
            Date expireDate = (Date) getArguments().getSerializable(expireDateKey);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(AppResources.StringIds.expireDialogTitle);
            builder.setMessage(buildMessage(name, expireDate));
            builder.setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }
    }
}

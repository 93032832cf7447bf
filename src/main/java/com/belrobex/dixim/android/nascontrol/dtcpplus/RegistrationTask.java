/*
 * Runs one registration callable off the UI thread while a progress dialog is shown, then routes
 * the outcome to onSuccess or onFailure. onPreExecute shows the dialog through the given
 * FragmentManager. doInBackground runs call() and waits up to 30 seconds on the returned Future.
 * onPostExecute closes the dialog before calling back; an idle status counts as success and any
 * other status goes to onFailure.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.os.AsyncTask;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.util.ProgressDialogFragment;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class RegistrationTask extends AsyncTask<Void, Void, DeviceStatus> {
    private static final long timeoutMillis = 30000;

    private final DragCpWaitCallable registrationCall;
    private final ProgressDialogFragment progressHelper = new ProgressDialogFragment();
    private final androidx.fragment.app.FragmentManager owner;

    public RegistrationTask(androidx.fragment.app.FragmentManager owner, DragCpWaitCallable registrationCall, String message, String title) {
        this.registrationCall = registrationCall;
        this.owner = owner;
        progressHelper.title = title;
        progressHelper.message = message;
    }
    protected DeviceStatus doInBackground(Void... params) {
        try {
            Future<DeviceStatus> registrationFuture = registrationCall.call();
            // The 30-second limit starts only after call() returns, which may itself poll for
            // about 10 seconds; an interrupt yields a ready status.
            return registrationFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return DeviceStatus.ofUnknown();
        } catch (InterruptedException e) {
            return DeviceStatus.ofReady();
        } catch (Exception e) {
            return DeviceStatus.ofUnknown();
        }
    }
    protected void onPostExecute(DeviceStatus result) {
        super.onPostExecute(result);
        progressHelper.close(false);
        if (result.isIdle()) {
            onSuccess();
        } else {
            onFailure(result);
        }
    }
    protected void onPreExecute() {
        super.onPreExecute();
        progressHelper.showDialog(owner);
    }
    protected abstract void onSuccess();
    protected abstract void onFailure(DeviceStatus result);
}

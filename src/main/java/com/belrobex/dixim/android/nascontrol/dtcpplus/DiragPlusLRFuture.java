/*
 * Completes a cancellable future with a DeviceStatus obtained through a one-shot registration
 * listener. execute hands the listener to the subclass's register call; the service later calls
 * onResponseRegistration, whose intent extras are mapped to a DeviceStatus and set as the result.
 * If register returns false or throws RemoteException, the future is settled at once with an
 * unknown status, and execute returns true on every path. onCancel does nothing, so cancelling
 * neither withdraws the listener nor tells the service.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.content.Intent;
import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener;
import com.belrobex.dixim.android.util.CancellableFuture;
import com.belrobex.dixim.android.util.DeveloperOptions;

abstract class DiragPlusLRFuture extends CancellableFuture<DeviceStatus> {
    private static final String TAG = DiragPlusLRFuture.class.getSimpleName();
    /**
     * Values of the intent's "type" extra; the switch in the listener maps each one to a
     * DeviceStatus factory.
     */
    private static final int RESULT_TYPE_0 = 0;
    private static final int RESULT_TYPE_1 = 1;
    private static final int RESULT_TYPE_2 = 2;
    private static final int RESULT_TYPE_3 = 3;
    private static final int RESULT_TYPE_4 = 4;
    private static final int RESULT_TYPE_5 = 5;
    private static final int RESULT_TYPE_6 = 6;


    /**
     * The same listener instance is passed to every register call made by this future, and each
     * callback it receives sets a result.
     */
    private IDiragPlusRegistrationListener listener = new IDiragPlusRegistrationListener.Stub() {

        @Override
        public void onResponseRegistration(final Intent intent) throws RemoteException {

            intent.getIntExtra("requesetedId", -1);
            int type = intent.getIntExtra("type", -1);
            String status = intent.getStringExtra("status");
            String code = intent.getStringExtra("code");
            intent.getStringExtra("description");
            DeviceStatus result;
            // Unparsable status or code values fall back to ofUnknown.
            try {
                // Types 2 and 5 parse "code", type 3 parses "status", type 1 gives status 0, type
                // 4 idle, type 0 error, and anything else, including a missing type read as -1,
                // gives unknown. For example type 3 with status "12" yields ofStatus(12), while
                // type 2 with no code extra passes null to parseInt, which throws
                // NumberFormatException and lands in the catch.
                switch (type) {
                    case RESULT_TYPE_2:
                        result = DeviceStatus.ofCode(Integer.parseInt(code));
                        break;
                    case RESULT_TYPE_3:
                        result = DeviceStatus.ofStatus(Integer.parseInt(status));
                        break;
                    case RESULT_TYPE_4:
                        result = DeviceStatus.ofIdle();
                        break;
                    default:
                        result = DeviceStatus.ofUnknown();
                        break;
                    case RESULT_TYPE_1:
                        result = DeviceStatus.ofStatus(0);
                        break;
                    case RESULT_TYPE_5:
                        result = DeviceStatus.ofCode(Integer.parseInt(code));
                        break;
                    case RESULT_TYPE_0:
                        result = DeviceStatus.ofError();
                        break;
                }
            } catch (NumberFormatException ex) {
                DeveloperOptions.logException(ex);
                result = DeviceStatus.ofUnknown();
            }
            setResult(result);
        }
    };

    @Override
    protected boolean execute() {
        try {
            if (register(listener)) {
                return true;
            }
        } catch (RemoteException e) {
            DeveloperOptions.logException(e);
        }
        // Reached when register returns false or throws RemoteException, so no callback is awaited
        // and the future settles immediately.
        setResult(DeviceStatus.ofUnknown());
        return true;
    }

    @Override
    protected void onCancel() {
    }

    /**
     * Returning true leaves the result to the listener callback; returning false makes execute
     * settle the future as unknown.
     */
    protected abstract boolean register(IDiragPlusRegistrationListener listener) throws RemoteException;
}

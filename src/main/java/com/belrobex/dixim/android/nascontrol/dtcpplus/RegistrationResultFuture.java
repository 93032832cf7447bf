/*
 * Presents a LocalRegistrationFuture as a standard Future<DeviceStatus> by polling it. The timed
 * get calls get(300) on the wrapped future until a non-null status arrives, the deadline passes or
 * cancel has been called. State is guarded by lock and moves from INIT to CANCELED or DONE. cancel
 * only sets the flag, and the next polling round passes the cancel on to the wrapped future.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.os.RemoteException;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.remoteaccess.LocalRegistrationFuture;
import com.belrobex.dixim.android.util.DeveloperOptions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class RegistrationResultFuture implements Future<DeviceStatus> {
    private enum FutureState {
        INIT,
        CANCELED,
        DONE
    }

    private final Object lock = new Object();
    private LocalRegistrationFuture registrationFuture;
    /**
     * Read and written only under lock, through hasState, setState and the block in the timed get.
     */
    private FutureState state;

    public RegistrationResultFuture(LocalRegistrationFuture intermediateFuture) {
        registrationFuture = intermediateFuture;
        state = FutureState.INIT;
    }

    private boolean hasState(FutureState expected) {
        synchronized (lock) {
            return state == expected;
        }
    }

    private void setState(FutureState newState) {
        synchronized (lock) {
            state = newState;
        }
    }

    @Override
    public DeviceStatus get() throws InterruptedException, ExecutionException {
        // Each timeout starts a new 10 second window, so this ends only with a result, an
        // InterruptedException after cancel, or an ExecutionException from a RemoteException.
        for (; ; ) {
            try {
                return get(10, TimeUnit.SECONDS);
            } catch (TimeoutException ignored) {
            }
        }
    }

    @Override
    public DeviceStatus get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        try {
            long startTime = SystemClock.elapsedRealtime();
            // Polls the service until a result arrives, the timeout passes or the future is cancelled.
            for (; ; ) {
                // Checked before every poll, so a call can run past the timeout by one poll; a
                // zero timeout throws immediately without polling.
                if (SystemClock.elapsedRealtime() - startTime >= unit.toMillis(timeout)) {
                    throw new TimeoutException();
                }
                if (isCancelled()) {
                    registrationFuture.cancel();
                    throw new InterruptedException();
                }
                DeviceStatus status = registrationFuture.get(300);
                if (status != null) {
                    synchronized (lock) {
                        // Rechecked under the lock so a cancel that arrived during the poll wins
                        // over the result and DONE is never set after CANCELED.
                        if (isCancelled()) {
                            throw new InterruptedException();
                        }
                        state = FutureState.DONE;
                    }
                    return status;
                }
            }
        } catch (RemoteException e) {
            DeveloperOptions.logException(e);
            throw new ExecutionException(e);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Overwrites any state, DONE included, and reports true; mayInterruptIfRunning is not
        // used.
        setState(FutureState.CANCELED);
        return true;
    }

    @Override
    public boolean isCancelled() {
        return hasState(FutureState.CANCELED);
    }

    @Override
    public boolean isDone() {
        return hasState(FutureState.DONE);
    }
}

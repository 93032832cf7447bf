/*
 * Waits for the remote service's drag-cp state to equal 3, then lets a subclass start its
 * operation and returns that operation's Future. call() checks the state up to 20 times and sleeps
 * 500 ms after each miss, so it gives up after about 10 seconds. It then returns an
 * already-completed Future holding an unknown status, built by completedFuture.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.DeveloperOptions;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class DragCpWaitCallable implements Callable<Future<DeviceStatus>> {
    public static Future<DeviceStatus> completedFuture(DeviceStatus status) {
        FutureTask<DeviceStatus> future = new FutureTask<>(new Runnable() {

            public void run() {
            }
        }, status);
        // 結果をすぐに取得できるよう、空のタスクを実行済みにする。
        future.run();
        return future;
    }
    private static final String TAG = "h";

    protected final IRemoteAccessService service;

    public DragCpWaitCallable(IRemoteAccessService service) {
        this.service = service;
    }

    private boolean isDragCpStarted() throws RemoteException {
        return 3 == service.getDragCPState();
    }

    public Future<DeviceStatus> call() throws RemoteException, InterruptedException {
        for (int i = 0; i < 20; i++) {
            if (isDragCpStarted()) {
                return startOperation();
            } else {
                DeveloperOptions.logDebug(TAG, "wait drag_cp started...");
                Thread.sleep(500l);
            }
        }
        return completedFuture(DeviceStatus.ofUnknown());
    }

    /**
     * Called at most once per call(), on the calling thread; the Future it returns is what
     * RegistrationTask waits on.
     */
    protected abstract Future<DeviceStatus> startOperation() throws RemoteException;
}

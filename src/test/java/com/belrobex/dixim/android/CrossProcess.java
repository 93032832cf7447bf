package com.belrobex.dixim.android;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.belrobex.dixim.android.util.MediaItem;

/** Test support for the AIDL proxy tests: a binder seen from another process, and an item to send through it. */
public final class CrossProcess {

    private CrossProcess() {
    }

    /** The binder as another process sees it: every call goes through Parcels to the stub. */
    public static IBinder remote(final Binder stub) {
        return new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    public static MediaItem item(String objectId) {
        Bundle bundle = new Bundle();
        bundle.putString("objectId", objectId);
        bundle.putString("title", "Title " + objectId);
        bundle.putString("resourceUrl", "http://server/" + objectId);
        return new MediaItem(bundle);
    }
}

/*
 * Binder contract for a pending registration, with two calls, get and cancel, plus the Stub and
 * Proxy that carry them. get sends a long timeout and receives a nullable DeviceStatus. The status
 * is encoded as an int presence flag, followed by the parcelled status only when the flag is 1.
 * cancel sends only the interface token. asInterface returns the local Stub in the same process
 * and a Proxy otherwise, and onTransact checks the token before dispatching.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder handle of a pending local registration. get waits up to the given milliseconds and
 * returns null while the registration is still pending.
 */
public interface LocalRegistrationFuture extends IInterface {

    String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.LocalRegistrationFuture";

    public static abstract class Stub extends Binder implements LocalRegistrationFuture {

        /**
         * These codes are shared by the Proxy and onTransact and must stay identical on both
         * sides.
         */
        static final int TRANSACTION_get = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static class Proxy implements LocalRegistrationFuture {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public DeviceStatus get(long timeoutMs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                DeviceStatus _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The timeout is written as a long, matching the readLong in onTransact.
                    _data.writeLong(timeoutMs);
                    mRemote.transact(Stub.TRANSACTION_get, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag in front means the status was null.
                    if (_reply.readInt() != 0) {
                        // CREATOR reads the bytes that follow the flag, so the layout written by
                        // DeviceStatus.writeToParcel and the layout read by CREATOR must agree.
                        _result = DeviceStatus.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void cancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This still waits for the reply so that a failure on the service side
                    // surfaces through readException.
                    mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registering under DESCRIPTOR lets asInterface return this object directly to callers in
         * the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static LocalRegistrationFuture asInterface(IBinder binder) {
            // A null binder gives a null future, not a Proxy.
            if (binder == null) {
                return null;
            }
            IInterface iface = (IInterface)binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof LocalRegistrationFuture) {
                return (LocalRegistrationFuture)iface;
            }
            // Calls through this Proxy are blocking transactions that can throw RemoteException.
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_get: {
                    DeviceStatus _result = get(data.readLong());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // The flag 1 tells the Proxy that a parcelled status follows;
                        // PARCELABLE_WRITE_RETURN_VALUE marks the write as a return value.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        // Only the flag is written here, with no body, so the Proxy returns null
                        // without reading further.
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_cancel: {
                    cancel();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unrecognised codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    DeviceStatus get(long timeoutMs) throws RemoteException;

    void cancel() throws RemoteException;
}

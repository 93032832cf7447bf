/*
 * Binder IPC contract for a single callback, onGetAllowedDevices, that carries one Intent which
 * may be null. Stub is the receiving side: onTransact checks the interface token, reads the Intent
 * and calls the implementation. Proxy is the calling side: it writes the token and the Intent into
 * a Parcel and blocks on transact until the reply arrives. ParcelHelper writes a 0/1 presence flag
 * before the Intent and reads it back in the same order. Default is a no-op implementation.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.IInterface;

public interface IDiragPlusAllowedDevicesListener extends android.os.IInterface {
    /**
     * Both sides send and check this token, so a parcel built for another interface is rejected.
     */
    java.lang.String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener";

    public void onGetAllowedDevices(android.content.Intent intent) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener {
        /**
         * Binder.FIRST_CALL_TRANSACTION is 1, so this is the first user code. Proxy and Stub must
         * agree on it.
         */
        static final int TRANSACTION_onGetAllowedDevices = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener interface, generating
         * a proxy if needed.
         */
        public static com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }

            // In the same process this returns the Stub itself, and calls skip marshalling.
            // Otherwise it returns null and a Proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (iin != null && iin instanceof com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener) {
                return ((com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener) iin);
            }

            return new com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {

            // Only user transaction codes carry the interface token, so system codes such as
            // INTERFACE_TRANSACTION are not checked here.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {

                // This answers a descriptor query with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }

            switch (code) {
                case TRANSACTION_onGetAllowedDevices:
                    android.content.Intent _arg0;
                    // The flag and the Intent are read in the same order Proxy wrote them. A 0
                    // flag yields a null Intent.
                    _arg0 = com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener.ParcelHelper.readParcelable(data, android.content.Intent.CREATOR);
                    this.onGetAllowedDevices(_arg0);
                    // Writing "no exception" lets the Proxy's readException return normally.
                    // Exceptions thrown by the implementation propagate out of onTransact.
                    reply.writeNoException();
                    return true;

                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }

        }

        private static class Proxy implements com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onGetAllowedDevices(android.content.Intent _intent) throws android.os.RemoteException {

                // Parcels come from a pool and are returned in the finally block even when
                // transact throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener.ParcelHelper.writeParcelable(data, _intent, 0);
                    // Flags 0 make the call synchronous: this thread waits until the remote
                    // onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_onGetAllowedDevices, data, reply, 0);
                    // This rethrows any exception the remote side recorded in the reply.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class ParcelHelper {

        /**
         * A 0 flag stands for null, so createFromParcel runs only when a value was written.
         */
        private static <T> T readParcelable(android.os.Parcel in, android.os.Parcelable.Creator<T> creator) {
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }

        private static <T extends android.os.Parcelable> void writeParcelable(android.os.Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            }
            else {
                out.writeInt(0);
            }
        }
    }

    /**
     * asBinder returns null because this object is not backed by any Binder.
     */
    class Default implements IDiragPlusAllowedDevicesListener {

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void onGetAllowedDevices(android.content.Intent intent) throws android.os.RemoteException {

        }
    }
}

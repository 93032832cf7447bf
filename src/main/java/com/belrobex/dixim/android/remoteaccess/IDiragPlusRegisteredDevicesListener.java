/*
 * Binder IPC contract whose only call, onGetRegisteredDevices, delivers one Intent that may be
 * null. Stub receives transactions: after checking the token it unmarshals the Intent and invokes
 * the implementation. Proxy runs in the caller, marshals the token and Intent, and waits in
 * transact for the reply. ParcelHelper puts a presence flag of 1 or 0 ahead of the Intent, and
 * reads it back in that order. Default does nothing and has no binder.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.IInterface;

public interface IDiragPlusRegisteredDevicesListener extends android.os.IInterface {
    /**
     * The token written by Proxy and enforced by Stub; a mismatched parcel makes enforceInterface
     * throw.
     */
    java.lang.String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener";

    public void onGetRegisteredDevices(android.content.Intent intent) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener {

        /**
         * This equals Binder.FIRST_CALL_TRANSACTION (1), and both sides dispatch on this same
         * value.
         */
        static final int TRANSACTION_onGetRegisteredDevices = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching the descriptor is what lets queryLocalInterface find this object locally.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener interface, generating
         * a proxy if needed.
         */
        public static com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A local Stub is returned as is, with no parceling. Only a remote binder is wrapped
            // in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (iin != null && iin instanceof com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener) {
                return ((com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener) iin);
            }

            return new com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {

            // Token checks apply only to the user code range. INTERFACE_TRANSACTION sends no
            // token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // This replies to a descriptor request with the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }

            switch (code) {
                case TRANSACTION_onGetRegisteredDevices:
                    android.content.Intent _arg0;
                    // The read order, flag then Intent, mirrors the write order in Proxy. Flag 0
                    // gives null.
                    _arg0 = com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener.ParcelHelper.readParcelable(data, android.content.Intent.CREATOR);
                    this.onGetRegisteredDevices(_arg0);
                    // The reply marks success for the caller's readException.
                    reply.writeNoException();
                    return true;

                default:
                    // Codes this interface does not define fall back to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener {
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
            public void onGetRegisteredDevices(android.content.Intent _intent) throws android.os.RemoteException {

                // Both parcels are recycled in finally, so they go back to the pool on every path.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    com.belrobex.dixim.android.remoteaccess.IDiragPlusRegisteredDevicesListener.ParcelHelper.writeParcelable(data, _intent, 0);
                    // The zero flag makes this a two-way call that blocks until the remote side
                    // replies.
                    mRemote.transact(Stub.TRANSACTION_onGetRegisteredDevices, data, reply, 0);
                    // An exception recorded by the remote side is rethrown here.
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
         * createFromParcel runs only after a nonzero flag, which is how a null Intent survives the
         * trip.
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
     * This no-op implementation has no binder, so asBinder gives null.
     */
    class Default implements IDiragPlusRegisteredDevicesListener {

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void onGetRegisteredDevices(android.content.Intent intent) throws android.os.RemoteException {
        }

    }
}

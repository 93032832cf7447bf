/*
 * Binder IPC contract carrying one callback, onResponseRegistration, with a single Intent argument
 * that may be null. Stub handles incoming transactions by checking the token, reading the Intent
 * and calling the implementation. Proxy is handed out for remote binders: it parcels the token and
 * Intent and blocks in transact until the reply is back. ParcelHelper frames the Intent with a
 * leading 1 or 0 so null can be sent. Default is an empty implementation.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.IInterface;

public interface IDiragPlusRegistrationListener extends android.os.IInterface {
    /**
     * Proxy writes this interface token and Stub checks it, so a parcel for another interface
     * fails.
     */
    java.lang.String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener";

    public void onResponseRegistration(android.content.Intent intent) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener {
        /**
         * Binder.FIRST_CALL_TRANSACTION is 1, so this is the first usable code, shared by Proxy
         * and Stub.
         */
        static final int TRANSACTION_onResponseRegistration = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Once attached, the descriptor lets same-process lookups get this object directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener interface, generating
         * a proxy if needed.
         */
        public static com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A non-null result means the Stub lives in this process and is used directly.
            // Otherwise calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (iin != null && iin instanceof com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener) {
                return ((com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener) iin);
            }

            return new com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {

            // The token is present only for codes in the user call range, so only those are
            // checked.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {

                case INTERFACE_TRANSACTION: {
                    // This returns the interface name to a descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }

            switch (code) {

                case TRANSACTION_onResponseRegistration:
                    android.content.Intent _arg0;
                    // The flag and Intent are consumed in the order Proxy produced them. A 0 flag
                    // means a null Intent.
                    _arg0 = com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener.ParcelHelper.readParcelable(data, android.content.Intent.CREATOR);
                    this.onResponseRegistration(_arg0);
                    // This tells the caller's readException that the call succeeded.
                    reply.writeNoException();
                    return true;

                default:
                    // Codes not defined here are left to Binder's own onTransact.
                    return super.onTransact(code, data, reply, flags);
            }

        }

        private static class Proxy implements com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener {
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
            public void onResponseRegistration(android.content.Intent _intent) throws android.os.RemoteException {

                // The pooled parcels are released in finally even if transact throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    com.belrobex.dixim.android.remoteaccess.IDiragPlusRegistrationListener.ParcelHelper.writeParcelable(data, _intent, 0);
                    // Flags 0 means the caller waits for the remote implementation to finish.
                    mRemote.transact(Stub.TRANSACTION_onResponseRegistration, data, reply, 0);
                    // This rethrows an exception the remote side wrote into the reply.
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
         * A zero flag returns null without touching the creator.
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
     * This implementation does nothing, and asBinder returns null since no binder backs it.
     */
    class Default implements IDiragPlusRegistrationListener {

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void onResponseRegistration(android.content.Intent intent) throws android.os.RemoteException {

        }
    }
}

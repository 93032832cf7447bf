/*
 * Defines a Binder IPC interface with three calls: waitComplete sends a long handle and gets an
 * int back, cancel passes nothing either way, and getDragCpErrorCode returns an int. A client
 * wraps an IBinder with Stub.asInterface and gets either the local implementation or a Proxy. The
 * Proxy packs each call into a Parcel, and the remote Stub's onTransact unpacks it, runs the
 * abstract method and writes the result back. Proxy and Stub must agree on the transaction codes
 * and the order of arguments. Default is a no-op implementation.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteAccessConnection extends IInterface {

    /**
     * Interface token that the proxy writes first into every call Parcel and the stub checks, so
     * both sides must share this exact string.
     */
    String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.RemoteAccessConnection";

    public static abstract class Stub extends Binder implements RemoteAccessConnection {


        /**
         * Transaction codes tell onTransact which method a Parcel carries. They are offsets from
         * FIRST_CALL_TRANSACTION and must match in client and service builds, since a changed
         * number routes a call to a different method.
         */
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_waitComplete = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getDragCpErrorCode = (IBinder.FIRST_CALL_TRANSACTION + 2);


        /**
         * Client side used when the binder belongs to another process. Each method marshals its
         * arguments, blocks in transact until the reply arrives (flag 0 is a two-way call), then
         * unmarshals the result.
         */
        private static class Proxy implements RemoteAccessConnection {
    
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

            public int waitComplete(long dragCpHandle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(dragCpHandle);
                    mRemote.transact(Stub.TRANSACTION_waitComplete, _data, _reply, 0);
                    // Rethrows locally any exception the service wrote into the reply, so readInt
                    // below runs only after a normal reply.
                    _reply.readException();
                    _result = _reply.readInt();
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
                    mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getDragCpErrorCode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDragCpErrorCode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }


        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder. When the binder belongs to this process it returns the
         * object itself, and calls then run as direct Java calls without Parcels. Otherwise it
         * returns a new Proxy around the binder.
         */
        public static RemoteAccessConnection asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = (IInterface)binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof RemoteAccessConnection) {
                return (RemoteAccessConnection)iface;
            }
            return new Proxy(binder);
        }


        public IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only real method calls carry the interface token; enforceInterface throws
            // SecurityException when the token differs from DESCRIPTOR.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_waitComplete: {
                    // Reads the long in the position where Proxy.waitComplete wrote it. It writes
                    // the no-exception marker before the int, matching the proxy's readException
                    // followed by readInt.
                    int _resultCode = waitComplete(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_resultCode);
                    return true;
                }
                case TRANSACTION_cancel: {
                    cancel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDragCpErrorCode: {
                    int _resultCode = getDragCpErrorCode();
                    reply.writeNoException();
                    reply.writeInt(_resultCode);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    


    }

    int waitComplete(long dragCpHandle) throws RemoteException;

    void cancel() throws RemoteException;

    int getDragCpErrorCode() throws RemoteException;


    /**
     * No-op implementation: both int calls return 0, cancel does nothing, and asBinder returns
     * null because no binder backs it.
     */
    class Default implements com.belrobex.dixim.android.remoteaccess.RemoteAccessConnection {

        public int waitComplete(long dragCpHandle) throws RemoteException {
            return 0;
        }

        public void cancel() throws RemoteException {}

        public int getDragCpErrorCode() throws RemoteException {
            return 0;
        }


        public IBinder asBinder() {
            return null;
        }
    }
}

/*
 * Defines a four-call binder contract for DTCP registration and the Stub and Proxy classes that
 * carry it between processes. A caller turns an IBinder into the interface with asInterface. Each
 * Proxy method writes the interface token and its arguments into a Parcel, transacts with a fixed
 * code, then reads the exception marker and the result. onTransact checks the token, dispatches on
 * the same code and writes the reply in the order the Proxy reads it. The codes and the argument
 * order must therefore match on both sides.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the DTCP register service (DtcpRemoteAccessRegisterService). The Stub
 * unmarshals calls on the service side and the Proxy marshals them on the caller side.
 */
public interface IDtcpRemoteAccessRegister extends IInterface {
    public static abstract class Stub extends android.os.Binder implements com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are shared by the Proxy and
         * onTransact, so renumbering one side without the other sends calls to the wrong method.
         */
        static final int TRANSACTION_dtcpInit = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getDeviceIdHash = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_dtcpShutdown = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Convert a IBinder object into an Interface.
         */
        public static IDtcpRemoteAccessRegister asInterface(IBinder obj) {
            // A null binder yields a null interface, so callers must check the result before using
            // it.
            if (obj == null)
                return null;

            // In the same process the Stub itself is returned; otherwise calls go through a Proxy.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IDtcpRemoteAccessRegister)
                return (IDtcpRemoteAccessRegister) iface;

            // Across processes every call is a synchronous transact that throws RemoteException if
            // the service process has died.
            return new Proxy(obj);
        }

        /**
         * Attaching under DESCRIPTOR is what lets queryLocalInterface in asInterface find this
         * object when the caller is in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Convert this object to a IBinder object.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The handler of the call request
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token written by the Proxy; system codes such as
            // INTERFACE_TRANSACTION are let through unchecked.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_dtcpInit:
                    boolean initResult = dtcpInit();
                    // writeNoException must come before the result because the Proxy calls
                    // readException before it reads anything else.
                    reply.writeNoException();
                    // The boolean travels as an int, and the Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(initResult ? 1 : 0);
                    return true;

                case TRANSACTION_getDeviceIdHash:
                    String deviceIdHash = getDeviceIdHash();
                    reply.writeNoException();
                    reply.writeString(deviceIdHash);
                    return true;

                case TRANSACTION_register:
                    // Arguments are read in the order the Proxy wrote them.
                    String host = data.readString();
                    int port = data.readInt();
                    int timeoutMs = data.readInt();
                    int status = register(host, port, timeoutMs);
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;

                case TRANSACTION_dtcpShutdown:
                    dtcpShutdown();
                    reply.writeNoException();
                    return true;
            }
            // System codes and unknown codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The proxy implementation class
         */
        private static class Proxy implements IDtcpRemoteAccessRegister {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean dtcpInit() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_dtcpInit, data, reply, 0);
                    // If the service wrote an exception instead of the no-exception marker, it is
                    // rethrown here before any result is read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return (result != 0);
            }

            @Override
            public String getDeviceIdHash() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String deviceIdHash;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDeviceIdHash, data, reply, 0);
                    reply.readException();
                    // This can be null, because a null string written on the service side reads
                    // back as null.
                    deviceIdHash = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return deviceIdHash;
            }

            @Override
            public int register(String host, int port, int timeoutMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int status;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order host, port, timeout must match the read order in onTransact;
                    // swapping the two ints would pass without error but with the values
                    // exchanged.
                    data.writeString(host);
                    data.writeInt(port);
                    data.writeInt(timeoutMs);
                    mRemote.transact(TRANSACTION_register, data, reply, 0);
                    reply.readException();
                    status = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return status;
            }

            @Override
            public void dtcpShutdown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // There is no result, but the call still waits for the reply so that a
                    // service-side exception surfaces through readException.
                    mRemote.transact(TRANSACTION_dtcpShutdown, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

  /**
   * Interface token checked by enforceInterface and key for local lookups; identical in service
   * and client.
   */
  public static final String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister";

  boolean dtcpInit() throws RemoteException;

  /**
   * Hash of this device's DTCP device ID, or null on error.
   */
  String getDeviceIdHash() throws RemoteException;

  /**
   * Registers this device with the sink at host:port (the NAS's RSRegiSocket address). Returns 0
   * when done, 0xC04 when already registered, another code on failure.
   */
  int register(String host, int port, int timeoutMs) throws RemoteException;

  void dtcpShutdown() throws RemoteException;
}

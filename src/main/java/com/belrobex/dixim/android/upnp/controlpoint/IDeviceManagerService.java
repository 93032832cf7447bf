/*
 * Defines the Binder IPC contract that DeviceManagerService exposes to bound clients. On the
 * client side, Proxy packs each call into a Parcel in a fixed order: interface token, string
 * arguments, transact with a method code, then read back an exception and a result. On the service
 * side, Stub.onTransact reads the arguments back in that same order and calls the abstract method
 * that DeviceManagerService implements. Stub.asInterface returns the local object when caller and
 * service share a process and wraps the binder in a Proxy otherwise. Default returns null from
 * each getter and does nothing in the void methods.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

public interface IDeviceManagerService extends android.os.IInterface {
    /**
     * Each Proxy call writes this string as its interface token, and onTransact checks it with
     * enforceInterface, so both ends must use an identical value.
     */
    public static final String DESCRIPTOR = "com.belrobex.dixim.android.upnp.controlpoint.IDeviceManagerService";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements
            IDeviceManagerService {
        /**
         * Client-side wrapper around a binder from another process. Each method is a synchronous
         * round trip that blocks until the service replies.
         */
        private static class Proxy implements IDeviceManagerService {
            private final android.os.IBinder mRemote;

            Proxy(final android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder, not this wrapper, so callers can compare or
                // link to the real connection.
                return mRemote;
            }


            @Override
            public java.lang.String getChapterXmlForDiximServer(
                    final java.lang.String arg0, final java.lang.String arg1)
                    throws android.os.RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The argument order here must match onTransact, which reads arg0 and then
                    // arg1. Swapping either side silently swaps the parameters.
                    data.writeString(arg0);
                    data.writeString(arg1);
                    // Flags 0 makes this a blocking two-way call rather than FLAG_ONEWAY, so reply
                    // is filled before transact returns.
                    mRemote.transact(Stub.TRANSACTION_getChapterXmlForDiximServer, data,
                            reply, 0);
                    // Rethrows any exception the service recorded in the reply. It must come
                    // before readString because the exception header precedes the result in the
                    // parcel.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


            @Override
            public java.lang.String getChapterXmlForRegza(final java.lang.String arg0,
                    final java.lang.String arg1) throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    // Same layout as the DiximServer call; only the transaction code differs, so
                    // the service dispatches by code, not by argument shape.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    mRemote.transact(Stub.TRANSACTION_getChapterXmlForRegza, data, reply,
                            0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


            @Override
            public java.lang.String getDeviceConrtolUrl(final java.lang.String arg0)
                    throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // One string argument, matching the single readString in the
                    // getDeviceConrtolUrl case of onTransact.
                    data.writeString(arg0);
                    mRemote.transact(Stub.TRANSACTION_getDeviceConrtolUrl, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


            @Override
            public java.lang.String getLocation(final java.lang.String arg0)
                    throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(arg0);
                    mRemote.transact(Stub.TRANSACTION_getLocation, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


            /**
             * A void call still waits for the reply, so readException can surface service-side
             * failures to the caller.
             */
            @Override
            public void removeDevice(final java.lang.String arg0) throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(arg0);
                    mRemote.transact(Stub.TRANSACTION_removeDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void ssdpSearch() throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Sends only the interface token, with no arguments, matching the
                    // argument-free ssdpSearch case in onTransact.
                    mRemote.transact(Stub.TRANSACTION_ssdpSearch, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public
                    java.lang.String
                    getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, not in declaration order: getLocation 0,
         * getDeviceConrtolUrl 1, removeDevice 2, ssdpSearch 3, getChapterXmlForRegza 4,
         * getChapterXmlForDiximServer 5. Renumbering one breaks any client built with the old
         * values.
         */
        static final int TRANSACTION_getChapterXmlForDiximServer = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_getChapterXmlForRegza = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getDeviceConrtolUrl = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getLocation = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        static final int TRANSACTION_removeDevice = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_ssdpSearch = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface in
            // asInterface find it when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDeviceManagerService interface,
         * generating a proxy if needed.
         */
        public static IDeviceManagerService asInterface(final android.os.IBinder obj) {
            // A null binder, for example from a failed bind, yields null instead of a Proxy.
            if ((obj == null)) {
                return null;
            }
            // A local match skips marshalling entirely. Any other binder gets a new Proxy, so
            // calls cross a process boundary and may throw RemoteException.
            final android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDeviceManagerService))) {
                return ((IDeviceManagerService) iin);
            }
            return new IDeviceManagerService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final android.os.Parcel data,
                final android.os.Parcel reply, final int flags)
                throws android.os.RemoteException {
            // Only application call codes have their token checked. INTERFACE_TRANSACTION lies
            // outside this range, so descriptor queries succeed without one.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION
                    && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
            case INTERFACE_TRANSACTION:
                // Answers a descriptor query with the interface name only, without calling any
                // method.
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getLocation:
                // Reads arguments in the order Proxy wrote them. writeNoException must precede the
                // result so Proxy's readException then readString line up.
                final java.lang.String _arg0 = data.readString();
                final java.lang.String _result = getLocation(_arg0);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            case TRANSACTION_getDeviceConrtolUrl:
                final java.lang.String _arg0_1 = data.readString();
                final java.lang.String _result_1 = getDeviceConrtolUrl(_arg0_1);
                reply.writeNoException();
                reply.writeString(_result_1);
                return true;
            case TRANSACTION_removeDevice:
                final java.lang.String _arg0_2 = data.readString();
                // Void methods write only the no-exception header, and Proxy reads nothing after
                // it.
                this.removeDevice(_arg0_2);
                reply.writeNoException();
                return true;
            case TRANSACTION_ssdpSearch:
                this.ssdpSearch();
                reply.writeNoException();
                return true;
            case TRANSACTION_getChapterXmlForRegza:
                final java.lang.String _arg0_3 = data.readString();
                final java.lang.String _arg1 = data.readString();
                final java.lang.String _result_2 = this.getChapterXmlForRegza(_arg0_3,
                        _arg1);
                reply.writeNoException();
                reply.writeString(_result_2);
                return true;
            case TRANSACTION_getChapterXmlForDiximServer:
                final java.lang.String _arg0_4 = data.readString();
                final java.lang.String _arg1_1 = data.readString();
                final java.lang.String _result_3 = this.getChapterXmlForDiximServer(
                        _arg0_4, _arg1_1);
                reply.writeNoException();
                reply.writeString(_result_3);
                return true;
            }
            // Codes not handled above, such as system transactions, fall through to Binder's
            // default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Default no-op implementation.
     */
    public static class Default implements IDeviceManagerService {
        @Override
        public android.os.IBinder asBinder() {
            // Returns null because no binder backs this implementation.
            return null;
        }

        @Override
        public java.lang.String getChapterXmlForDiximServer(final java.lang.String arg0,
                final java.lang.String arg1) throws android.os.RemoteException {
            return null;
        }

        @Override
        public java.lang.String getChapterXmlForRegza(final java.lang.String arg0,
                final java.lang.String arg1) throws android.os.RemoteException {
            return null;
        }

        @Override
        public java.lang.String getDeviceConrtolUrl(final java.lang.String arg0)
                throws android.os.RemoteException {
            return null;
        }

        @Override
        public java.lang.String getLocation(final java.lang.String arg0)
                throws android.os.RemoteException {
            return null;
        }

        @Override
        public void removeDevice(final java.lang.String arg0) throws android.os.RemoteException {
        }

        @Override
        public void ssdpSearch() throws android.os.RemoteException {
        }
    }

    /**
     * Parameter names here differ from the implementations' arg0/arg1, but only the argument
     * positions are marshalled, so callers pass the uri first and objectId second.
     */
    public java.lang.String getChapterXmlForDiximServer(java.lang.String uri,
            java.lang.String objectId) throws android.os.RemoteException;

    public java.lang.String getChapterXmlForRegza(java.lang.String uri, java.lang.String objectId)
            throws android.os.RemoteException;

    public java.lang.String getDeviceConrtolUrl(java.lang.String uri)
            throws android.os.RemoteException;

    /**
     * Takes one string identifying the device and returns a string, or null from Default.
     */
    public java.lang.String getLocation(java.lang.String devicsUri) throws android.os.RemoteException;

    /**
     * Removes the device with the given UDN.
     * 
     * @throws android.os.RemoteException
     */
    public void removeDevice(java.lang.String uri) throws android.os.RemoteException;

    /**
     * Starts an SSDP device search.
     * 
     * @throws android.os.RemoteException
     */
    public void ssdpSearch() throws android.os.RemoteException;
}

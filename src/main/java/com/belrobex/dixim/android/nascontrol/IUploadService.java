/*
 * Defines the Binder contract for an upload queue service. It covers queueing files, cancelling,
 * clearing, ending two notifications, and querying the current index, an entry, the entry count
 * and whether uploads are running. asInterface on the service's binder returns either the Stub
 * itself, in the same process, or a Proxy that marshals each call into a Parcel and blocks in
 * transact. Stub.onTransact checks the interface token, reads arguments in the Proxy's write
 * order, calls the implementation, and writes writeNoException before any result. The nine codes,
 * the descriptor, the argument order and the 1/0 null flag for TransferInfo must match on both
 * sides.
 */
package com.belrobex.dixim.android.nascontrol;

/**
 * Binder interface to the upload service. Caller and service must use the same DESCRIPTOR, or
 * enforceInterface rejects the call.
 */
public interface IUploadService extends android.os.IInterface {
    /**
     * Every Proxy call writes this as the interface token; onTransact checks it and also returns
     * it for INTERFACE_TRANSACTION.
     */
    public static final String DESCRIPTOR = "com.belrobex.dixim.android.nascontrol.IUploadService";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IUploadService {
        /**
         * Client-side proxy used when the binder lives in another process. Each call marshals its
         * arguments into a Parcel and blocks until the reply arrives.
         */
        private static class Proxy implements IUploadService {
            /**
             * Set once in the constructor; every call is sent through this binder.
             */
            private final android.os.IBinder mRemote;

            Proxy(final android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returning the remote binder lets this proxy be passed on as the same service.
                return mRemote;
            }

            @Override
            public void addUploadFile(final java.lang.String uploadUrl,
                    final java.lang.String localFile, final java.lang.String taskId, final int mode)
                    throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(uploadUrl);
                    data.writeString(localFile);
                    data.writeString(taskId);
                    // The order uploadUrl, localFile, taskId, mode must match the reads in the
                    // TRANSACTION_addUploadFile case of onTransact.
                    data.writeInt(mode);
                    // Flags 0 make this a two-way call, so it blocks until the service has run
                    // addUploadFile.
                    mRemote.transact(Stub.TRANSACTION_addUploadFile, data, reply, 0);
                    // Rethrows an exception the service wrote in place of the no-exception header.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the token is sent; the service needs no arguments for cancel.
                    mRemote.transact(Stub.TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clear() throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_clear, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void endErrorNotification() throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_endErrorNotification, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void endNotification() throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_endNotification, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCurrent() throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrent, data, reply, 0);
                    reply.readException();
                    // The int follows the no-exception header, so readException must run first.
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public TransferInfo getListItem(final int index) throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                TransferInfo _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The index is sent as given; the Proxy does no range check.
                    data.writeInt(index);
                    mRemote.transact(Stub.TRANSACTION_getListItem, data, reply, 0);
                    reply.readException();
                    // A leading 0 marks a null result.
                    if (0 != reply.readInt()) {
                        // CREATOR reads the body that the Stub wrote right after the 1 flag.
                        _result = TransferInfo.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getUploadCount() throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUploadCount, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isRunning() throws android.os.RemoteException {
                final android.os.Parcel data = android.os.Parcel.obtain();
                final android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isRunning, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true; the Stub writes 1 or 0.
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes run from FIRST_CALL_TRANSACTION + 0 to + 8, listed here in alphabetical method
         * order. Changing any value on one side only makes calls reach the wrong method.
         */
        static final int TRANSACTION_addUploadFile = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_cancel = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_clear = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_endErrorNotification = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_endNotification = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCurrent = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getListItem = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getUploadCount = android.os.IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isRunning = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;

        /**
         * Registering itself lets queryLocalInterface hand this object to callers in the same
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IUploadService interface, generating a proxy if needed.
         */
        public static IUploadService asInterface(final android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only for a Stub created in this process.
            final android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUploadService))) {
                return ((IUploadService) iin);
            }
            // Any other binder gets a Proxy, so calls are marshalled across processes.
            return new IUploadService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final android.os.Parcel data,
                final android.os.Parcel reply, final int flags)
                throws android.os.RemoteException {
            // INTERFACE_TRANSACTION falls outside this range, so the descriptor query needs no
            // token.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION
                    && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                // A different token makes enforceInterface throw, so a mismatched client never
                // reaches the switch.
                data.enforceInterface(DESCRIPTOR);
            }
            // The cases have no braces and share one scope, which is why later locals carry
            // suffixes such as _arg0_1 and _result_1.
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_addUploadFile:
                // The three strings and the mode are read in the Proxy's write order.
                final java.lang.String _arg0 = data.readString();
                final java.lang.String _arg1 = data.readString();
                final java.lang.String _arg2 = data.readString();
                final int _arg3 = data.readInt();
                this.addUploadFile(_arg0, _arg1, _arg2, _arg3);
                // The void calls reply with only the no-exception header, which the Proxy's
                // readException consumes.
                reply.writeNoException();
                return true;
            case TRANSACTION_cancel:
                this.cancel();
                reply.writeNoException();
                return true;
            case TRANSACTION_clear:
                this.clear();
                reply.writeNoException();
                return true;
            case TRANSACTION_endErrorNotification:
                this.endErrorNotification();
                reply.writeNoException();
                return true;
            case TRANSACTION_endNotification:
                this.endNotification();
                reply.writeNoException();
                return true;
            case TRANSACTION_getCurrent:
                final int _result = this.getCurrent();
                reply.writeNoException();
                // The int is written after the header, matching the Proxy's
                // readException-then-readInt order.
                reply.writeInt(_result);
                return true;
            case TRANSACTION_getListItem:
                final int _arg0_1 = data.readInt();
                final TransferInfo _result_1 = this.getListItem(_arg0_1);
                reply.writeNoException();
                // A null result becomes a 0 flag with no body, and Proxy.getListItem turns that
                // back into null.
                if (_result_1 != null) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is being
                    // written as a return value.
                    _result_1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case TRANSACTION_getUploadCount:
                final int _result_2 = this.getUploadCount();
                reply.writeNoException();
                reply.writeInt(_result_2);
                return true;
            case TRANSACTION_isRunning:
                final boolean _result_3 = this.isRunning();
                reply.writeNoException();
                // Booleans travel as 1 for true and 0 for false.
                reply.writeInt(_result_3 ? 1 : 0);
                return true;
            }
            // Codes not handled here are passed to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Queues a file for upload and starts the queue if nothing is running.
     *
     * @param mode 1 marks the first file of a batch, 2 the last, 0 any other.
     */
    public void addUploadFile(java.lang.String uploadUrl, java.lang.String localFile,
            java.lang.String taskId, int mode) throws android.os.RemoteException;

    /**
     * Cancels the running upload and every waiting one.
     */
    public void cancel() throws android.os.RemoteException;

    /**
     * Empties the upload list.
     */
    public void clear() throws android.os.RemoteException;

    /**
     * Takes no arguments and returns nothing; across processes, the reply carries only the
     * exception header.
     */
    public void endErrorNotification() throws android.os.RemoteException;

    public void endNotification() throws android.os.RemoteException;

    /**
     * Index of the entry being uploaded.
     */
    public int getCurrent() throws android.os.RemoteException;

    /**
     * Entry at the index; null outside the list.
     */
    public TransferInfo getListItem(int index) throws android.os.RemoteException;

    /**
     * Returned as a plain int written after the exception header.
     */
    public int getUploadCount() throws android.os.RemoteException;

    /**
     * Crosses the process boundary as an int, with nonzero read back as true.
     */
    public boolean isRunning() throws android.os.RemoteException;
}

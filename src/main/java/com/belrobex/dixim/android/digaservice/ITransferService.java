/*
 * Binder interface for a transfer service, laid out in the standard AIDL shape. Callers get an
 * ITransferService from Stub.asInterface. In the same process the local Stub is returned directly.
 * Otherwise a Proxy writes the interface token and the arguments into a Parcel and transacts with
 * a numeric code. The remote Stub's onTransact reads the arguments in the same order, calls the
 * implementation, and writes a no-exception header followed by the result. Booleans travel as the
 * ints 1 and 0. The transaction codes and the argument order must match on both sides. Default
 * supplies inert results without any IPC.
 */
package com.belrobex.dixim.android.digaservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITransferService extends android.os.IInterface
{
    /**
     * Interface token that each Proxy call writes and that onTransact checks, so both sides must
     * use exactly this string.
     */
    String DESCRIPTOR = "com.belrobex.dixim.android.digaservice.ITransferService";

    int getNumberOfItems() throws RemoteException;
    long getTransferSize() throws RemoteException;
    boolean inculedPastTransferredItems() throws RemoteException;
    boolean isReady() throws RemoteException;
    boolean prepare(int type, String path, String mimeType) throws RemoteException;
    /**
     * Stub and Proxy name these parameters fd and mimeType; only their position in the parcel
     * (int, long, string) matters on the wire.
     */
    boolean transfer(int index, long offset, String path) throws RemoteException;

    public static abstract class Stub extends Binder implements ITransferService {
        /**
         * Codes are FIRST_CALL_TRANSACTION plus a fixed offset; these offsets, not the declaration
         * order above, identify each method on the wire.
         */
        static final int TRANSACTION_prepare = IBinder.FIRST_CALL_TRANSACTION + 0;
        
        static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 1;
        
        static final int TRANSACTION_getTransferSize = IBinder.FIRST_CALL_TRANSACTION + 2;
        
        static final int TRANSACTION_getNumberOfItems = IBinder.FIRST_CALL_TRANSACTION + 3;
        
        static final int TRANSACTION_transfer = IBinder.FIRST_CALL_TRANSACTION + 4;
        
        static final int TRANSACTION_inculedPastTransferredItems = IBinder.FIRST_CALL_TRANSACTION + 5;
        
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // finds it and asInterface can skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * A null binder gives null. A binder that is local and of this type is returned as is.
         * Anything else is wrapped in a new Proxy on each call.
         */
        public static ITransferService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface iin = b.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITransferService) {
                return (ITransferService)iin;
            }
            return new Proxy(b);
        }
        
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
            
            // Applies the token check to user codes from FIRST_CALL_TRANSACTION up to 0xFFFFFF;
            // system codes such as INTERFACE_TRANSACTION skip it. enforceInterface throws
            // SecurityException when the caller's token differs.
            if ((code >= TRANSACTION_prepare && code <= (((1<<24)-1)))) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
            // Answers a descriptor query from the framework without running any service method.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_prepare: {
                
                // Reads type, path and mimeType in the same order that Proxy.prepare writes them.
                int type = data.readInt();
                String path = data.readString();
                String mimeType = data.readString();
                boolean result = prepare(type, path, mimeType);
                // The no-exception header must come before the result, because Proxy reads it
                // first through readException.
                reply.writeNoException();
                reply.writeInt( (result) ? 1 : 0);
                break;
            }

            case TRANSACTION_isReady: {

                boolean result = isReady();
                reply.writeNoException();
                reply.writeInt( (result) ? 1 : 0);
                break;
            }

            case TRANSACTION_getTransferSize: {
                
                // Sent with writeLong so Proxy.getTransferSize can read all 64 bits back with
                // readLong.
                long result = getTransferSize();

                reply.writeNoException();
                reply.writeLong(result);
                
                break;
            }

            case TRANSACTION_getNumberOfItems: {

                int result = getNumberOfItems();

                reply.writeNoException();
                reply.writeInt(result);

                break;
            }
            case TRANSACTION_transfer: {

                // The read order (int, long, string) must match the write order in Proxy.transfer;
                // the values are passed on positionally.
                int fd = data.readInt();
                long offset = data.readLong();
                String mimeType = data.readString();
                boolean result = transfer(fd, offset, mimeType);

                reply.writeNoException();
                reply.writeInt( (result) ? 1 : 0);
                break;
            }

            case TRANSACTION_inculedPastTransferredItems: {

                boolean result = inculedPastTransferredItems();
                reply.writeNoException();
                reply.writeInt( (result) ? 1 : 0);
                break;
            }

            default: {
                // Codes not listed here go to Binder's own handling, which decides the return
                // value.
                return super.onTransact(code, data, reply, flags);
                }
            }
            
            // Reached only by the cases that break; true tells the binder driver that the call was
            // handled and the reply is filled.
            return true;
        }
        
        private static class Proxy implements ITransferService {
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
            
            public int getNumberOfItems() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getNumberOfItems, _data, _reply, 0);
                    // Rethrows any exception the service reported before the result is read; on
                    // success it only consumes the header.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }
            public long getTransferSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTransferSize, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    return _result;
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }

            public boolean inculedPastTransferredItems() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_inculedPastTransferredItems, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int counts as true, which matches the 1/0 the Stub writes.
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }
            
            public boolean isReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isReady, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }
            
            public boolean prepare(int type, String path, String mimeType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments are written in the order the Stub's prepare case reads them: int,
                    // string, string.
                    _data.writeInt(type);
                    _data.writeString(path);
                    _data.writeString(mimeType);
                    mRemote.transact(Stub.TRANSACTION_prepare, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }
            
            public boolean transfer(int fd, long offset, String mimeType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int is sent exactly as the caller passes it; the Stub hands it to
                    // transfer as the first argument.
                    _data.writeInt(fd);
                    _data.writeLong(offset);
                    _data.writeString(mimeType);
                    mRemote.transact(Stub.TRANSACTION_transfer, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Inert implementation: it returns a null binder, zero for counts and sizes, and false for
     * every boolean, and it makes no IPC call.
     */
    public static class Default implements ITransferService {
        public IBinder asBinder() {
            return null;
        }

        public int getNumberOfItems() throws RemoteException {
            return 0;
        }

        public long getTransferSize() throws RemoteException {
            return 0L;
        }

        public boolean inculedPastTransferredItems() throws RemoteException {
            return false;
        }

        public boolean isReady() throws RemoteException {
            return false;
        }

        public boolean prepare(int type, String path, String mimeType) throws RemoteException {
            return false;
        }

        public boolean transfer(int index, long offset, String path) throws RemoteException {
            return false;
        }
    }
}

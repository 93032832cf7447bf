/*
 * Binder interface for a tuner service covering recording schedules and start/stop, in the
 * standard AIDL shape. Stub.asInterface returns the local implementation in the same process, or a
 * Proxy over the remote binder. The Proxy writes the interface token and the arguments. The Stub's
 * onTransact reads them in the same order, runs the method, and replies with a no-exception header
 * and the result. The StringPair returned by browseRecordTasks crosses as a nullable Parcelable
 * through ParcelUtil: a presence int, then the object's own fields. stop returns nothing, so its
 * reply carries only the header.
 */
package com.belrobex.dixim.android.digaservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.belrobex.dixim.android.util.StringPair;

public interface ITunerService extends android.os.IInterface
{
    /**
     * Token written by each Proxy call and checked in onTransact; both ends must agree on this
     * exact string.
     */
    String DESCRIPTOR = "com.belrobex.dixim.android.digaservice.ITunerService";

    String createRecordSchedule(String serviceId, String serviceName, String eventId, int programPosition) throws RemoteException;
    StringPair browseRecordTasks(String sort, String filter) throws RemoteException;
    boolean deleteRecordSchedule(String reservationId) throws RemoteException;
    boolean start(String method) throws RemoteException;
    void stop() throws RemoteException;
    
    /**
     * Nullable-Parcelable encoding used by Stub when it writes replies and by Proxy when it reads
     * them; the write and read methods must stay symmetric.
     */
    public static class ParcelUtil
    {
        private static <T extends Parcelable> void writeParcelable(Parcel out, T value, int flags)
        {
            if(value != null)
            {
                // Marker 1 tells the reader that the object's fields follow and a creator call is
                // needed.
                out.writeInt(1);
                value.writeToParcel(out, flags);
            }
            else
            {
                // Marker 0 stands for null and is followed by no payload.
                out.writeInt(0);
            }
        }

        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator)
        {
            // Any non-zero marker means an object follows; the creator must read exactly the
            // fields that writeToParcel wrote.
            if(in.readInt() != 0)
            {
                return creator.createFromParcel(in);
            }
            else
            {
                return null;
            }
        }
    }

    public static abstract class Stub extends Binder implements ITunerService {
        /**
         * These offsets from FIRST_CALL_TRANSACTION identify each method on the wire and must
         * match between Stub and Proxy.
         */
        static final int TRANSACTION_createRecordSchedule = IBinder.FIRST_CALL_TRANSACTION + 0;
        
        static final int TRANSACTION_browseRecordTasks = IBinder.FIRST_CALL_TRANSACTION + 1;
        
        static final int TRANSACTION_deleteRecordSchedule = IBinder.FIRST_CALL_TRANSACTION + 2;
        
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 3;
        
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 4;
        
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * A null binder gives null, a local ITunerService is returned directly, and any other
         * binder gets a fresh Proxy.
         */
        public static ITunerService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface iin = b.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITunerService) {
                return (ITunerService)iin;
            }
            return new Proxy(b);
        }
        
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
            
            // Checks the caller's token for user codes up to 0xFFFFFF; system codes skip the
            // check, and a mismatch throws SecurityException.
            if ((code >= TRANSACTION_createRecordSchedule && code <= (((1<<24)-1)))) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
            // Descriptor queries from the framework are answered without calling into the service.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_createRecordSchedule: {
                
                String serviceId = data.readString();
                String serviceName = data.readString();
                String eventId = data.readString();
                // Read after the three strings, matching the order in which
                // Proxy.createRecordSchedule writes them.
                int programPosition = data.readInt();

                String result = createRecordSchedule(serviceId, serviceName, eventId, programPosition);

                reply.writeNoException();
                reply.writeString(result);
                
                // Each handled case returns true itself, so the switch has no shared exit after
                // it.
                return true;
            }
            case TRANSACTION_browseRecordTasks: {
                
                String sort = data.readString();
                String filter = data.readString();

                StringPair result = browseRecordTasks(sort, filter);
                
                reply.writeNoException();
                // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value for its
                // writeToParcel; a null result is written as marker 0 alone.
                ParcelUtil.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                
                return true;
            }
            case TRANSACTION_deleteRecordSchedule: {
                
                String reservationId = data.readString();

                boolean result = deleteRecordSchedule(reservationId);
                
                reply.writeNoException();
                // A boolean is sent as 1 or 0, and Proxy treats any non-zero int as true.
                reply.writeInt(result ? 1 : 0);
                
                return true;
            }
            case TRANSACTION_start: {

                String method = data.readString();
                boolean result = start(method);

                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                
                return true;
            }
            case TRANSACTION_stop: {

                stop();

                // No result payload follows, and Proxy.stop reads only this header.
                reply.writeNoException();
                
                return true;
            }
            
            default: {
                // Unlisted codes fall back to Binder's own handling and its return value.
                return super.onTransact(code, data, reply, flags);
                }
            }
            
        }
        
        private static class Proxy implements ITunerService {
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
            
            public String createRecordSchedule(String serviceId, String serviceName, String eventId, int programPosition) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serviceId);
                    _data.writeString(serviceName);
                    _data.writeString(eventId);
                    // The int is written after the three strings, in the order the Stub's case
                    // reads them back.
                    _data.writeInt(programPosition);
                    mRemote.transact(Stub.TRANSACTION_createRecordSchedule, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public StringPair browseRecordTasks(String sort, String filter) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sort);
                    _data.writeString(filter);
                    mRemote.transact(Stub.TRANSACTION_browseRecordTasks, _data, _reply, 0);
                    _reply.readException();
                    // Null when the service returned null; otherwise a StringPair rebuilt through
                    // its CREATOR.
                    StringPair _result = ParcelUtil.readParcelable(_reply, StringPair.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public boolean deleteRecordSchedule(String reservationId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(reservationId);
                    mRemote.transact(Stub.TRANSACTION_deleteRecordSchedule, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero reply counts as true.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }
            
            public boolean start(String method) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(method);
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }

            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    // Still called with no result, so an exception the service reported surfaces
                    // here.
                    _reply.readException();
                } finally {
                    _reply.recycle();;
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Inert implementation: a null binder, null for string and StringPair results, false for every
     * boolean, and a stop that does nothing, all without IPC.
     */
    public static class Default implements ITunerService {
        public IBinder asBinder() {
            return null;
        }

        public StringPair browseRecordTasks(String sort, String filter) throws RemoteException {
            return null;
        }

        public String createRecordSchedule(String serviceId, String serviceName, String eventId, int programPosition) throws RemoteException {
            return null;
        }

        public boolean deleteRecordSchedule(String reservationId) throws RemoteException {
            return false;
        }

        public boolean start(String method) throws RemoteException {
            return false;
        }

        public void stop() throws RemoteException {
        }
    }
}

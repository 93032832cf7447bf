/*
 * Defines a Binder IPC contract and both of its ends. On the client, a call goes to Proxy, which
 * writes the interface token and any arguments into a pooled Parcel, sends it with the method's
 * transaction code, then reads an exception header and the result. On the service, Stub.onTransact
 * checks the token, reads the arguments in the same order, calls the real implementation, and
 * writes a no-exception header followed by the result. ParcelHelper holds the encoding both ends
 * share for nullable objects and lists. Default is a stand-alone implementation that makes no IPC
 * at all.
 */
package com.belrobex.dixim.android.remoteaccess.drag;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.belrobex.dixim.android.remoteaccess.WolInfo;
import com.belrobex.dixim.android.remoteaccess.DeviceIdentity;

import java.util.List;

public interface IDragCPDaemonService extends IInterface {
    public static abstract class Stub extends android.os.Binder implements com.belrobex.dixim.android.remoteaccess.drag.IDragCPDaemonService {
        /**
         * The codes are declared out of numeric order, but only their values matter. They run from
         * FIRST_CALL_TRANSACTION + 0 to + 15 with no repeats, and Proxy and onTransact must agree
         * on every one. Renumbering any code breaks callers built against the old numbering.
         */
        static final int TRANSACTION_getStartupErrorCode = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getSerialNumber = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getAuthPort = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAuthInfoStatus = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDmsList = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_deleteDms = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getConnectionState = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_startSubSystems = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_stopSubSystems = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getNatTypeErrorCode = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getLastError = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_connectToDms = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_disconnectFromDms = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getWolInfo = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getWhiteList = IBinder.FIRST_CALL_TRANSACTION + 15;

        /**
         * Convert a IBinder object into an Interface.
         */
        public static IDragCPDaemonService asInterface(IBinder obj) {
            // A null binder maps to a null interface rather than to a Proxy wrapping null.
            if (obj == null)
                return null;

            // When the binder lives in this process, queryLocalInterface returns the Stub that
            // registered itself in its constructor. The caller then gets direct calls with no
            // marshalling.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IDragCPDaemonService)
                return (IDragCPDaemonService) iface;

            // Otherwise the binder belongs to another process, and every call goes through Proxy's
            // Parcel marshalling.
            return new Proxy(obj);
        }

        public Stub() {
            // Registering under DESCRIPTOR is what lets asInterface, in the same process, find
            // this object via queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Convert this object to a IBinder object.
         */
        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so the same object is handed out when passing this
            // service to another process.
            return this;
        }

        /**
         * The handler of the call request
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes carry the interface token that Proxy writes first. enforceInterface
            // consumes it and throws if it does not match DESCRIPTOR. After this check, the read
            // position sits at the first argument.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            // INTERFACE_TRANSACTION lies outside the call range, so it arrives with no token. It
            // is answered with the descriptor string alone.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // Each case must read arguments in exactly the order and type that the matching Proxy
            // method wrote them. It must also write a header before the value, because Proxy calls
            // readException before reading the result.
            switch (code) {
                case TRANSACTION_getStartupErrorCode:
                    int startupErrorCode = getStartupErrorCode();
                    // The no-exception header must come before the value. Proxy reads the header
                    // first and only then reads the int.
                    reply.writeNoException();
                    reply.writeInt(startupErrorCode);
                    return true;

                case TRANSACTION_getSerialNumber:
                    // The int argument is the one Proxy wrote right after the token. The returned
                    // string may be null, and writeString carries that through.
                    String serial = getSerialNumber(data.readInt());
                    reply.writeNoException();
                    reply.writeString(serial);
                    return true;

                case TRANSACTION_getAuthPort:
                    int authport = getAuthPort(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(authport);
                    return true;

                case TRANSACTION_getAuthInfoStatus:
                    int authInfoStatus = getAuthInfoStatus();
                    reply.writeNoException();
                    reply.writeInt(authInfoStatus);
                    return true;

                case TRANSACTION_getState:
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;

                case TRANSACTION_getDmsList:
                    List<DragDeviceInfo> result = getDmsList();
                    reply.writeNoException();
                    // The list is written as a count followed by a presence marker and body for
                    // each element. A null list is written as -1, which the Proxy side's
                    // createTypedArrayList turns back into null.
                    ParcelHelper.writeTypedList(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;

                case TRANSACTION_deleteDms:
                    boolean deleteResult = deleteDms(data.readString());
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false. Proxy maps any nonzero
                    // value back to true.
                    reply.writeInt(deleteResult ? 1 : 0);
                    return true;

                case TRANSACTION_getConnectionState:
                    int connectionState = getConnectionState();
                    reply.writeNoException();
                    reply.writeInt(connectionState);
                    return true;

                case TRANSACTION_startSubSystems:
                    boolean startSubSystemsResult = startSubSystems();
                    reply.writeNoException();
                    reply.writeInt(startSubSystemsResult ? 1 : 0);
                    return true;

                case TRANSACTION_stopSubSystems:
                    // A void method still writes the header, so that Proxy's readException has
                    // something to consume.
                    stopSubSystems();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getNatTypeErrorCode:
                    int nateErrCode = getNatTypeErrorCode();
                    reply.writeNoException();
                    reply.writeInt(nateErrCode);
                    return true;

                case TRANSACTION_getLastError:
                    int lastError = getLastError();
                    reply.writeNoException();
                    reply.writeInt(lastError);
                    return true;

                case TRANSACTION_connectToDms:
                    boolean connectToDmsResult = connectToDms(data.readString());
                    reply.writeNoException();
                    reply.writeInt(connectToDmsResult ? 1 : 0);
                    return true;

                case TRANSACTION_disconnectFromDms:
                    boolean disconnectFromDmsResult = disconnectFromDms(data.readString());
                    reply.writeNoException();
                    reply.writeInt(disconnectFromDmsResult ? 1 : 0);
                    return true;

                case TRANSACTION_getWolInfo:
                    WolInfo wolInfo = getWolInfo(data.readString());
                    reply.writeNoException();
                    // The result may be null, so a 1 or 0 marker precedes the body. Proxy decodes
                    // this with readNullableParcelable.
                    ParcelHelper.writeNullableParcelable(reply, wolInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;

                case TRANSACTION_getWhiteList:
                    List<DeviceIdentity> whiteList = getWhiteList();
                    reply.writeNoException();
                    ParcelHelper.writeTypedList(reply, whiteList, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
            }
            // Codes not matched above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The proxy implementation class
         */
        private static class Proxy implements IDragCPDaemonService {
            /**
             * This is the remote binder that every transact call goes through. It is set once in
             * the constructor and never changed.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * The descriptor is returned directly, with no IPC.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getStartupErrorCode() throws RemoteException {
                // Both Parcels come from the platform pool. The finally block recycles them
                // whether the call returns normally or throws, so none leak from the pool.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    // The token must be written first, because onTransact's enforceInterface reads
                    // it before anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make the call synchronous. transact blocks until the service has
                    // filled the reply.
                    mRemote.transact(TRANSACTION_getStartupErrorCode, data, reply, 0);
                    // readException consumes the header written by the service's writeNoException
                    // and throws if the header encodes an exception. It must run before the result
                    // is read, or the int would be read from the header position.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getSerialNumber(int port) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The null initial value is only seen if nothing is assigned. Any failure inside
                // the try block propagates instead of returning.
                String serialNum = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This argument is written after the token, matching the single readInt in the
                    // getSerialNumber case of onTransact.
                    data.writeInt(port);
                    mRemote.transact(TRANSACTION_getSerialNumber, data, reply, 0);
                    reply.readException();
                    serialNum = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return serialNum;
            }

            @Override
            public int getAuthPort(int acePort) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int port;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(acePort);
                    mRemote.transact(TRANSACTION_getAuthPort, data, reply, 0);
                    reply.readException();
                    port = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return port;
            }

            @Override
            public int getAuthInfoStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int status;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAuthInfoStatus, data, reply, 0);
                    reply.readException();
                    status = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return status;
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int state;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    state = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return state;
            }

            @Override
            public List<DragDeviceInfo> getDmsList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<DragDeviceInfo> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDmsList, data, reply, 0);
                    reply.readException();
                    // createTypedArrayList reads the count, then for each element a marker and,
                    // when the marker is nonzero, a body. This matches
                    // ParcelHelper.writeTypedList. A count of -1 yields null, so callers must
                    // handle a null list.
                    result = reply.createTypedArrayList(DragDeviceInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean deleteDms(String deleteDms) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The string is sent as given, including null, and is read back by
                    // data.readString in the deleteDms case.
                    data.writeString(deleteDms);
                    mRemote.transact(TRANSACTION_deleteDms, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                // The service encodes true as 1, so nonzero becomes true and 0 becomes false.
                return (result != 0);
            }

            @Override
            public int getConnectionState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int state;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getConnectionState, data, reply, 0);
                    reply.readException();
                    state = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return state;
            }

            @Override
            public boolean startSubSystems() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_startSubSystems, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return (result != 0);
            }

            @Override
            public void stopSubSystems() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopSubSystems, data, reply, 0);
                    // Nothing follows the header. readException still matters here, so that an
                    // encoded exception is thrown to the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getNatTypeErrorCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int natErrCode;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNatTypeErrorCode, data, reply, 0);
                    reply.readException();
                    natErrCode = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return natErrCode;
            }

            @Override
            public int getLastError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int lastError;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getLastError, data, reply, 0);
                    reply.readException();
                    lastError = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return lastError;
            }

            @Override
            public boolean connectToDms(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    mRemote.transact(TRANSACTION_connectToDms, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return (result != 0);
            }

            @Override
            public boolean disconnectFromDms(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    mRemote.transact(TRANSACTION_disconnectFromDms, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return (result != 0);
            }

            @Override
            public WolInfo getWolInfo(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                WolInfo wolInfo;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    mRemote.transact(TRANSACTION_getWolInfo, data, reply, 0);
                    reply.readException();
                    // This decodes the 1 or 0 marker written by writeNullableParcelable. A 0 gives
                    // null without reading a body.
                    wolInfo = ParcelHelper.readNullableParcelable(reply, WolInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return wolInfo;
            }

            @Override
            public List<DeviceIdentity> getWhiteList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<DeviceIdentity> whiteList;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getWhiteList, data, reply, 0);
                    reply.readException();
                    // The element format is the same as for getDmsList, but built with
                    // DeviceIdentity.CREATOR. A null list on the service side arrives as null.
                    whiteList = reply.createTypedArrayList(DeviceIdentity.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return whiteList;
            }
        }

        /**
         * These encoders run only on the Stub side and the decoder only on the Proxy side. Each
         * write pattern must stay in step with its reader.
         */
        private static class ParcelHelper {

            /**
             * Example: a list of two where the second item is null is written as 2, then 1 and the
             * first body, then 0. A null list is written as just -1.
             */
            private static <T extends Parcelable> void writeTypedList(
                    Parcel parcel, List<T> list, int parcelableFlags) {

                if (list == null) {
                    parcel.writeInt(-1);
                    return;
                }

                int size = list.size();
                parcel.writeInt(size);
                for (int i = 0; i < size; i++) {
                    // Each element carries its own presence marker, so null entries survive the
                    // trip as null.
                    writeNullableParcelable(parcel, list.get(i), parcelableFlags);
                }
            }

            /**
             * The marker tells the reader whether a body follows. Writing 0 with no body keeps the
             * stream aligned for a null value.
             */
            private static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T value, int parcelableFlags) {
                if (value != null) {
                    parcel.writeInt(1);
                    value.writeToParcel(parcel, parcelableFlags);
                } else {
                    parcel.writeInt(0);
                }
            }

            /**
             * The marker is always consumed. createFromParcel runs only when the marker is
             * nonzero, so a null value leaves the read position right after the marker.
             */
            private static <T extends Parcelable> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
                if (parcel.readInt() != 0) {
                    return creator.createFromParcel(parcel);
                } else {
                    return null;
                }
            }
        }
    }

  /**
   * This string is the interface token checked on every call and the key used by attachInterface
   * and queryLocalInterface. Both processes must use an identical value.
   */
  public static final String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.drag.IDragCPDaemonService";

  int getStartupErrorCode() throws RemoteException;

  /**
   * The int is sent as is. The reply string may be null.
   */
  String getSerialNumber(int port) throws RemoteException;

  int getAuthPort(int acePort) throws RemoteException;

  int getAuthInfoStatus() throws RemoteException;

  int getState() throws RemoteException;

  /**
   * Through Proxy, this can return null as well as an empty list, depending on what the service
   * returned.
   */
  List<DragDeviceInfo> getDmsList() throws RemoteException;

  /**
   * The String parameter is passed through the Parcel unchanged. The boolean crosses the process
   * as an int.
   */
  boolean deleteDms(String deleteDms) throws RemoteException;

  int getConnectionState() throws RemoteException;

  boolean startSubSystems() throws RemoteException;

  // Stop DRAG CP submodule.
  void stopSubSystems() throws RemoteException;

  int getNatTypeErrorCode() throws RemoteException;

  int getLastError() throws RemoteException;

  boolean connectToDms(String deviceId) throws RemoteException;

  boolean disconnectFromDms(String deviceId) throws RemoteException;

  /**
   * The result may be null, and that null is carried across the process boundary by the marker
   * encoding.
   */
  WolInfo getWolInfo(String deviceId) throws RemoteException;

  /**
   * As with getDmsList, a null list from the service reaches the caller as null.
   */
  List<DeviceIdentity> getWhiteList() throws RemoteException;

    /**
     * Default implementation for IDragCPDaemonService.
     */
    public static class Default implements IDragCPDaemonService {
        /**
         * Every method of Default returns 0, false or null, or does nothing, without any IPC. This
         * gives callers a placeholder that never throws RemoteException in practice.
         */
        public int getStartupErrorCode() throws RemoteException
        {
            return 0;
        }
        public String getSerialNumber(int port) throws RemoteException
        {
            return null;
        }
        public int getAuthPort(int acePort) throws RemoteException
        {
            return 0;
        }
        public int getAuthInfoStatus() throws RemoteException
        {
            return 0;
        }
        public int getState() throws RemoteException
        {
            return 0;
        }
        public List<DragDeviceInfo> getDmsList() throws RemoteException
        {
            // Callers of the Default implementation get null here, not an empty list.
            return null;
        }
        public boolean deleteDms(String deleteDms) throws RemoteException
        {
            return false;
        }
        public int getConnectionState() throws RemoteException
        {
            return 0;
        }
        public boolean startSubSystems() throws RemoteException
        {
            return false;
        }
        // Stop DRAG CP submodule.
        public void stopSubSystems() throws RemoteException
        {
        }
        public int getNatTypeErrorCode() throws RemoteException
        {
            return 0;
        }
        public int getLastError() throws RemoteException
        {
            return 0;
        }
        public boolean connectToDms(String deviceId) throws RemoteException
        {
            return false;
        }
        public boolean disconnectFromDms(String deviceId) throws RemoteException
        {
            return false;
        }
        public WolInfo getWolInfo(String deviceId) throws RemoteException
        {
            return null;
        }
        public List<DeviceIdentity> getWhiteList() throws RemoteException
        {
            return null;
        }
        @Override
        public IBinder asBinder() {
            // Returning null means this object has no binder, so it cannot be handed to another
            // process the way a Stub can.
            return null;
        }
    }
}

/*
 * Defines a cross-process remote-access service contract over Android Binder, together with both
 * ends of its wire protocol. A caller obtains an implementation through Stub.asInterface. In the
 * same process it gets the local Stub subclass itself; otherwise it gets a Proxy that writes the
 * interface token and arguments into a Parcel, calls transact with a numeric code, and reads an
 * exception header followed by the result. On the service side, Stub.onTransact checks the token,
 * dispatches on the same code to the abstract methods, and writes the reply in exactly the order
 * the Proxy reads it. ParcelHelper holds the null-marker encoding that both sides share for
 * optional parcelables and lists, and Default answers every call with null, false, 0 or nothing.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because a call through Proxy can fail in transport, or can
 * rethrow an exception that the service side reported in the reply.
 */
public interface IRemoteAccessService extends IInterface {
    /**
     * The interface token is repeated as literal text in several places: Stub attaches it in its
     * constructor and checks it in onTransact, and Proxy writes it first into every request and
     * returns it from getInterfaceDescriptor. Renaming it means changing all of these places
     * together with this constant.
     */
    String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.IRemoteAccessService";

    /**
     * Across processes the result travels as a binder, and Proxy rebuilds it with
     * LocalRegistrationFuture.Stub.asInterface, so calls on it also go through Binder.
     */
    LocalRegistrationFuture unregisterDevice(String id) throws RemoteException;

    /**
     * The listener is sent as a binder object, which lets the service call back into the caller's
     * process. The boolean crosses the wire as an int, and any nonzero value means true.
     */
    boolean registerDevicePlus(String first, String second, String third, IDiragPlusRegistrationListener listener) throws RemoteException;

    /**
     * Uses transaction code 1, which onTransact handles in the code after its switch rather than
     * inside a case body.
     */
    String getSerialNumber(int n) throws RemoteException;

    /**
     * The connection comes back as a binder, and on the proxy side it is wrapped by
     * RemoteAccessConnection.Stub.asInterface.
     */
    RemoteAccessConnection connect(String id) throws RemoteException;

    /**
     * The listener travels as a binder and only the int result comes back in the reply; any
     * further data must come through the listener.
     */
    int getAllowedDevices(String id, IDiragPlusAllowedDevicesListener listener) throws RemoteException;

    int getAuthPort(int n) throws RemoteException;

    /**
     * The list may be null. ParcelHelper.writeTypedList sends -1 for a null list, and
     * Parcel.createTypedArrayList turns that -1 back into null on the caller's side.
     */
    List<DeviceIdentity> getWhiteList() throws RemoteException;

    LocalRegistrationFuture registerDevice(String first, String second) throws RemoteException;

    /**
     * May be null. In that case the reply carries a 0 marker, and readNullableParcelable returns
     * null without calling WolInfo.CREATOR.
     */
    WolInfo getWolInfo(String id) throws RemoteException;

    int getDragCPState() throws RemoteException;

    int getDragCpNatTypeError() throws RemoteException;

    int getDragCPConnectionState() throws RemoteException;

    /**
     * Carries only an id and returns nothing, so the reply holds just the exception header.
     */
    void deleteDms(String id) throws RemoteException;

    int getRegisteredDevices(String id, IDiragPlusRegisteredDevicesListener listener) throws RemoteException;

    void disconnect(String id) throws RemoteException;

    boolean unregisterDevicePlus(String id, IDiragPlusRegistrationListener listener) throws RemoteException;

    int getAuthInfoStatus() throws RemoteException;

    int getDragCpStartupError() throws RemoteException;

    int getLastError() throws RemoteException;

    /**
     * Encodes optional values with an int marker written ahead of the body, so the reader can tell
     * null from present. Stub writes with these helpers and Proxy reads with
     * readNullableParcelable or Parcel.createTypedArrayList, so any change to the layout must be
     * made on both sides.
     */
    class ParcelHelper {
        /**
         * Reads the marker first. A 0 gives null and consumes nothing more; any other value means
         * a body follows for the creator to read. For example, a getWolInfo reply holding only 0
         * after the header yields null.
         */
        private static <T> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes the length, or -1 for a null list, then each element with its own 1/0 marker,
         * which is the layout Parcel.createTypedArrayList expects. For example, a list [a, null]
         * becomes 2, then 1 followed by a's fields, then 0. An empty list writes only 0 and no
         * elements.
         */
        private static <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> list, int flags) {
            if (list == null) {
                parcel.writeInt(-1);
                return;
            }
            int size = list.size();
            parcel.writeInt(size);
            for (int i = 0; i < size; ++i) {
                ParcelHelper.writeNullableParcelable(parcel, list.get(i), flags);
            }
        }

        /**
         * A null value becomes a lone 0. Otherwise 1 is written, and then the object writes its
         * own fields with the given flags, so the reader must check the marker before calling a
         * creator.
         */
        private static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Service side of the contract. A subclass implements the interface methods, the Stub itself
     * serves as the IBinder handed to clients, and incoming calls reach the implementation through
     * onTransact.
     */
    public static abstract class Stub extends Binder implements IRemoteAccessService {
        /**
         * The codes here must agree with the literal numbers in the Proxy transact calls and in
         * the case labels of onTransact, because both sides repeat the numbers rather than reading
         * these constants. Any renumbering must update all three places.
         */
        static final int TRANSACTION_connect = 3;
        static final int TRANSACTION_deleteDms = 5;
        static final int TRANSACTION_disconnect = 4;
        static final int TRANSACTION_getAllowedDevices = 17;
        static final int TRANSACTION_getAuthInfoStatus = 11;
        static final int TRANSACTION_getAuthPort = 2;
        static final int TRANSACTION_getDragCPConnectionState = 7;
        static final int TRANSACTION_getDragCPState = 6;
        static final int TRANSACTION_getDragCpNatTypeError = 9;
        static final int TRANSACTION_getDragCpStartupError = 8;
        static final int TRANSACTION_getLastError = 10;
        static final int TRANSACTION_getRegisteredDevices = 16;
        static final int TRANSACTION_getSerialNumber = 1;
        static final int TRANSACTION_getWhiteList = 13;
        static final int TRANSACTION_getWolInfo = 12;
        static final int TRANSACTION_registerDevice = 14;
        static final int TRANSACTION_registerDevicePlus = 18;
        static final int TRANSACTION_unregisterDevice = 15;
        static final int TRANSACTION_unregisterDevicePlus = 19;

        /**
         * Registering this object as the local interface under the descriptor is what lets
         * asInterface, within the same process, return the object directly instead of building a
         * Proxy.
         */
        public Stub() {
            this.attachInterface(this, "com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
        }

        /**
         * A null binder gives null. If the binder's local interface for the descriptor is an
         * IRemoteAccessService, the caller is in the same process and gets that object, so calls
         * become direct Java calls with no parceling. Otherwise a new Proxy wraps the binder, and
         * a fresh one is created on every call.
         */
        public static IRemoteAccessService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
            if (localInterface != null && localInterface instanceof IRemoteAccessService) {
                return (IRemoteAccessService)localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int n, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes from 1 to 16777215 must carry the interface token, so the check is
            // skipped for codes outside that range, such as the descriptor query below. A token
            // that does not match makes enforceInterface throw before any method runs.
            if (n >= 1 && n <= 16777215) {
                data.enforceInterface("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
            }
            // interface descriptor query
            if (n == 1598968902) {
                reply.writeString("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                return true;
            }
            switch (n) {
                default: {
                    return super.onTransact(n, data, reply, flags);
                }
                case 19: {
                    // The listener arrives as a raw binder and is converted into an
                    // IDiragPlusRegistrationListener, so calls on it go back to the client that
                    // sent it.
                    boolean unregistered = this.unregisterDevicePlus(data.readString(), IDiragPlusRegistrationListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0; Proxy treats any nonzero int as true.
                    reply.writeInt(unregistered ? 1 : 0);
                    return true;
                }
                case 18: {
                    boolean registered = this.registerDevicePlus(data.readString(), data.readString(), data.readString(), IDiragPlusRegistrationListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(registered ? 1 : 0);
                    return true;
                }
                case 17: {
                    // The parameter n is reused to hold the int result, since the code value is no
                    // longer needed at this point.
                    n = this.getAllowedDevices(data.readString(), IDiragPlusAllowedDevicesListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                case 16: {
                    n = this.getRegisteredDevices(data.readString(), IDiragPlusRegisteredDevicesListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                case 15: {
                    // The returned object is written as a strong interface, meaning its binder, so
                    // the caller can reach it through Binder.
                    LocalRegistrationFuture localRegistrationFuture = this.unregisterDevice(data.readString());
                    reply.writeNoException();
                    reply.writeStrongInterface(localRegistrationFuture);
                    return true;
                }
                case 14: {
                    LocalRegistrationFuture localRegistrationFuture = this.registerDevice(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeStrongInterface(localRegistrationFuture);
                    return true;
                }
                case 13: {
                    List<DeviceIdentity> list = this.getWhiteList();
                    reply.writeNoException();
                    // Writes the list and each element with markers as ParcelHelper describes. The
                    // value 1 is passed as the flags to each element's writeToParcel.
                    ParcelHelper.writeTypedList(reply, list, 1);
                    return true;
                }
                case 12: {
                    WolInfo wolInfo = this.getWolInfo(data.readString());
                    reply.writeNoException();
                    // A null result is sent as a single 0, so the Proxy gets null back without
                    // reading any fields.
                    ParcelHelper.writeNullableParcelable(reply, wolInfo, 1);
                    return true;
                }
                case 11: {
                    n = this.getAuthInfoStatus();
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                case 10: {
                    n = this.getLastError();
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                case 9: {
                    n = this.getDragCpNatTypeError();
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                case 8: {
                    n = this.getDragCpStartupError();
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                case 7: {
                    n = this.getDragCPConnectionState();
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                case 6: {
                    n = this.getDragCPState();
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                case 5: {
                    // deleteDms and disconnect return nothing, so only the no-exception header is
                    // written. The caller still waits for this reply.
                    this.deleteDms(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    this.disconnect(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    RemoteAccessConnection remoteAccessConnection = this.connect(data.readString());
                    reply.writeNoException();
                    reply.writeStrongInterface(remoteAccessConnection);
                    return true;
                }
                case 2: {
                    n = this.getAuthPort(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(n);
                    return true;
                }
                // Code 1 has no body of its own and falls out of the switch into the
                // getSerialNumber handling that follows. Adding another case label directly after
                // it would change where code 1 lands.
                case 1: 
            }
            // The int argument is the only item after the token, and the String result is written
            // after the header.
            String serialNumber = this.getSerialNumber(data.readInt());
            reply.writeNoException();
            reply.writeString(serialNumber);
            return true;
        }

        /**
         * Client side of the contract. Each method obtains request and reply Parcels, writes the
         * token and its arguments, and sends them with transact and flags 0, so the call waits for
         * the reply. It then reads the reply and recycles both Parcels on every path, including
         * when an exception is thrown.
         */
        private static class Proxy
        implements IRemoteAccessService {
            /**
             * The binder through which every call is sent. asBinder returns this binder, so
             * wrapping it again with Stub.asInterface produces a new Proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public LocalRegistrationFuture unregisterDevice(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(id);
                    this.mRemote.transact(15, data, reply, 0);
                    // readException rethrows any exception the service reported. On success it
                    // consumes the no-exception header, so the result is read from the correct
                    // position.
                    reply.readException();
                    LocalRegistrationFuture localRegistrationFuture = LocalRegistrationFuture.Stub.asInterface(reply.readStrongBinder());
                    return localRegistrationFuture;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean registerDevicePlus(String first, String second, String third, IDiragPlusRegistrationListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeString(third);
                    // The listener goes out as a binder, which lets the service call back into
                    // this process.
                    data.writeStrongInterface(listener);
                    this.mRemote.transact(18, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, which matches the 1 or 0 the Stub writes.
                    boolean result = reply.readInt() != 0;
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSerialNumber(int n) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeInt(n);
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    String serialNumber = reply.readString();
                    return serialNumber;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the same token text that the Stub checks in onTransact.
             */
            public String getInterfaceDescriptor() {
                return "com.belrobex.dixim.android.remoteaccess.IRemoteAccessService";
            }

            @Override
            public RemoteAccessConnection connect(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(id);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    RemoteAccessConnection remoteAccessConnection = RemoteAccessConnection.Stub.asInterface(reply.readStrongBinder());
                    return remoteAccessConnection;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAllowedDevices(String id, IDiragPlusAllowedDevicesListener listener) throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(id);
                    // The listener is written after the id because onTransact reads the string
                    // first and then the binder.
                    data.writeStrongInterface(listener);
                    this.mRemote.transact(17, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }

            @Override
            public int getAuthPort(int n) throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    // The int argument is written directly after the token, which is where
                    // onTransact case 2 reads it.
                    data.writeInt(n);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }

            @Override
            public List<DeviceIdentity> getWhiteList() throws RemoteException {
                List<DeviceIdentity> list;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                    // createTypedArrayList reads the length written by writeTypedList. A length of
                    // -1 gives null; otherwise it builds a list with DeviceIdentity.CREATOR, using
                    // null for any element marked 0.
                    list = reply.createTypedArrayList(DeviceIdentity.CREATOR);
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return list;
            }

            @Override
            public LocalRegistrationFuture registerDevice(String first, String second) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(first);
                    data.writeString(second);
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                    // The returned binder is converted into a LocalRegistrationFuture in the same
                    // way as in unregisterDevice.
                    LocalRegistrationFuture localRegistrationFuture = LocalRegistrationFuture.Stub.asInterface(reply.readStrongBinder());
                    return localRegistrationFuture;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public WolInfo getWolInfo(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(id);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    // Reads the 1/0 marker that ParcelHelper.writeNullableParcelable wrote in
                    // onTransact case 12, and calls WolInfo.CREATOR only when the marker is
                    // nonzero.
                    WolInfo wolInfo = (WolInfo)ParcelHelper.readNullableParcelable(reply, WolInfo.CREATOR);
                    return wolInfo;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDragCPState() throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }

            @Override
            public int getDragCpNatTypeError() throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }

            @Override
            public int getDragCPConnectionState() throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }

            @Override
            public void deleteDms(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(id);
                    this.mRemote.transact(5, data, reply, 0);
                    // No result follows the exception header, so reading the exception is the only
                    // step needed before the Parcels are recycled.
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getRegisteredDevices(String id, IDiragPlusRegisteredDevicesListener listener) throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(id);
                    // Writes the id first and then the listener binder, which is the order in
                    // which onTransact case 16 reads them.
                    data.writeStrongInterface(listener);
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }

            @Override
            public void disconnect(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(id);
                    this.mRemote.transact(4, data, reply, 0);
                    // Even with no return value, this call waits for the service and surfaces any
                    // exception the service reported.
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unregisterDevicePlus(String id, IDiragPlusRegistrationListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    data.writeString(id);
                    data.writeStrongInterface(listener);
                    this.mRemote.transact(19, data, reply, 0);
                    reply.readException();
                    // Same decoding as registerDevicePlus: the Stub writes 1 or 0, and any nonzero
                    // value is true.
                    boolean result = reply.readInt() != 0;
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAuthInfoStatus() throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }

            @Override
            public int getDragCpStartupError() throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }

            @Override
            public int getLastError() throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.belrobex.dixim.android.remoteaccess.IRemoteAccessService");
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    // Like the other int getters, this reads the single int that the Stub writes
                    // after the no-exception header.
                    result = reply.readInt();
                }
                catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
                reply.recycle();
                data.recycle();
                return result;
            }
        }
    }

    /**
     * Returns null, false or 0 from every method and does nothing in the void ones. It involves no
     * binder, so any caller must handle the null results it produces.
     */
    class Default implements IRemoteAccessService {
        @Override
        public IBinder asBinder() {
            // A null binder means this object has nothing to send across processes and is not
            // registered with Binder.
            return null;
        }

        @Override
        public LocalRegistrationFuture unregisterDevice(String id) throws RemoteException {
            return null;
        }

        @Override
        public boolean registerDevicePlus(String first, String second, String third, IDiragPlusRegistrationListener listener) throws RemoteException {
            return false;
        }

        @Override
        public String getSerialNumber(int n) throws RemoteException {
            return null;
        }

        @Override
        public RemoteAccessConnection connect(String id) throws RemoteException {
            return null;
        }

        @Override
        public int getAllowedDevices(String id, IDiragPlusAllowedDevicesListener listener) throws RemoteException {
            return 0;
        }

        @Override
        public int getAuthPort(int n) throws RemoteException {
            return 0;
        }

        @Override
        public List<DeviceIdentity> getWhiteList() throws RemoteException {
            // Gives the same null that a caller of the Proxy receives when the service sends a
            // null list.
            return null;
        }

        @Override
        public LocalRegistrationFuture registerDevice(String first, String second) throws RemoteException {
            return null;
        }

        @Override
        public WolInfo getWolInfo(String id) throws RemoteException {
            return null;
        }

        @Override
        public int getDragCPState() throws RemoteException {
            return 0;
        }

        @Override
        public int getDragCpNatTypeError() throws RemoteException {
            return 0;
        }

        @Override
        public int getDragCPConnectionState() throws RemoteException {
            return 0;
        }

        @Override
        public void deleteDms(String id) throws RemoteException {
        }

        @Override
        public int getRegisteredDevices(String id, IDiragPlusRegisteredDevicesListener listener) throws RemoteException {
            return 0;
        }

        @Override
        public void disconnect(String id) throws RemoteException {
        }

        @Override
        public boolean unregisterDevicePlus(String id, IDiragPlusRegistrationListener listener) throws RemoteException {
            return false;
        }

        @Override
        public int getAuthInfoStatus() throws RemoteException {
            return 0;
        }

        @Override
        public int getDragCpStartupError() throws RemoteException {
            return 0;
        }

        @Override
        public int getLastError() throws RemoteException {
            // Every int method in this class returns 0, so a caller cannot tell these values apart
            // from a real service that reports 0.
            return 0;
        }
    }

}

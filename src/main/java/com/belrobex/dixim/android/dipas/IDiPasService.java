/*
 * Defines a Binder interface with three calls for licences and the device id. The service extends
 * Stub, and clients get a Proxy from asInterface. A Proxy call writes the interface token and any
 * arguments into a Parcel, sends it under a fixed transaction code and reads the reply.
 * Stub.onTransact reads the same fields in the same order, calls the implementation, and writes
 * writeNoException before the result. The descriptor, the codes and the field order are shared by
 * both ends, so changing one end alone breaks the calls. Nullable Parcelables go through
 * ParcelHelper's int-flag scheme, and lists through writeTypedList and createTypedArrayList.
 */
package com.belrobex.dixim.android.dipas;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the DiPas licence service. The transaction layout here must match the
 * service side exactly.
 */
public interface IDiPasService extends IInterface {
	/**
	 * Every Proxy call writes this as the interface token, and onTransact checks it with
	 * enforceInterface; it is also the answer to INTERFACE_TRANSACTION.
	 */
	public static final String DESCRIPTOR = "com.belrobex.dixim.android.dipas.IDiPasService";

	/**
	 * Answers later through listener.onCompletion, with the licence list or the exception in the
	 * Bundle.
	 */
	public abstract void fetchCurrentDeviceLicenses(
			final IDiPasServiceListener listener) throws RemoteException;

	/**
	 * Across processes, a null result travels as a 0 flag and comes back to the caller as null.
	 */
	public abstract DeviceId getDlpaDeviceID() throws RemoteException;

	/**
	 * The list crosses as a typed list: createTypedArrayList builds a new ArrayList with
	 * DeviceLicense.CREATOR, and a null list written by writeTypedList reads back as null.
	 */
	public abstract List<DeviceLicense> getCurrentDeviceLicenses()
			throws RemoteException;

	/**
	 * A nullable Parcelable is written as an int flag (0 for null, 1 otherwise), followed by its
	 * body only when the flag is 1. Reader and writer must use the same scheme.
	 */
	class ParcelHelper {
		/**
		 * The parcel must sit right at the flag: a nonzero flag makes the creator consume the body
		 * that follows, and a 0 flag leaves nothing more to read.
		 */
		private static <T> T readNullable(final Parcel in,
				final Parcelable.Creator<T> creator) {
			T value = null;
			int flag = in.readInt();
			if (flag != 0) {
				value = (T) creator.createFromParcel(in);
			}
			return value;
		}

		/**
		 * flags is passed through to writeToParcel; in this file only replies use it, with
		 * PARCELABLE_WRITE_RETURN_VALUE.
		 */
		private static <T extends Parcelable> void writeNullable(
				final Parcel out, final T value, int flags) {
			if (value != null) {
				out.writeInt(1);
				value.writeToParcel(out, flags);
			} else {
				out.writeInt(0);
			}
		}
	}

	/**
	 * No-op service. asBinder returns null because it has no Binder behind it.
	 */
	static class Default implements IDiPasService {
		@Override
		public void fetchCurrentDeviceLicenses(
				final IDiPasServiceListener listener) throws RemoteException {
		}

		@Override
		public DeviceId getDlpaDeviceID() throws RemoteException {
			return null;
		}

		@Override
		public List<DeviceLicense> getCurrentDeviceLicenses()
				throws RemoteException {
			return null;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}

	/**
	 * Service-side base: a subclass implements the three methods, and onTransact turns each
	 * incoming Parcel into one of those calls.
	 */
	public static abstract class Stub extends Binder implements IDiPasService {
		/**
		 * Each code is FIRST_CALL_TRANSACTION plus a position. Proxy and onTransact must agree on
		 * every value, or a call reaches the wrong method.
		 */
		static final int TRANSACTION_fetchCurrentDeviceLicenses = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getDlpaDeviceID = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getCurrentDeviceLicenses = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
			// object itself to same-process callers, so their calls skip marshalling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for null input. A same-process object is returned as is; anything else is
		 * wrapped in a Proxy.
		 */
		public static IDiPasService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDiPasService))) {
				return ((IDiPasService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			// Only user call codes carry the interface token. INTERFACE_TRANSACTION has none, so
			// it must skip this check.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				// A mismatched token makes enforceInterface throw, so the call never reaches the
				// switch.
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_fetchCurrentDeviceLicenses: {
				// The listener arrives as a binder. asInterface gives back the local object or a
				// listener proxy, and a null binder yields a null listener.
				final IDiPasServiceListener arg0 = IDiPasServiceListener.Stub
						.asInterface(data.readStrongBinder());
				this.fetchCurrentDeviceLicenses(arg0);
				// The reply holds only the no-exception header; the licences reach the caller
				// later through the listener.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getDlpaDeviceID: {
				final DeviceId result = this.getDlpaDeviceID();
				reply.writeNoException();
				// The result follows the no-exception header, which matches the Proxy's order:
				// readException first, then readNullable.
				ParcelHelper.writeNullable(reply, result,
						Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getCurrentDeviceLicenses: {
				final List<DeviceLicense> result = this.getCurrentDeviceLicenses();
				reply.writeNoException();
				reply.writeTypedList(result);
				return true;
			}
			}
			// Any other code is left to Binder.onTransact.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side: each method obtains two Parcels, blocks in transact, and recycles both in
		 * finally, even when the call throws.
		 */
		private static class Proxy implements IDiPasService {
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
			public void fetchCurrentDeviceLicenses(
					final IDiPasServiceListener listener) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder, which the Stub turns back into a
					// null listener.
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchCurrentDeviceLicenses,
							_data, _reply, 0);
					// readException rethrows an exception the service wrote in place of the
					// no-exception header.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public DeviceId getDlpaDeviceID() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				DeviceId _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDlpaDeviceID, _data,
							_reply, 0);
					_reply.readException();
					// This must come after readException, because that call consumes the header
					// that precedes the flag.
					_result = ParcelHelper.readNullable(_reply, DeviceId.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<DeviceLicense> getCurrentDeviceLicenses()
					throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				List<DeviceLicense> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCurrentDeviceLicenses,
							_data, _reply, 0);
					_reply.readException();
					// Also read only after readException; the typed list follows the header
					// directly.
					_result = _reply.createTypedArrayList(DeviceLicense.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}

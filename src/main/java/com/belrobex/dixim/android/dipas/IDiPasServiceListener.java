/*
 * Binder interface for one callback, onCompletion(Bundle, boolean), made across processes. Stub is
 * the receiving side: onTransact checks the interface token, decodes a nullable Bundle and then a
 * boolean, and calls the implementation. Proxy is the sending side: it encodes the same two
 * arguments in that order, transacts synchronously and rethrows any exception written into the
 * reply. asInterface returns the local object when the binder lives in this process and a Proxy
 * otherwise.
 */
package com.belrobex.dixim.android.dipas;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDiPasServiceListener extends IInterface {
	public static final String DESCRIPTOR = "com.belrobex.dixim.android.dipas.IDiPasServiceListener";



	public abstract void onCompletion(final Bundle params,
			boolean completed) throws RemoteException;

	class ParcelHelper {
		/**
		 * A nullable value is prefixed by an int: 0 means null with nothing following, and any
		 * other value means the object's contents follow. writeNullable writes 1 in that case.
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

	static class Default implements IDiPasServiceListener {
		@Override
		public void onCompletion(final Bundle params,
				boolean completed) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}

	public static abstract class Stub extends Binder implements
			IDiPasServiceListener {
		static final int TRANSACTION_onCompletion = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand back this
			// object directly within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IDiPasServiceListener asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDiPasServiceListener))) {
				return ((IDiPasServiceListener) iin);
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
			// Only call transaction codes carry the interface token; system codes such as
			// INTERFACE_TRANSACTION are answered without checking it.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onCompletion: {
				final Bundle arg0;
				arg0 = ParcelHelper.readNullable(data, Bundle.CREATOR);
				final boolean arg1;
				// The boolean arrives as an int: zero is false, and anything else is true.
				arg1 = (0 != data.readInt());
				this.onCompletion(arg0, arg1);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDiPasServiceListener {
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
			public void onCompletion(final Bundle params,
					boolean completed) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					ParcelHelper.writeNullable(_data, params, 0);
					_data.writeInt(completed ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_onCompletion,
							_data, _reply, 0);
					// Rethrows an exception the remote side wrote into the reply. The finally
					// block recycles both parcels even when transact throws.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}

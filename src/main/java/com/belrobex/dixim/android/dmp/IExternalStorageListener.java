/*
 * Binder plumbing for a callback that delivers Intent objects, built like the download service
 * interface. The side to be notified extends Stub and implements onChangedAction; the side holding
 * its binder wraps it with Stub.asInterface and calls onChangedAction. For a remote binder the
 * Proxy sends the Intent in one transaction and onTransact unpacks it on the other end; a local
 * binder is called directly. Null intents are carried through ParcelHelper's int marker and arrive
 * as null.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * <br>
 * Binder interface of the external storage listener.
 * <br>
 */
public interface IExternalStorageListener extends IInterface
{
	public abstract class Stub extends Binder implements IExternalStorageListener
	{
		private static class Proxy implements IExternalStorageListener
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return this.mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return IExternalStorageListener.DESCRIPTOR;
			}

			@Override
			public void onChangedAction(Intent intent) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					ParcelHelper.writeNullable(data, intent, 0);
					// Flags 0 make the call synchronous, so the caller blocks until the listener's
					// onChangedAction returns and then sees any reported exception through
					// readException.
					this.mRemote.transact(Stub.TRANSACTION_onChangedAction, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Only call code this interface defines; Proxy and Stub must agree on it.
		 */
		static final int TRANSACTION_onChangedAction = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IExternalStorageListener
		 * interface, generating a proxy if needed.
		 */
		public static IExternalStorageListener asInterface(IBinder obj)
		{
			// A null binder gives a null listener instead of a Proxy.
			if((obj == null))
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof IExternalStorageListener)))
			{
				return ((IExternalStorageListener)iin);
			}
			// Remote binders get a Proxy, so each onChangedAction becomes a transaction.
			return new IExternalStorageListener.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		        throws RemoteException
		{
			String descriptor = DESCRIPTOR;
			// Tokens are checked only for user call codes; system codes such as
			// INTERFACE_TRANSACTION are not.
			if((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))
			{
				data.enforceInterface(descriptor);
			}
			if(code == IBinder.INTERFACE_TRANSACTION)
			{
				reply.writeString(descriptor);
				return true;
			}
			switch(code)
			{
				case TRANSACTION_onChangedAction:
				{
					// The Intent is rebuilt through Intent.CREATOR only when the marker int is
					// non-zero.
					Intent _arg0 = ParcelHelper.readNullable(data, Intent.CREATOR);
					this.onChangedAction(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes other than onChangedAction are left to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * No-op listener; calling it does nothing and it has no binder of its own.
	 */
	public static class Default implements IExternalStorageListener
	{
		@Override
		public IBinder asBinder()
		{
			return null;
		}

		@Override
		public void onChangedAction(Intent intent) throws RemoteException
		{
			// do nothing.
		}
	}

	static class ParcelHelper
	{
		private static <T> T readNullable(Parcel in, Parcelable.Creator<T> creator)
		{
			if(in.readInt() != 0)
			{
				return creator.createFromParcel(in);
			}
			return null;
		}

		private static <T extends Parcelable> void writeNullable(Parcel out, T item, int flags)
		{
			// Writes 1 then the intent's own fields, or 0 alone for null, matching readNullable on
			// the receiving side.
			if(item != null)
			{
				out.writeInt(1);
				item.writeToParcel(out, flags);
			}
			else
			{
				out.writeInt(0);
			}
		}
	}

	String DESCRIPTOR = "com.belrobex.dixim.android.dmp.IExternalStorageListener";

	void onChangedAction(Intent intent) throws RemoteException;
}

/*
 * Defines the callback Binder that the DMP service uses to answer a browse request: one method for
 * errors and one for a playlist response, each carrying a nullable Intent. A client creates a Stub
 * and passes it as a binder. The service gets a Proxy from asInterface, and each Proxy call blocks
 * in transact until the client's onTransact has run the callback. Both ends must share the
 * descriptor, the two transaction codes and the flag-then-body layout for the Intent.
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
 * Binder interface through which the DMP service answers a browse request.
 * <br>
 */
public interface IDmpServiceListener extends IInterface
{
	/**
	 * Client-side base: the client implements both callbacks and hands this object's binder to the
	 * service.
	 */
	public abstract class Stub extends Binder implements IDmpServiceListener
	{
		/**
		 * Reaches the listener in another process. Flags 0 make each call two-way, so it waits
		 * until the callback returns or throws.
		 */
		private static class Proxy implements IDmpServiceListener
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				this.mRemote = remote;
			}

			@Override
			public void onErrorBrowse(Intent intent) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// The intent is written with the 1/0 null flag that readNullable in onTransact
					// expects.
					ParcelHelper.writeNullable(data, intent, 0);
					this.mRemote.transact(Stub.TRANSACTION_onErrorBrowse, data, reply, 0);
					// readException rethrows the exception, if any, that the callback side wrote
					// into the reply.
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onBrowseResponsePlayList(Intent intent) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					ParcelHelper.writeNullable(data, intent, 0);
					this.mRemote.transact(Stub.TRANSACTION_onBrowseResponsePlayList, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public IBinder asBinder()
			{
				return this.mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return IDmpServiceListener.DESCRIPTOR;
			}
		}

		/**
		 * Both Proxy and onTransact use these codes.
		 */
		static final int TRANSACTION_onErrorBrowse = IBinder.FIRST_CALL_TRANSACTION + 0;
		/**
		 * The values are fixed by position; onTransact and Proxy both depend on them staying in
		 * step.
		 */
		static final int TRANSACTION_onBrowseResponsePlayList = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub()
		{
			// Registering under DESCRIPTOR lets asInterface return this object itself when the
			// listener lives in the same process, so callbacks become direct calls.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDmpServiceListener interface,
		 * generating a proxy if needed.
		 */
		public static IDmpServiceListener asInterface(IBinder obj)
		{
			if((obj == null))
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof IDmpServiceListener)))
			{
				return ((IDmpServiceListener)iin);
			}
			// A listener in another process is reached through Proxy marshalling.
			return new Proxy(obj);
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
			if((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))
			{
				// A different token makes enforceInterface throw before any callback runs.
				data.enforceInterface(descriptor);
			}
			// The descriptor query lies outside the call range, so it skips the token check.
			if(code == IBinder.INTERFACE_TRANSACTION)
			{
				reply.writeString(descriptor);
				return true;
			}
			switch(code)
			{
				case TRANSACTION_onErrorBrowse:
				{
					// A 0 flag gives a null intent, so implementations of onErrorBrowse receive
					// null in that case.
					Intent _arg0 = ParcelHelper.readNullable(data, Intent.CREATOR);
					this.onErrorBrowse(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onBrowseResponsePlayList:
				{
					Intent _arg0 = ParcelHelper.readNullable(data, Intent.CREATOR);
					this.onBrowseResponsePlayList(_arg0);
					// The reply holds only the no-exception header, which the Proxy's
					// readException consumes.
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled here are passed to Binder.onTransact.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * No-op implementation. asBinder returns null, so it cannot be passed across processes.
	 */
	public static class Default implements IDmpServiceListener
	{
		@Override
		public void onErrorBrowse(Intent intent) throws RemoteException
		{
			// do nothing.
		}

		@Override
		public void onBrowseResponsePlayList(Intent intent) throws RemoteException
		{
			// do nothing.
		}

		@Override
		public IBinder asBinder()
		{
			return null;
		}
	}

	/**
	 * The same flag-then-body layout is used for every Intent in both directions of this
	 * interface.
	 */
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

	/**
	 * Must be identical in the client and the service, or enforceInterface rejects every call.
	 */
	String DESCRIPTOR = "com.belrobex.dixim.android.dmp.IDmpServiceListener";

	/**
	 * The intent carries "requestedIndex" and "resultCode" (an ErrorCode code).
	 */
	void onErrorBrowse(Intent intent) throws RemoteException;

	/**
	 * The intent carries "requestedIndex", "resultCode" and the item's extras.
	 */
	void onBrowseResponsePlayList(Intent intent) throws RemoteException;
}

/*
 * Binder plumbing for a one-method remote service that accepts MediaItem objects. Callers pass an
 * IBinder to Stub.asInterface: a binder owned by a local Stub is returned as is, any other is
 * wrapped in a Proxy that turns each addItem call into a transaction. The service side extends
 * Stub and implements addItem, which onTransact calls after unmarshalling the item. Both ends use
 * ParcelHelper's int-prefixed encoding, so a null item arrives as null.
 */
package com.belrobex.dixim.android.dmp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.belrobex.dixim.android.util.MediaItem;

/**
 * <br>
 * Binder interface of the download service.
 * <br>
 */
public interface IDownloadService extends IInterface
{
	public abstract class Stub extends Binder implements IDownloadService
	{
		private static class Proxy implements IDownloadService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				this.mRemote = remote;
			}

			@Override
			public void addItem(MediaItem item) throws RemoteException
			{
				// Both parcels come from the shared pool and are recycled in finally, even when
				// transact throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					// The receiving Stub checks this token with enforceInterface before reading
					// the item.
					data.writeInterfaceToken(DESCRIPTOR);
					ParcelHelper.writeNullable(data, item, 0);
					this.mRemote.transact(Stub.TRANSACTION_addItem, data, reply, 0);
					// Rethrows any exception the remote side wrote into the reply; the Stub here
					// writes writeNoException after addItem returns.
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
				return IDownloadService.DESCRIPTOR;
			}
		}

		/**
		 * Shared by Proxy and Stub; this is the only call code onTransact handles itself.
		 */
		static final int TRANSACTION_addItem = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub()
		{
			// Registering the descriptor makes queryLocalInterface return this object for callers
			// in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDownloadService interface,
		 * generating a proxy if needed.
		 */
		public static IDownloadService asInterface(IBinder obj)
		{
			if((obj == null))
			{
				return null;
			}
			// Non-null only when the binder belongs to a local object registered under the same
			// descriptor, which skips marshalling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof IDownloadService)))
			{
				return ((IDownloadService)iin);
			}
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
			// Call codes in the user range must carry the matching descriptor token;
			// enforceInterface throws SecurityException otherwise.
			if((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))
			{
				data.enforceInterface(descriptor);
			}
			// Answers descriptor queries with the descriptor string instead of a method call.
			if(code == IBinder.INTERFACE_TRANSACTION)
			{
				reply.writeString(descriptor);
				return true;
			}
			switch(code)
			{
				case TRANSACTION_addItem:
				{
					MediaItem _arg0 = ParcelHelper.readNullable(data, MediaItem.CREATOR);
					this.addItem(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Unhandled codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * No-op implementation whose asBinder returns null, so it has no binder to send to another
	 * process.
	 */
	public static class Default implements IDownloadService
	{
		@Override
		public void addItem(MediaItem item) throws RemoteException
		{
			// do nothing.
		}

		@Override
		public IBinder asBinder()
		{
			return null;
		}
	}

	static class ParcelHelper
	{
		private static <T> T readNullable(Parcel in, Parcelable.Creator<T> creator)
		{
			// Reads the marker int first, mirroring writeNullable: 1 followed by the object's
			// fields for a value, 0 alone for null.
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

	String DESCRIPTOR = "com.belrobex.dixim.android.dmp.IDownloadService";

	void addItem(MediaItem item) throws RemoteException;
}

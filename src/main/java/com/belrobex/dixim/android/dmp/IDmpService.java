/*
 * Defines the Binder contract between a client and the DMP service. There is one asynchronous
 * browse request, answered through an IDmpServiceListener, and four blocking lookups that return a
 * MediaItem, a DmpDevice or an XML string. asInterface gives the client either the local Stub
 * object or a Proxy. The Proxy writes the token and the arguments in declaration order, then sends
 * a fixed code; Stub.onTransact reads them back in that order, calls the implementation, then
 * writes writeNoException followed by the result. Intents and Parcelable results use
 * ParcelHelper's int-flag null scheme, and booleans travel as ints, so both ends must keep the
 * descriptor, the codes and the field order identical.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.belrobex.dixim.android.util.MediaItem;

/**
 * <br>
 * Binder interface of the DMP service.
 * <br>
 */
public interface IDmpService extends IInterface
{
	/**
	 * Service-side base class: a service extends it, implements the five methods and returns it as
	 * its binder.
	 */
	public abstract class Stub extends Binder implements IDmpService
	{
		/**
		 * Used when the binder belongs to another process. Every method blocks in transact and
		 * recycles both Parcels in finally, whatever the outcome.
		 */
		private static class Proxy implements IDmpService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				this.mRemote = remote;
			}

			@Override
			public void browseRequest(Intent intent, IDmpServiceListener listener) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// The intent goes first and the listener binder second; onTransact reads them
					// in exactly that order.
					ParcelHelper.writeNullable(data, intent, 0);
					// A null listener becomes a null binder, and asInterface on the service side
					// turns that back into null.
					data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
					this.mRemote.transact(Stub.TRANSACTION_browseRequest, data, reply, 0);
					// Rethrows any exception the service wrote into the reply in place of the
					// no-exception header.
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public MediaItem createDidlObjectInfo(String udn, String didlXml, int indexInXml, int index, boolean selectResForDmr) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				MediaItem _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(udn);
					data.writeString(didlXml);
					data.writeInt(indexInXml);
					data.writeInt(index);
					// The boolean travels as an int, 1 for true and 0 for false; onTransact treats
					// any nonzero value as true.
					data.writeInt(selectResForDmr ? 1 : 0);
					this.mRemote.transact(Stub.TRANSACTION_createDidlObjectInfo, data, reply, 0);
					reply.readException();
					// Flag 0 yields null; otherwise MediaItem.CREATOR reads the body that follows
					// the flag.
					_result = ParcelHelper.readNullable(reply, MediaItem.CREATOR);
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public DmpDevice getUpnpDeviceInfo(String udn) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				DmpDevice _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(udn);
					this.mRemote.transact(Stub.TRANSACTION_getUpnpDeviceInfo, data, reply, 0);
					reply.readException();
					// Same flag scheme as above, with DmpDevice.CREATOR reading the body.
					_result = ParcelHelper.readNullable(reply, DmpDevice.CREATOR);
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getChapterXmlForDiximServer(String udn, String objectId) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(udn);
					data.writeString(objectId);
					this.mRemote.transact(Stub.TRANSACTION_getChapterXmlForDiximServer, data, reply, 0);
					reply.readException();
					// writeString and readString keep null as null, so a null returned by the
					// service reaches the caller unchanged.
					_result = reply.readString();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getChapterXmlForRegza(String udn, String url) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(udn);
					data.writeString(url);
					this.mRemote.transact(Stub.TRANSACTION_getChapterXmlForRegza, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public IBinder asBinder()
			{
				// Handing out the remote binder lets this proxy be written into another Parcel as
				// the same service.
				return this.mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return IDmpService.DESCRIPTOR;
			}
		}

		/**
		 * Both Proxy and onTransact use these codes.
		 */
		static final int TRANSACTION_browseRequest = IBinder.FIRST_CALL_TRANSACTION + 0;
		/**
		 * Values count up from FIRST_CALL_TRANSACTION in declaration order: browseRequest is +0
		 * and getChapterXmlForRegza is +4. Changing any one value on a single side sends calls to
		 * the wrong method.
		 */
		static final int TRANSACTION_createDidlObjectInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getUpnpDeviceInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getChapterXmlForDiximServer = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getChapterXmlForRegza = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub()
		{
			// Registering under DESCRIPTOR lets asInterface return this object itself to callers
			// in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDmpService interface,
		 * generating a proxy if needed.
		 */
		public static IDmpService asInterface(IBinder obj)
		{
			if((obj == null))
			{
				return null;
			}
			// This is non-null only when the binder is a Stub created in this process.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin != null) && (iin instanceof IDmpService)))
			{
				return ((IDmpService)iin);
			}
			// Any other binder gets a Proxy, so calls are marshalled across processes.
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
				// A different token makes enforceInterface throw, so a client built against
				// another interface never reaches the switch.
				data.enforceInterface(descriptor);
			}
			// INTERFACE_TRANSACTION lies outside the call range, so it skipped the token check and
			// is answered with the descriptor alone.
			if(code == IBinder.INTERFACE_TRANSACTION)
			{
				reply.writeString(descriptor);
				return true;
			}
			switch(code)
			{
				case TRANSACTION_browseRequest:
				{
					// Reads in the Proxy's write order: the flagged intent first, then the
					// listener binder.
					Intent _arg0 = ParcelHelper.readNullable(data, Intent.CREATOR);
					IDmpServiceListener _arg1 = IDmpServiceListener.Stub.asInterface(data.readStrongBinder());
					this.browseRequest(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_createDidlObjectInfo:
				{
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					int _arg3 = data.readInt();
					// Any nonzero int is read as true.
					boolean _arg4 = (data.readInt() != 0);
					MediaItem _result = this.createDidlObjectInfo(_arg0, _arg1, _arg2, _arg3, _arg4);
					reply.writeNoException();
					// The result follows the no-exception header, with a 1/0 null flag that
					// matches the Proxy's readNullable.
					ParcelHelper.writeNullable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;
				}
				case TRANSACTION_getUpnpDeviceInfo:
				{
					String _arg0 = data.readString();
					DmpDevice _result = this.getUpnpDeviceInfo(_arg0);
					reply.writeNoException();
					ParcelHelper.writeNullable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;
				}
				case TRANSACTION_getChapterXmlForDiximServer:
				{
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					String _result = this.getChapterXmlForDiximServer(_arg0, _arg1);
					reply.writeNoException();
					// A null result is written so that readString on the client returns null.
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getChapterXmlForRegza:
				{
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					String _result = this.getChapterXmlForRegza(_arg0, _arg1);
					reply.writeNoException();
					reply.writeString(_result);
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
	public static class Default implements IDmpService
	{
		@Override
		public void browseRequest(Intent intent, IDmpServiceListener listener) throws RemoteException
		{
			// do nothing.
		}

		@Override
		public MediaItem createDidlObjectInfo(String udn, String didlXml, int indexInXml, int index, boolean selectResForDmr) throws RemoteException
		{
			return null;
		}

		@Override
		public DmpDevice getUpnpDeviceInfo(String udn) throws RemoteException
		{
			return null;
		}

		@Override
		public String getChapterXmlForDiximServer(String udn, String objectId) throws RemoteException
		{
			return null;
		}

		@Override
		public String getChapterXmlForRegza(String udn, String url) throws RemoteException
		{
			return null;
		}

		@Override
		public IBinder asBinder()
		{
			return null;
		}
	}

	/**
	 * Both directions use this layout: an int flag, 0 for null, otherwise 1 followed by the
	 * object's body.
	 */
	static class ParcelHelper
	{
		/**
		 * Assumes the parcel is positioned at the flag; a nonzero flag makes the creator read the
		 * body right after it.
		 */
		private static <T> T readNullable(Parcel in, Parcelable.Creator<T> creator)
		{
			if(in.readInt() != 0)
			{
				return creator.createFromParcel(in);
			}
			return null;
		}

		/**
		 * flags is handed to writeToParcel: callers pass 0 for arguments and
		 * PARCELABLE_WRITE_RETURN_VALUE for results.
		 */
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
	String DESCRIPTOR = "com.belrobex.dixim.android.dmp.IDmpService";

	/**
	 * Answers later through the listener. The intent's action names the request.
	 */
	void browseRequest(Intent intent, IDmpServiceListener listener) throws RemoteException;

	/**
	 * The five arguments cross in this order, with selectResForDmr as an int; a null result
	 * crosses as a 0 flag.
	 */
	MediaItem createDidlObjectInfo(String udn, String didlXml, int indexInXml, int index, boolean selectResForDmr) throws RemoteException;

	/**
	 * A null udn is sent as a null string, and a null result comes back as null.
	 */
	DmpDevice getUpnpDeviceInfo(String udn) throws RemoteException;

	/**
	 * Both strings and the result keep null across processes through writeString and readString.
	 */
	String getChapterXmlForDiximServer(String udn, String objectId) throws RemoteException;

	String getChapterXmlForRegza(String udn, String url) throws RemoteException;
}

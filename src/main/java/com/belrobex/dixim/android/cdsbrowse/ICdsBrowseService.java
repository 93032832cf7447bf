/*
 * Defines a Binder IPC interface for a browse service: callers acquire and release monitors and
 * browse sessions identified by long ids, refresh a session, and request an index within it. Stub
 * is the service side and decodes each transaction code back into a method call. Its nested Proxy
 * is the client side: each method marshals its arguments into a Parcel, transacts with the remote
 * binder and unmarshals the result, so the write order in Proxy must match the read order in
 * onTransact. asInterface chooses between a local object and a Proxy.
 */
package com.belrobex.dixim.android.cdsbrowse;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICdsBrowseService extends IInterface
{
	String DESCRIPTOR = "com.belrobex.dixim.android.cdsbrowse.ICdsBrowseService";

	public static abstract class Stub extends Binder implements ICdsBrowseService
	{
		/**
		 * Codes 1 to 6 form the wire protocol shared by Proxy and onTransact, so changing one on
		 * only one side would call the wrong method; they start at 1, which equals Binder's
		 * FIRST_CALL_TRANSACTION, so each falls in the range onTransact checks for the token.
		 */
		static final int TRANSACTION_acquireServerMonitor = 1;
		static final int TRANSACTION_releaseServerMonitor = 2;
		static final int TRANSACTION_acquireBrowseSession = 3;
		static final int TRANSACTION_refreshBrowseSession = 4;
		static final int TRANSACTION_requestBrowseSessionIndex = 5;
		static final int TRANSACTION_releaseBrowseSession = 6;
		
		/**
		 * Client-side stub wrapping a remote binder; each call obtains two Parcels and recycles
		 * both in finally, even when transact or readException throws.
		 */
		private static class Proxy implements ICdsBrowseService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public long acquireServerMonitor(String serverUdn) throws RemoteException
			{
				long monitorId;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(serverUdn);
					mRemote.transact(TRANSACTION_acquireServerMonitor, _data, _reply, 0);
					// readException rethrows any exception the service wrote back in place of
					// writeNoException, so the return value is read only on success.
					_reply.readException();
					monitorId = _reply.readLong();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return monitorId;
			}

			@Override
			public void releaseServerMonitor(long monitorId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(monitorId);
					mRemote.transact(TRANSACTION_releaseServerMonitor, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public long acquireBrowseSession(long monitorId, String containerId, List<String> selectedPropertyList) throws RemoteException
			{
				long sessionId;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(monitorId);
					_data.writeString(containerId);
					// Arguments go out as long, string, then string list; onTransact reads them
					// back in that same order.
					_data.writeStringList(selectedPropertyList);
					mRemote.transact(TRANSACTION_acquireBrowseSession, _data, _reply, 0);
					_reply.readException();
					sessionId = _reply.readLong();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return sessionId;
			}

			@Override
			public void refreshBrowseSession(long sessionId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(sessionId);
					mRemote.transact(TRANSACTION_refreshBrowseSession, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void requestBrowseSessionIndex(long sessionId, int index) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(sessionId);
					_data.writeInt(index);
					mRemote.transact(TRANSACTION_requestBrowseSessionIndex, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void releaseBrowseSession(long sessionId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(sessionId);
					mRemote.transact(TRANSACTION_releaseBrowseSession, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Registering through attachInterface is what lets queryLocalInterface in asInterface
		 * return this object instead of wrapping it.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself if it lives in this process and
		 * implements the interface, and otherwise a Proxy that forwards calls over IPC.
		 */
		public static ICdsBrowseService asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICdsBrowseService)))
			{
				return ((ICdsBrowseService)iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@SuppressWarnings("StatementWithEmptyBody")
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Every user transaction code must carry this interface's token
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
			{
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code)
			{
				// Answers the descriptor query without the token check, since this code lies
				// outside the user transaction range.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_acquireServerMonitor:
				{
					String _arg0;
					_arg0 = data.readString();
					long _result = acquireServerMonitor(_arg0);
					reply.writeNoException();
					reply.writeLong(_result);
					return true;
				}

				case TRANSACTION_releaseServerMonitor:
				{
					long _arg0;
					_arg0 = data.readLong();
					releaseServerMonitor(_arg0);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_acquireBrowseSession:
				{
					long _arg0;
					_arg0 = data.readLong();
					String _arg1;
					_arg1 = data.readString();
					List<String> _arg2;
					// The list arrives as a fresh ArrayList, or null if the sender wrote null,
					// rather than as the caller's own instance.
					_arg2 = data.createStringArrayList();
					long _result = acquireBrowseSession(_arg0, _arg1, _arg2);
					reply.writeNoException();
					reply.writeLong(_result);
					return true;
				}

				case TRANSACTION_refreshBrowseSession:
				{
					long _arg0;
					_arg0 = data.readLong();
					refreshBrowseSession(_arg0);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_requestBrowseSessionIndex:
				{
					long _arg0;
					_arg0 = data.readLong();
					int _arg1;
					_arg1 = data.readInt();
					requestBrowseSessionIndex(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_releaseBrowseSession:
				{
					long _arg0;
					_arg0 = data.readLong();
					releaseBrowseSession(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * The service's call surface; every method can throw RemoteException when it is reached
	 * through a Proxy.
	 */
	long acquireServerMonitor(String serverUdn) throws RemoteException;

	void releaseServerMonitor(long monitorId) throws RemoteException;

	long acquireBrowseSession(long monitorId, String containerId, List<String> selectedPropertyList) throws RemoteException;

	void refreshBrowseSession(long sessionId) throws RemoteException;

	void requestBrowseSessionIndex(long sessionId, int index) throws RemoteException;

	void releaseBrowseSession(long sessionId) throws RemoteException;

	/**
	 * No-op implementation: methods returning a long give 0, the others do nothing, and asBinder
	 * returns null, so it is not backed by any binder.
	 */
	class Default implements ICdsBrowseService
	{
		@Override public long acquireServerMonitor(String serverUdn) throws RemoteException
		{
			return 0;
		}

		@Override public void releaseServerMonitor(long monitorId) throws RemoteException
		{
		}

		@Override public long acquireBrowseSession(long monitorId, String containerId, List<String> selectedPropertyList) throws RemoteException
		{
			return 0;
		}

		@Override public void refreshBrowseSession(long sessionId) throws RemoteException
		{
		}

		@Override public void requestBrowseSessionIndex(long sessionId, int index) throws RemoteException
		{
		}

		@Override public void releaseBrowseSession(long sessionId) throws RemoteException
		{
		}

		@Override public IBinder asBinder()
		{
			return null;
		}
	}
}

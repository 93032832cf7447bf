/*
 * Defines an Android Binder contract for a media-server service. It covers start/stop/free,
 * toggling suspend control, reading the device description URL, UDN, state and private data home,
 * and choosing secure or non-secure upload directories by id. Stub is the receiving side:
 * onTransact checks the interface token, calls the local implementation, and writes a no-exception
 * header followed by the result. Proxy is the calling side: each method writes the token and
 * arguments, transacts, then reads the header and result in that same order. Default is an inert
 * implementation returning false, 0 or null.
 */
package com.belrobex.dixim.android.dms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface to communicate with a DmsService.
 */
public interface IDmsService extends android.os.IInterface {
	
	/**
	 * Interface token written by Proxy and checked by Stub; both ends must use the identical
	 * string or enforceInterface rejects the call.
	 */
	String DESCRIPTOR = "com.belrobex.dixim.android.dms.IDmsService";
	
	public abstract class Stub extends Binder implements IDmsService {
		
		/**
		 * Codes are numbered consecutively, so getState is FIRST_CALL_TRANSACTION + 6 and
		 * getPrivateDataHome is + 11. Inserting a constant mid-list renumbers every later code and
		 * breaks peers built with the old numbering.
		 */
		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_stop	= TRANSACTION_start + 1;
		static final int TRANSACTION_free = TRANSACTION_stop + 1;
		static final int TRANSACTION_setEnabledSuspendControl = TRANSACTION_free + 1;
		static final int TRANSACTION_getDeviceDescriptionUrl = TRANSACTION_setEnabledSuspendControl + 1;
		static final int TRANSACTION_getUdn = TRANSACTION_getDeviceDescriptionUrl + 1;
		static final int TRANSACTION_getState = TRANSACTION_getUdn + 1;
		static final int TRANSACTION_selectUploadDirSecure = TRANSACTION_getState + 1;
		static final int TRANSACTION_getCurrentIndexUploadDirSecure = TRANSACTION_selectUploadDirSecure + 1;
		static final int TRANSACTION_selectUploadDirNonSecure = TRANSACTION_getCurrentIndexUploadDirSecure + 1;
		static final int TRANSACTION_getCurrentIndexUploadDirNonSecure = TRANSACTION_selectUploadDirNonSecure + 1;
		static final int TRANSACTION_getPrivateDataHome = TRANSACTION_getCurrentIndexUploadDirNonSecure + 1;
		
		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface in the same process
			// returns it instead of a Proxy.
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder and the local object when it lives in this process, which
		 * avoids parceling. Otherwise it wraps the binder in a Proxy.
		 */
		public static IDmsService asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if(iface != null && iface instanceof IDmsService) {
				return (IDmsService)iface;
			}
			return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			
			// Only user call codes carry the token; system codes such as INTERFACE_TRANSACTION lie
			// outside this range and are not checked.
			if(code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			
			switch(code) {
			case TRANSACTION_start: {
				boolean result = start();
				// Reply layout is the no-exception header, then the result; booleans travel as int
				// 1 or 0.
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_stop: {
				stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_free: {
				free();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setEnabledSuspendControl: {
				// Any non-zero int counts as true, matching the 1/0 the Proxy writes.
				boolean enabled = data.readInt() != 0;
				setEnabledSuspendControl(enabled);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getDeviceDescriptionUrl: {
				String result = getDeviceDescriptionUrl();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_getUdn: {
				String result = getUdn();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_getState: {
				int result = getState();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_selectUploadDirSecure: {
				// Arguments are read in the order the Proxy wrote them, right after the token.
				int newDirId = data.readInt();
				boolean result = selectUploadDirSecure(newDirId);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getCurrentIndexUploadDirSecure: {
				int result = getCurrentIndexUploadDirSecure();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_selectUploadDirNonSecure: {
				int newDirId = data.readInt();
				boolean result = selectUploadDirNonSecure(newDirId);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getCurrentIndexUploadDirNonSecure: {
				int result = getCurrentIndexUploadDirNonSecure();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getPrivateDataHome: {
				String result = getPrivateDataHome();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			// Answers a descriptor query with the bare descriptor and no exception header.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			default: {
				// Unknown codes fall through to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
			}
		}
		
		/**
		 * Client-side implementation that marshals each call over mRemote; it keeps no other
		 * state.
		 */
		private static class Proxy implements IDmsService {
			
			private IBinder mRemote;
			
			Proxy(IBinder obj) {
				mRemote = obj;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public boolean start() throws RemoteException {
				// Both parcels come from the pool; the finally block recycles them even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_start, _data, _reply, 0);
					// Consumes the header written by writeNoException and rethrows a remote
					// exception if one was written. It must run before the result is read.
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void stop() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void free() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_free, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void setEnabledSuspendControl(boolean enabled)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Encodes the boolean as 1 or 0 for the Stub's readInt() != 0.
					_data.writeInt(enabled ? 1 : 0);
					mRemote.transact(TRANSACTION_setEnabledSuspendControl, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public String getDeviceDescriptionUrl() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDeviceDescriptionUrl, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public String getUdn() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getUdn, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public int getState() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getState, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public boolean selectUploadDirSecure(int newDirId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The directory id follows the token, which is the position the Stub reads it
					// from.
					_data.writeInt(newDirId);
					mRemote.transact(TRANSACTION_selectUploadDirSecure, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public int getCurrentIndexUploadDirSecure() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCurrentIndexUploadDirSecure, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public boolean selectUploadDirNonSecure(int newDirId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(newDirId);
					mRemote.transact(TRANSACTION_selectUploadDirNonSecure, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public int getCurrentIndexUploadDirNonSecure() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCurrentIndexUploadDirNonSecure, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public String getPrivateDataHome() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPrivateDataHome, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
	
	/**
	 * No-op implementation. Its asBinder returns null, so it cannot be passed over IPC.
	 */
	class Default implements IDmsService {
		
		@Override
		public void stop() throws RemoteException {
		}
		
		@Override
		public void setEnabledSuspendControl(boolean enabled)
				throws RemoteException {
		}
		
		@Override
		public boolean selectUploadDirSecure(int newDirId)
				throws RemoteException {
			return false;
		}
		
		@Override
		public boolean selectUploadDirNonSecure(int newDirId)
				throws RemoteException {
			return false;
		}
		
		@Override
		public boolean start() throws RemoteException {
			return false;
		}
		
		@Override
		public int getState() throws RemoteException {
			return 0;
		}
		
		@Override
		public String getUdn() throws RemoteException {
			return null;
		}
		
		@Override
		public String getDeviceDescriptionUrl() throws RemoteException {
			return null;
		}
		
		@Override
		public void free() throws RemoteException {
		}
		
		@Override
		public IBinder asBinder() {
			return null;
		}
		
		@Override
		public int getCurrentIndexUploadDirSecure() throws RemoteException {
			return 0;
		}
		
		@Override
		public int getCurrentIndexUploadDirNonSecure() throws RemoteException {
			return 0;
		}
		
		@Override
		public String getPrivateDataHome() throws RemoteException {
			return null;
		}
	}
	
	/**
	 * Declaration order here has no effect on wire codes; those come only from the TRANSACTION_
	 * constants in Stub.
	 */
	void stop() throws RemoteException;
	void free() throws RemoteException;
	void setEnabledSuspendControl(boolean enabled) throws RemoteException;
	boolean start() throws RemoteException;
	int getState() throws RemoteException;
	boolean selectUploadDirSecure(int newDirId) throws RemoteException;
	boolean selectUploadDirNonSecure(int newDirId) throws RemoteException;
	String getDeviceDescriptionUrl() throws RemoteException;
	String getUdn() throws RemoteException;
	int getCurrentIndexUploadDirSecure() throws RemoteException;
	int getCurrentIndexUploadDirNonSecure() throws RemoteException;
	String getPrivateDataHome() throws RemoteException;

}

/*
 * Defines a Binder IPC contract whose calls add, list, fetch and remove saved items and query path
 * and activation state, and supplies both ends of the wire for it. Stub is the service-side base:
 * asInterface gives callers either the in-process object or a Proxy, and onTransact decodes each
 * incoming Parcel by transaction code, calls the matching abstract method and writes the result.
 * Proxy is the caller side: each method writes the interface token and its arguments, calls
 * transact with the same code, rethrows any remote exception and reads the result in the order
 * Stub wrote it. Default returns fixed empty answers, and ParcelableHelper holds the null-marker
 * encoding both sides share.
 */
package com.belrobex.dixim.android.securedownloader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.belrobex.dixim.android.util.MediaItem;
import com.belrobex.dixim.android.util.SavedRecording;

import java.util.List;

public abstract interface ISecureDownloadService
  extends IInterface
{
  /**
   * The same text appears as a literal in attachInterface, queryLocalInterface, enforceInterface,
   * writeInterfaceToken and getInterfaceDescriptor, so changing the descriptor means changing
   * every copy or token checks will reject calls.
   */
  public static final String DESCRIPTOR = "com.belrobex.dixim.android.securedownloader.ISecureDownloadService";
  
  public abstract int addAutoDownloadItem(MediaItem mediaItem, String path)
    throws RemoteException;
  
  public abstract void addItem(MediaItem mediaItem, String path)
    throws RemoteException;
  
  public abstract void endDownloadErrorNotification()
    throws RemoteException;
  
  public abstract SavedRecording getDownloadItem(int index)
    throws RemoteException;
  
  public abstract List<SavedRecording> getDownloadItemList()
    throws RemoteException;
  
  public abstract int getDownloadItemListSize()
    throws RemoteException;
  
  public abstract String getPrivateDataHomePath()
    throws RemoteException;
  
  public abstract boolean isActivated()
    throws RemoteException;
  
  public abstract boolean isActivatedDir(String path)
    throws RemoteException;
  
  public abstract void removeAll(boolean is)
    throws RemoteException;
  
  public abstract boolean removeDownloadItem(SavedRecording downloadItem)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements ISecureDownloadService
  {
    /**
     * These codes are shared by Stub and Proxy and are not in declaration order;
     * FIRST_CALL_TRANSACTION is 1, so they fill 1 to 11. Each must stay unique, and a caller and
     * service that number a method differently will dispatch to the wrong method.
     */
    static final int TRANSACTION_addAutoDownloadItem = 2;
    static final int TRANSACTION_addItem = 1;
    static final int TRANSACTION_endDownloadErrorNotification = 4;
    static final int TRANSACTION_getDownloadItem = 6;
    static final int TRANSACTION_getDownloadItemList = 5;
    static final int TRANSACTION_getDownloadItemListSize = 7;
    static final int TRANSACTION_getPrivateDataHomePath = 9;
    static final int TRANSACTION_isActivated = 8;
    static final int TRANSACTION_isActivatedDir = 10;
    static final int TRANSACTION_removeAll = 11;
    static final int TRANSACTION_removeDownloadItem = 3;
    
    public Stub()
    {
      // Registering under the descriptor is what lets queryLocalInterface in asInterface find this
      // object when caller and service share a process.
      attachInterface(this, "com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
    }
    
    /**
     * A null binder yields null. A same-process binder returns the service object itself, so calls
     * skip parceling; any other binder is wrapped in a Proxy that marshals each call.
     */
    public static ISecureDownloadService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface iInterface = binder.queryLocalInterface("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
      if ((iInterface != null) && (iInterface instanceof ISecureDownloadService)) {
        return (ISecureDownloadService)iInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // INTERFACE_TRANSACTION lies outside this range, so the descriptor probe is answered without
      // a token; every numbered call must carry the token, and enforceInterface throws
      // SecurityException on a mismatch.
      if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
        data.enforceInterface("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
      }
      int i;
      switch (code)
      {
      // Reply to the standard descriptor probe, which carries no token and no exception header.
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
        return true;
      // Arguments are read in the order Proxy.addItem wrote them: a null marker, the MediaItem if
      // the marker is non-zero, then the path string.
      case TRANSACTION_addItem: 
        addItem((MediaItem)ParcelableHelper.readNullableParcelable(data, MediaItem.CREATOR), data.readString());
        // The no-exception header must precede any result, because Proxy calls readException
        // before reading the value.
        reply.writeNoException();
        return true;
      case TRANSACTION_addAutoDownloadItem: 
        i = addAutoDownloadItem((MediaItem)ParcelableHelper.readNullableParcelable(data, MediaItem.CREATOR), data.readString());
        reply.writeNoException();
        reply.writeInt(i);
        return true;
      case TRANSACTION_removeDownloadItem: 
        // Booleans travel as int 1 or 0; Proxy turns any non-zero value back into true.
        i = removeDownloadItem((SavedRecording)ParcelableHelper.readNullableParcelable(data, SavedRecording.CREATOR)) ? 1 : 0;
        reply.writeNoException();
        reply.writeInt(i);
        return true;
      case TRANSACTION_endDownloadErrorNotification: 
        endDownloadErrorNotification();
        reply.writeNoException();
        return true;
      case TRANSACTION_getDownloadItemList: 
        List<SavedRecording> downloadItemList = getDownloadItemList();
        reply.writeNoException();
        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE. The layout is -1 for a null list, otherwise the
        // count and then each element with its own marker; for two items with the second null: 2,
        // 1, item body, 0. This is the layout createTypedArrayList reads in Proxy.
        ParcelableHelper.writeTypedList(reply, downloadItemList, 1);
        return true;
      case TRANSACTION_getDownloadItem: 
        // The int is passed unchecked to getDownloadItem; the implementation decides what it
        // selects and what an unmatched value returns.
        SavedRecording savedRecording = getDownloadItem(data.readInt());
        reply.writeNoException();
        ParcelableHelper.writeNullableParcelable(reply, savedRecording, 1);
        return true;
      case TRANSACTION_getDownloadItemListSize: 
        i = getDownloadItemListSize();
        reply.writeNoException();
        reply.writeInt(i);
        return true;
      case TRANSACTION_isActivated: 
        i = isActivated() ? 1 : 0;
        reply.writeNoException();
        reply.writeInt(i);
        return true;
      case TRANSACTION_getPrivateDataHomePath: 
        String path = getPrivateDataHomePath();
        reply.writeNoException();
        reply.writeString(path);
        return true;
      case TRANSACTION_isActivatedDir: 
        i = isActivatedDir(data.readString()) ? 1 : 0;
        reply.writeNoException();
        reply.writeInt(i);
        return true;
      case TRANSACTION_removeAll: 
        // Any non-zero int becomes true, mirroring the 1 or 0 Proxy.removeAll writes.
        removeAll(data.readInt() != 0);
        reply.writeNoException();
        return true;
      }
      // Codes not matched above, including the built-in ones Binder handles itself, go to the base
      // class.
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class Proxy
      implements ISecureDownloadService
    {
      /**
       * Every Proxy call goes through this binder; asBinder exposes it.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public int addAutoDownloadItem(MediaItem item, String home)
        throws RemoteException
      {
        // Both parcels come from the shared pool and are recycled in finally, so they are returned
        // even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          ParcelableHelper.writeNullableParcelable(data, item, 0);
          data.writeString(home);
          // Flags 0 means no FLAG_ONEWAY, so the call blocks until the service has filled the
          // reply.
          this.mRemote.transact(Stub.TRANSACTION_addAutoDownloadItem, data, reply, 0);
          // Rethrows any exception the service wrote in place of the no-exception header; it must
          // run before readInt, or the header would be read as the result.
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void addItem(MediaItem item, String home)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          ParcelableHelper.writeNullableParcelable(data, item, 0);
          data.writeString(home);
          // The reply carries only the exception header, so nothing is read after readException.
          this.mRemote.transact(Stub.TRANSACTION_addItem, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Returns the remote binder, not this, unlike Stub.asBinder, which returns the service
       * object itself.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void endDownloadErrorNotification()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          this.mRemote.transact(Stub.TRANSACTION_endDownloadErrorNotification, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public SavedRecording getDownloadItem(int id)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          data.writeInt(id);
          this.mRemote.transact(Stub.TRANSACTION_getDownloadItem, data, reply, 0);
          reply.readException();
          // A marker of 0 from the service becomes null here rather than an empty object.
          return (SavedRecording)ParcelableHelper.readNullableParcelable(reply, SavedRecording.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<SavedRecording> getDownloadItemList()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          this.mRemote.transact(Stub.TRANSACTION_getDownloadItemList, data, reply, 0);
          reply.readException();
          // A count of -1 yields a null list, not an empty one, so callers must handle both.
          return reply.createTypedArrayList(SavedRecording.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getDownloadItemListSize()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          this.mRemote.transact(Stub.TRANSACTION_getDownloadItemListSize, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        // Same text as DESCRIPTOR, which the service side answers with for INTERFACE_TRANSACTION.
        return "com.belrobex.dixim.android.securedownloader.ISecureDownloadService";
      }
      
      public String getPrivateDataHomePath()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          this.mRemote.transact(Stub.TRANSACTION_getPrivateDataHomePath, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isActivated()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          this.mRemote.transact(Stub.TRANSACTION_isActivated, data, reply, 0);
          reply.readException();
          // Any non-zero int reads as true.
          boolean bool = reply.readInt() != 0;
          
          return bool;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isActivatedDir(String home)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          data.writeString(home);
          this.mRemote.transact(Stub.TRANSACTION_isActivatedDir, data, reply, 0);
          reply.readException();
          boolean bool = reply.readInt() != 0;
          
          return bool;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void removeAll(boolean isRemovePublicPath)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          // Encoded as 1 or 0; Stub.onTransact treats any non-zero value as true.
          data.writeInt(isRemovePublicPath ? 1 : 0);
          this.mRemote.transact(Stub.TRANSACTION_removeAll, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean removeDownloadItem(SavedRecording item)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.belrobex.dixim.android.securedownloader.ISecureDownloadService");
          // Written with flag 0 because this is an argument, not a return value; a null item is
          // sent as a 0 marker alone.
          ParcelableHelper.writeNullableParcelable(data, item, 0);
          this.mRemote.transact(Stub.TRANSACTION_removeDownloadItem, data, reply, 0);
          reply.readException();
          boolean bool = reply.readInt() != 0;
          
          return bool;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  
  /**
   * Fixed answers for every call: 0 for ints, false for booleans, null for objects and lists,
   * nothing for void methods. asBinder returns null, so an instance is never reachable through
   * Binder.
   */
  public static class Default
    implements ISecureDownloadService
  {
    public int addAutoDownloadItem(MediaItem item, String home)
      throws RemoteException
    {
      return 0;
    }
    
    public void addItem(MediaItem item, String home)
      throws RemoteException
    {
    }
    
    public IBinder asBinder()
    {
      return null;
    }
    
    public void endDownloadErrorNotification()
      throws RemoteException
    {
    }
    
    public SavedRecording getDownloadItem(int id)
      throws RemoteException
    {
      return null;
    }
    
    public List<SavedRecording> getDownloadItemList()
      throws RemoteException
    {
      return null;
    }
    
    public int getDownloadItemListSize()
      throws RemoteException
    {
      return 0;
    }
    
    public String getPrivateDataHomePath()
      throws RemoteException
    {
      return null;
    }
    
    public boolean isActivated()
      throws RemoteException
    {
      return false;
    }
    
    public boolean isActivatedDir(String home)
      throws RemoteException
    {
      return false;
    }
    
    public void removeAll(boolean isRemovePublicPath)
      throws RemoteException
    {
    }
    
    public boolean removeDownloadItem(SavedRecording item)
      throws RemoteException
    {
      return false;
    }
  }
  
  /**
   * These methods are private yet callable from Stub and Proxy because all are nested in the same
   * top-level interface.
   */
  public static class ParcelableHelper
  {
    private static <T> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator)
    {
      // The marker decides whether a body follows: 0 means null and nothing more is read, any
      // other value means creator reads the object from the following bytes.
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }
    
    private static <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> list, int parcelableFlags)
    {
      if (list == null)
      {
        // -1 keeps a null list distinct from an empty one, which is written as count 0.
        parcel.writeInt(-1);
        return;
      }
      int size = list.size();
      parcel.writeInt(size);
      for (int i = 0; i < size; i++) {
        // Elements go through the null-marker writer, so a null entry costs one 0 int and no body.
        writeNullableParcelable(parcel, list.get(i), parcelableFlags);
      }
    }
    
    private static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T parcelable, int parcelableFlags)
    {
      if (parcelable != null)
      {
        // The marker must come before the body so the reader knows whether to call the creator;
        // writer and reader must keep this order.
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, parcelableFlags);
      }
      else
      {
        parcel.writeInt(0);
      }
    }
  }
}

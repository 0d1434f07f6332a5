/*
 * Binder interface for one-way "user unlocked" notifications between processes. Callers go through
 * asInterface, which returns the Stub itself when the binder lives in the same process and
 * otherwise a Proxy that parcels the call. The Stub's onTransact checks the interface token and
 * dispatches to notifyUserIsUnlocked. ParcelUtils gives both sides the same null-marker encoding
 * for the UserHandle, so the Proxy's write and the Stub's read must stay in step.
 */
package com.wellavan.mdm.comp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.UserHandle;

public interface IDeviceOwnerService extends IInterface {

  void notifyUserIsUnlocked(UserHandle user) throws RemoteException;

  abstract class Stub extends Binder implements IDeviceOwnerService {

    public Stub() {
      attachInterface(this, "com.wellavan.mdm.comp.IDeviceOwnerService");
    }

    /**
     * A null binder gives null. queryLocalInterface finds the Stub only when it was attached in
     * this process, and then calls skip parcelling.
     */
    public static IDeviceOwnerService asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.wellavan.mdm.comp.IDeviceOwnerService");
      if (((iin != null) && (iin instanceof IDeviceOwnerService))) {
        return ((IDeviceOwnerService) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only codes in the user range carry a token, so system codes such as INTERFACE_TRANSACTION
      // are not checked. A mismatched token makes enforceInterface throw.
      if (code >= FIRST_CALL_TRANSACTION && code <= 0xffffff) {
        data.enforceInterface("com.wellavan.mdm.comp.IDeviceOwnerService");
      }

      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString("com.wellavan.mdm.comp.IDeviceOwnerService");
        return true;
      }
      if (code == TRANSACTION_notifyUserIsUnlocked) {
        // Nothing goes into reply, because the proxy sends this call one-way with no reply parcel.
        notifyUserIsUnlocked(ParcelUtils.readTypedObject(data, UserHandle.CREATOR));
        return true;
      }

      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    static final int TRANSACTION_notifyUserIsUnlocked = 1;

    private static class Proxy implements IDeviceOwnerService {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public void notifyUserIsUnlocked(UserHandle user) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.wellavan.mdm.comp.IDeviceOwnerService");

          ParcelUtils.writeTypedObject(data, user, 0);

          // FLAG_ONEWAY makes transact return without waiting, so exceptions in the receiver never
          // reach this caller.
          remote.transact(TRANSACTION_notifyUserIsUnlocked, data, null, Binder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }
    }
  }

  class ParcelUtils {

    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> creator) {
      int nullMarker = in.readInt();
      if (nullMarker != 0) {
        return creator.createFromParcel(in);
      } else {
        return null;
      }
    }

    private static <T extends Parcelable> void writeTypedObject(Parcel out, T value, int parcelableFlags) {
      if (value != null) {
        out.writeInt(1);
        value.writeToParcel(out, parcelableFlags);
      } else {
        out.writeInt(0);
      }
    }
  }
}

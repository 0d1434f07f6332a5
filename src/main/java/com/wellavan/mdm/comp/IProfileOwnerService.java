/*
 * Receiving side of a binder interface to enable, query and apply a profile.
 * ProfileOwnerServiceStub checks the interface token on user codes and answers
 * INTERFACE_TRANSACTION with the descriptor. It maps codes 1 to 3 onto the three abstract methods,
 * which a subclass implements. Booleans travel as ints, 1 for true and 0 for false, and the file
 * descriptor uses ParcelHelper's null marker.
 */
package com.wellavan.mdm.comp;

import android.content.res.AssetFileDescriptor;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IProfileOwnerService extends IInterface {

  void setProfileEnabled(boolean enabled);

  boolean isProfileEnabled();

  boolean applyProfile(AssetFileDescriptor afd);

  abstract class ProfileOwnerServiceStub extends Binder implements IProfileOwnerService {

    public ProfileOwnerServiceStub() {
      attachInterface(this, "com.wellavan.mdm.comp.IProfileOwnerService");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel _reply, int flags) throws RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= 0xffffff) {
        data.enforceInterface("com.wellavan.mdm.comp.IProfileOwnerService");
      }

      if (code == IBinder.INTERFACE_TRANSACTION) {
        _reply.writeString("com.wellavan.mdm.comp.IProfileOwnerService");
        return true;
      }

      if (code == TRANSACTION_setProfileEnabled) {
        // Any nonzero int reads as true. No reply is written, so the caller gets nothing back.
        setProfileEnabled(data.readInt() != 0);
        return true;
      }

      if (code == TRANSACTION_isProfileEnabled) {
        boolean result = isProfileEnabled();
        // The no-exception header comes first, so a caller reading the reply with readException
        // sees success before it reads the result int.
        _reply.writeNoException();
        _reply.writeInt(result ? 1 : 0);
        return true;
      }

      if (code == TRANSACTION_applyProfile) {
        boolean result = applyProfile(ParcelHelper.readTypedObject(data, AssetFileDescriptor.CREATOR));
        _reply.writeNoException();
        _reply.writeInt(result ? 1 : 0);
        return true;
      }

      return super.onTransact(code, data, _reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    static final int TRANSACTION_setProfileEnabled = 1;
    static final int TRANSACTION_isProfileEnabled = 2;
    static final int TRANSACTION_applyProfile = 3;
  }

  class ParcelHelper {

    /**
     * A leading zero means the sender wrote null and no object follows; otherwise the creator
     * reads the object from the bytes that follow.
     */
    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> creator) {
      if (in.readInt() != 0) {
        return creator.createFromParcel(in);
      } else {
        return null;
      }
    }
  }
}

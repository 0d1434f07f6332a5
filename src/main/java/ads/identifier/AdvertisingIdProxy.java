/*
 * Client stub for the advertising-ID service: each call builds a token-stamped parcel through
 * BinderProxy, sends it under a fixed transaction code and decodes the reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends BinderProxy implements AdvertisingIdInterface {

    @Override
    public final boolean isLimitAdTrackingEnabled(boolean b) throws RemoteException {
        Parcel data = newParcel();
        ParcelUtils.writeBoolean(data, true);
        // The code 2 reply carries an AIDL-style int that ParcelUtils reads as a boolean; the
        // reply is recycled here because transact hands it to the caller.
        Parcel reply = transact(2, data);
        b = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return b;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel reply = transact(1, newParcel());
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    AdvertisingIdProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}

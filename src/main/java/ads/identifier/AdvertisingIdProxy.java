package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends BinderProxy implements AdvertisingIdInterface {

    @Override
    public final boolean isLimitAdTrackingEnabled(boolean b) throws RemoteException {
        Parcel newParcel = newParcel();
        ParcelUtils.writeBoolean(newParcel, true);
        Parcel transact = transact(2, newParcel);
        b = ParcelUtils.readBoolean(transact);
        transact.recycle();
        return b;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel transact = transact(1, newParcel());
        String readString = transact.readString();
        transact.recycle();
        return readString;
    }

    AdvertisingIdProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}

/*
 * Client-side contract for the two binder calls made on the advertising-ID service.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface {

    boolean isLimitAdTrackingEnabled(boolean b) throws RemoteException;

    String getId() throws RemoteException;
}

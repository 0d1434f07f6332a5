package app.crossuser;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;

import app.devicepolicy.MdmHelper;

/**
 * Binds to one of this app's services running as another user of the same device (through
 * DevicePolicyManager.bindDeviceAdminServiceAsUser, so both users must be managed by this app and
 * affiliated), runs one task against its interface and unbinds again.
 */
@TargetApi(Build.VERSION_CODES.O)
public class UserTaskRunner<T> {

    /**
     * Turns the service's binder into its interface, e.g. IDeviceOwnerService.Stub::asInterface.
     */
    public interface BinderConverter<T> {
        T convert(IBinder binder);
    }

    public interface UserTask<T> {
        void run(T service) throws RemoteException;
    }

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final BinderConverter<T> converter;
    private final UserHandle targetUser;

    public UserTaskRunner(Context context, Class<? extends Service> serviceClass,
                          BinderConverter<T> converter, UserHandle targetUser) {
        // A receiver's context may not bind services, so the application context is used.
        this.context = context.getApplicationContext();
        this.serviceClass = serviceClass;
        this.converter = converter;
        this.targetUser = targetUser;
    }

    /**
     * Returns false when the bind is refused; the task then never runs. Otherwise the task runs on
     * the main thread once the service is connected, and a RemoteException from it is logged.
     */
    public boolean execute(final UserTask<T> task) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = DeepFreezeAdminReceiver.getAdminComponent(context);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    task.run(converter.convert(binder));
                } catch (RemoteException e) {
                    MdmHelper.logError("DFMDM", "UserTaskRunner: ", e);
                } finally {
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            return dpm.bindDeviceAdminServiceAsUser(admin, new Intent(context, serviceClass), connection,
                    Context.BIND_AUTO_CREATE, targetUser);
        } catch (SecurityException e) {
            MdmHelper.logError("DFMDM", "UserTaskRunner: bind refused", e);
            return false;
        }
    }
}

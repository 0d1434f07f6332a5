/*
 * Tells the device-owner side that this user is up once the device boots, but only when this app
 * is a profile owner. It asks for the users bound as device admins and binds to DeviceOwnerService
 * in the first one through a UserTaskRunner. It then calls notifyUserIsUnlocked with this
 * process's user handle, and does nothing when the list is empty.
 */
package com.wellavan.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;

import com.wellavan.mdm.comp.DeviceOwnerService;
import com.wellavan.mdm.comp.IDeviceOwnerService;

import java.util.List;

import app.crossuser.UserTaskRunner;
import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        if (
                Intent.ACTION_BOOT_COMPLETED.equals(aIntent.getAction())
                        && DevicePolicyUtils.isProfileOwner(aContext)
        ) {
            List<UserHandle> aProfilesList = MdmHelper.getBindDeviceAdminUsers(aContext);
            if (aProfilesList.size() == 0) {
                return;
            }
            // Only the first bound user is targeted; the lambda receives the interface that
            // createDeviceOwnerTask builds with Stub::asInterface.
            createDeviceOwnerTask(aContext, aProfilesList.get(0))
                    .execute(deviceOwnerService -> registerCurrentUser(deviceOwnerService));
        }
    }

    private UserTaskRunner<IDeviceOwnerService> createDeviceOwnerTask(Context aContext, UserHandle aProfile) {
        return new UserTaskRunner<>(aContext, DeviceOwnerService.class, IDeviceOwnerService.Stub::asInterface, aProfile);
    }

    private static void registerCurrentUser(IDeviceOwnerService deviceOwnerService) throws RemoteException {
        deviceOwnerService.notifyUserIsUnlocked(Process.myUserHandle());
    }
}

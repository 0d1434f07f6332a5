/*
 * Bound Android service whose binder accepts "user unlocked" notifications. onCreate builds one
 * DeviceOwnerBinder holding the service context and the UserManager, and onBind hands that same
 * binder to every client. The binder's only action is to log the notified user's serial number.
 */
package com.wellavan.mdm.comp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.UserHandle;
import android.os.UserManager;

import app.devicepolicy.MdmHelper;

public class DeviceOwnerService extends Service {

  private Binder binder;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    binder = new DeviceOwnerBinder(this);
  }

  static class DeviceOwnerBinder extends IDeviceOwnerService.Stub {
    private final Context context;
    private final UserManager userManager;

    private DeviceOwnerBinder(Context context) {
      this.context = context;
      userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public void notifyUserIsUnlocked(UserHandle user) {
      MdmHelper.logDebug("DFMDM", "notifyUserIsUnlocked() called for user with serial " +
          userManager.getSerialNumberForUser(user));
    }
  }
}

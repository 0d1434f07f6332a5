/*
 * Forwards a re-enroll broadcast to UpdateOrEnrollService as a queued device removal, passing the
 * network id and task id extras, which are null when absent. The action must match and the app
 * must be an owner; exceptions are swallowed.
 */
package com.wellavan.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavan.mdm.services.UpdateOrEnrollService;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;

public class UpdateDeviceReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            MdmHelper.logInfo("DFMDM", "UpdateDeviceReceiver:onReceive");
            if ("com.wellavan.mdm.services.action.ReEnroll".equals(intent.getAction())) {
                Context appContext = context.getApplicationContext();
                if (DevicePolicyUtils.isOwnerApp(appContext)) {
                    UpdateOrEnrollService.enqueueDeviceRemoval(appContext,
                            intent.getStringExtra("com.wellavan.mdm.services.extra.NetworkId"),
                            intent.getStringExtra("com.wellavan.mdm.services.extra.TaskId"));
                }
            }
        } catch (Exception ignored) {
        }
    }
}

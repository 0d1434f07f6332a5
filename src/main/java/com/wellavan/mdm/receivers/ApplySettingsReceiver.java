package com.wellavan.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavan.mdm.services.ApplySettingsService;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;

/**
 * This broadcast receiver handles the apply settings action
 */
public class ApplySettingsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            MdmHelper.logInfo("DFMDM", "MoveToGroupTaskReceiver:onReceive");
            if ("com.wellavan.mdm.services.action.ApplySettings".equals(intent.getAction())) {
                Context appContext = context.getApplicationContext();
                if (DevicePolicyUtils.isOwnerApp(appContext)) {
                    String networkId = intent.getStringExtra("com.wellavan.mdm.services.extra.NetworkId");
                    // The alarm intent also carries the assigned-apps flag and whether to verify
                    // the network id; both are passed on.
                    ApplySettingsService.start(appContext, networkId, "",
                            intent.getIntExtra("com.wellavan.mdm.services.extra.UpdateAssignedApps", -1),
                            intent.getBooleanExtra("com.wellavan.mdm.extra.VerifyNtwrkId", false));
                }
            }
        } catch (Exception ignored) {
        }
    }
}

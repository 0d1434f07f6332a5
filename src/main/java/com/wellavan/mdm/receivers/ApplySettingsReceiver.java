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
                    ApplySettingsService.enqueueApplySettings(appContext, networkId, "", -1);
                }
            }
        } catch (Exception ignored) {
        }
    }
}

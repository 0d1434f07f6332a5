/*
 * Turns a boot-time broadcast into work for TaskService once the owner-app check passes. The
 * stored "IsProfileEnabled" flag picks the path: when false the task service is started with an
 * empty argument, and when true a numeric command is chosen and sent instead. Exceptions are
 * swallowed.
 */
package com.wellavan.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavan.mdm.services.TaskService;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

/**
 * Receive 'android.intent.action.BOOT_COMPLETED" intent from OS and runs related
 * tasks if any.
 *
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (context == null || intent == null) return;
            if (DevicePolicyUtils.isOwnerApp(context)) {
                Context appContext = context.getApplicationContext();
                SettingsStore settingsStore = new SettingsStore(appContext);
                if (!settingsStore.getBoolean("IsProfileEnabled")) {
                    MdmHelper.logWarning("DFMDM", "BootBroadcastReceiver::onReceive");
                    TaskService.startTaskService(appContext , "");
                }
                else{
                    boolean deviceRemoved = settingsStore.getBooleanOrDefault("DeviceRemoved",false);
                    int command = 2005;
                    MdmHelper.logWarning("DFMDM", "BootBroadcastReceiver::onReceive taskId: " + command);
                    // Command 2005 is the default. It becomes 102 when the action is
                    // BOOT_COMPLETED, compared ignoring case, or when the stored "DeviceRemoved"
                    // flag is true, so a removed device gets 102 whatever the action.
                    if("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction()) || deviceRemoved) command = 102;
                    MdmHelper.logWarning("DFMDM", "BootBroadcastReceiver::onReceive taskId: " + command);
                    TaskService.sendCommand(appContext, command);
                }
            }
        }
        catch (Exception e) {

        }
  }
}

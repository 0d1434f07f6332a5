/*
 * Changes user restrictions on request from a broadcast, through DevicePolicyManager with the
 * admin component from DeepFreezeAdminReceiver. The app must be an owner, the passcode digest must
 * match, and a non-empty restriction name must be given. Any other input is ignored without a log,
 * and exceptions are logged.
 */
package com.wellavan.mdm.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.text.TextUtils;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;

/**
 * Adds or clears the user restriction given in the intent extras, if the intent
 * carries the expected passcode.
 * 
 */
public class MiscTaskReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        try {
            if (context == null) return;
            if (DevicePolicyUtils.isOwnerApp(context)) {
                String passcode = intent.getStringExtra("com.wellavan.mdm.extra.Passcode");
                String hash = "D228CB3E7DCDA95305ECFE7D6ED0B24FD5EF216C";
                // Only the SHA-1 hex digest is kept, and the comparison ignores case, so upper- or
                // lower-case hex output both match.
                String hashedPasscode = MdmHelper.sha1Hex(passcode);
                if (hash.equalsIgnoreCase(hashedPasscode) && intent.hasExtra("com.wellavan.mdm.extra.Restrictions")) {
                    String appRestriction = intent.getStringExtra("com.wellavan.mdm.extra.Restrictions");
                    if (!TextUtils.isEmpty(appRestriction)) {
                        // An absent Enable extra reads as 0 and so clears the restriction; any
                        // non-zero value adds it.
                        int enableFlag = intent.getIntExtra("com.wellavan.mdm.extra.Enable", 0);
                        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (enableFlag == 0) {
                            // Clearing also clears DISALLOW_CONFIG_WIFI and sets the global
                            // lockdown setting to "0", whichever restriction was named; the add
                            // branch restores neither.
                            dpm.clearUserRestriction(DeepFreezeAdminReceiver.getAdminComponent(context), appRestriction);
                            dpm.clearUserRestriction(DeepFreezeAdminReceiver.getAdminComponent(context), UserManager.DISALLOW_CONFIG_WIFI);
                            dpm.setGlobalSetting(DeepFreezeAdminReceiver.getAdminComponent(context), "wifi_device_owner_configs_lockdown", "0");//disable lockdown
                        }
                        else {
                            dpm.addUserRestriction(DeepFreezeAdminReceiver.getAdminComponent(context), appRestriction);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "MiscTaskReceiver::onReceive: ", e);
        }
	}

}

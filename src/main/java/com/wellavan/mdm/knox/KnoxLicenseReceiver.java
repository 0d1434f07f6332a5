/*
 * Handles Samsung Knox license status broadcasts of two kinds. On success, the LICENSE_STATUS
 * action saves an activated flag in SettingsStore and, when this app is the owner app, starts
 * ApplySettingsService with the stored network id. On success, the KNOX_LICENSE_STATUS action
 * hands activation to KnoxPolicyHelper. Both actions count a "success" status or an error code of
 * 0 as success and only log otherwise. Any exception or error is caught and logged, so a broadcast
 * never escapes onReceive with a throw.
 */
package com.wellavan.mdm.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wellavan.mdm.services.ApplySettingsService;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

import app.policy.KnoxPolicyHelper;

public class KnoxLicenseReceiver extends BroadcastReceiver {

    /**
     * Fallback for a missing KNOX_LICENSE_ERROR_CODE extra. Because it is not 0, a missing code
     * alone never counts as success.
     */
    int defaultErrorCode = -1;

    /** Marks the Knox license as activated and, for the owner app, starts ApplySettingsService */
    private void markLicenseActivated(Context appContext) {
        SettingsStore settings = new SettingsStore(appContext);
        settings.saveBoolean("com.wellavan.mdm.prefs.knox_license_activated", true);
        if (DevicePolicyUtils.isOwnerApp(appContext)) {
            ApplySettingsService.start(appContext, settings.getString("com.wellavan.mdm.services.extra.NetworkId"), "", -1);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DFMDM", "KnoxLicenseReceiver");

        if (intent == null) return;

        try {
            Log.v("DFMDM", "Received " + intent.getAction());
            String action = intent.getAction();

                if ("com.samsung.android.knox.intent.action.LICENSE_STATUS".equals(action)) {
                    // getExtras gives null for an intent without extras, so the next line throws
                    // and the catch below logs it.
                    Bundle extras = intent.getExtras();
                    String status = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
                    // This read has no default, so a missing error code comes back as 0 and passes
                    // the success check even without a "success" status.
                    int errorCode = extras.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE");
                    if ((status != null && status.equals("success")) || errorCode == 0) {
                        // SUCCESS
                        markLicenseActivated(context.getApplicationContext());
                        Log.d("DFMDM", "klm_activated_successfully - compat");
                    } else {
                        Log.d("DFMDM", "klm_activated_error - compat");
                    }
                }

            if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(action)) {
                Bundle extras = intent.getExtras();
                String status = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "");
                int errorCode = extras.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode);

                if ((status != null && status.equals("success")) || errorCode == 0) {
                    // SUCCESS
                    KnoxPolicyHelper.activateKnoxLicense(context);

                    Log.d("DFMDM", "sklm_activated_successfully");
                } else {
                    // ERROR
                    MdmHelper.logVerbose("DFMDM", "action:" + action + ", errorCode=" + errorCode);
                }
            }
        } catch (Exception e) {
            // Only the class name is logged, not the exception's message.
            MdmHelper.logMessage("DFMDM", "exception : " + KnoxLicenseReceiver.class.getSimpleName());
        } catch (Throwable th) {
            MdmHelper.logMessage("DFMDM", "exception th: " + th.getMessage());
        }
    }
}

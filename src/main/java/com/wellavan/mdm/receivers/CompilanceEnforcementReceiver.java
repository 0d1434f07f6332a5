/*
 * Routes password-compliance events to CompilanceEnforcementChecker and offers static helpers to
 * other receivers. Success and failure events reach onReceive as explicit broadcasts from the
 * broadcast methods. Failure can also come from a wake-up alarm that scheduleTimeoutAlarm sets and
 * cancelTimeoutAlarm removes; both rebuild the same PendingIntent, so cancelling matches.
 * getManagedApps parses stored policy JSON into the managed app list.
 */
package com.wellavan.mdm.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.wellavan.mdm.services.CompilanceEnforcementChecker;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;

import java.util.ArrayList;

import app.policy2.DeviceSettings;
import app.policy2.AppInfo2;

public class CompilanceEnforcementReceiver extends BroadcastReceiver {
	private static final String PASSWORD_CONSTRAINTS_FAILED = "com.wellavan.mdm.receivers.ACTION_PASSWORD_CONSTRAINTS_FAILED";
	private static final String PASSWORD_CONSTRAINTS_SUCCESS = "com.wellavan.mdm.receivers.ACTION_PASSWORD_CONSTRAINTS_SUCCESS";
	private static final String EXTRA_STATUS = "DisplayComplianceErr";
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    try {
            MdmHelper.logInfo("DFMDM", "CompilanceEnforcementReceiver::onReceive");
            if (intent == null || !DevicePolicyUtils.isOwnerApp(context)) return;

            boolean isPasswordConstraintSuccess = false;
            boolean displayComplianceStatus = false;

            // A failure event reads whether to show the error, defaulting to true; the timeout
            // alarm's intent carries no such extra, so an expired alarm always asks for display.
            // Any other action leaves both flags false.
            if (PASSWORD_CONSTRAINTS_FAILED.equals(intent.getAction())) {
                displayComplianceStatus = intent.getBooleanExtra(EXTRA_STATUS, true);
            }
            else
                isPasswordConstraintSuccess = PASSWORD_CONSTRAINTS_SUCCESS.equals(intent.getAction());

            CompilanceEnforcementChecker.start(context.getApplicationContext(),
                    isPasswordConstraintSuccess, displayComplianceStatus);
        }
        catch (Exception e) {
	        MdmHelper.logError("DFMDM", "CompilanceEnforcementReceiver::onReceive ", e);
        }
    }

	public static boolean isPackageExists(Context context,String targetPackage) {
        MdmHelper.logInfo("DFMDM", "CompilanceEnforcementReceiver::isPackageExists: " + targetPackage);
		PackageManager pm = context.getPackageManager();
		try {
		    // getPackageInfo throws when the package is not installed; every Throwable, not only
		    // that case, is reported as absent.
		    pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
		}
		catch (Throwable e) {
			MdmHelper.logMessage("DFMDM", "Unable to check if package exists or not");
			return false;
		}
		return true;
	}

	public static void broadcastPasswordConstraintFailed(Context context, boolean displayComplianceStatus) {
        MdmHelper.logInfo("DFMDM", "CompilanceEnforcementReceiver::broadcastPasswordConstraintFailed");
		// The explicit component means only this receiver gets the broadcast.
		Intent intent = new Intent(context, CompilanceEnforcementReceiver.class);
        intent.setAction(PASSWORD_CONSTRAINTS_FAILED);
        intent.putExtra(EXTRA_STATUS, displayComplianceStatus);
        context.sendBroadcast(intent);
	}

	public static void broadcastPasswordConstraintSuccess(Context context) {
        MdmHelper.logInfo("DFMDM", "CompilanceEnforcementReceiver::broadcastPasswordConstraintSuccess");
        Intent intent = new Intent(context, CompilanceEnforcementReceiver.class);
        intent.setAction(PASSWORD_CONSTRAINTS_SUCCESS);
        context.sendBroadcast(intent);
    }

    private static PendingIntent createTimeoutPendingIntent(Context context) {
        MdmHelper.logInfo("DFMDM", "CompilanceEnforcementReceiver::createTimeoutPendingIntent");
        Intent intent = new Intent(context, CompilanceEnforcementReceiver.class);
        intent.setAction(PASSWORD_CONSTRAINTS_FAILED);
        // Request code 0 and the same component and action yield one shared PendingIntent;
        // FLAG_UPDATE_CURRENT keeps that single instance, and FLAG_IMMUTABLE is added from API 23
        // where it exists.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags);
    }

    public static void scheduleTimeoutAlarm(Context context, long timeoutTime) {
        try {
            MdmHelper.logInfo("DFMDM", "CompilanceEnforcementReceiver::scheduleTimeoutAlarm");
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // timeoutTime is a delay in milliseconds on the elapsed-realtime clock, which runs
            // during sleep, and the wakeup type wakes the device; scheduling again replaces the
            // earlier alarm.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeoutTime,
                    createTimeoutPendingIntent(context));
        }
        catch (Exception ignored) {

        }
    }

    public static void cancelTimeoutAlarm(Context context) {
        try {
            MdmHelper.logInfo("DFMDM", "CompilanceEnforcementReceiver::cancelTimeoutAlarm");
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createTimeoutPendingIntent(context));
        }
        catch (Exception ignored){

        }
    }

    // Get the list of managed apps.
    public static ArrayList<AppInfo2> getManagedApps(String appsJson, boolean isSystemAppEnabled) {
        MdmHelper.logWarning("DFMDM", "getManagedApps");
        // Returns null, not an empty list, when system apps are disabled, the JSON is empty, or
        // parsing yields no apps section, so callers must check for null.
        if (isSystemAppEnabled && !TextUtils.isEmpty(appsJson)) {
            DeviceSettings deviceSettings = new DeviceSettings();
            deviceSettings.parseJson(appsJson);
            if (deviceSettings.getApps() != null) {
                ArrayList<AppInfo2> apps = deviceSettings.getApps().getApps();
                MdmHelper.logWarning("DFMDM", "getManagedApps found apps");
                return apps;
            }
        }
        return null;
    }
}

/*
 * Backs up password enforcement with a one-shot alarm: scheduleAlarm arms an inexact wake-up alarm
 * on API 24 and up, and onReceive checks device and profile password compliance when it fires. If
 * either check fails and the stored PASSWORD_NOT_COMPLIANT flag is set, it hides the managed apps
 * and every launchable app outside the exempt list. It then records the hidden names and sets the
 * ROBUST flag. scheduleAlarm and cancelAlarm share one PendingIntent, and nothing here re-arms the
 * alarm.
 */
package com.wellavan.mdm.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.admin.PasswordCompliance;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.policy2.AppInfo2;

public class RobustCompilianceCheckReceiver extends BroadcastReceiver {

    private static final String ROBUST_COMPLIANCE_CHECK_ACTION = "robust_compliance_check_action";
    private static final int ROBUST_COMPLIANCE_CHECK_ACTION_ID = 6789;
    /**
     * Packages the launchable-app sweep never hides; com.android.vending is skipped separately,
     * and the managed-app pass does not consult this list.
     */
    public static String[] exemptPackages = new String[] {
            "com.android.providers.settings",
            "com.wellavan.mdm",
            "com.android.settings",
            "android"
    };

    public static void scheduleAlarm(Context context, long alarmPeriod) {
        MdmHelper.logWarning("DFMDM", "RobustCompilianceCheckReceiver::scheduleAlarm ");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // set is inexact, so delivery may be deferred; an alarmPeriod of 60000 fires about a
            // minute later on elapsed realtime. Below API 24 nothing is scheduled, which matches
            // the version check in onReceive.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmPeriod,
                    createPendingIntent(context)
                    );
        }
    }

    public static void cancelAlarm(Context context) {
        MdmHelper.logWarning("DFMDM", "RobustCompilianceCheckReceiver::cancelAlarm ");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(createPendingIntent(context));
        }
    }

    private static PendingIntent createPendingIntent(Context context) {
        MdmHelper.logWarning("DFMDM", "RobustCompilianceCheckReceiver::createPendingIntent ");
        Intent intent = new Intent(context, RobustCompilianceCheckReceiver.class);
        intent.setAction(ROBUST_COMPLIANCE_CHECK_ACTION);
        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 6789 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
        // which lets cancelAlarm match the alarm scheduleAlarm set.
        return PendingIntent.getBroadcast(context,
                ROBUST_COMPLIANCE_CHECK_ACTION_ID, intent, pendingIntentFlags);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            if(intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || TextUtils.isEmpty(intent.getAction()))return;
            if(!ROBUST_COMPLIANCE_CHECK_ACTION.equals(intent.getAction()))
                return;
            MdmHelper.logWarning("DFMDM", "onReceive: ROBUST_COMPLIANCE_CHECK_ACTION");
            Context appContext = context.getApplicationContext();
            // A failure in either the device or the profile password is enough; the managed app
            // list is read before the stored flag is checked.
            if (!PasswordCompliance.isDevicePasswordCompliant(appContext) ||
                    !PasswordCompliance.isProfilePasswordCompliant(appContext)) {
                SettingsStore settingsStore = new SettingsStore(appContext);
                ArrayList<AppInfo2> appArray = CompilanceEnforcementReceiver.getManagedApps(
                        settingsStore.getString("com.wellavan.mdm.prefs.Apps"),
                        settingsStore.getBoolean("com.wellavan.mdm.prefs.IsSystemAppsEnabled"));
                // The live check alone hides nothing; the stored PASSWORD_NOT_COMPLIANT flag must
                // also be true.
                if (settingsStore.getBoolean("com.wellavan.mdm.prefs.PASSWORD_NOT_COMPLIANT")) {
                    MdmHelper.logInfo("DFMDM", "onReceive: " + "Has managed apps. Going to hide all apps.");
                    hideManagedApps(settingsStore, appContext, appArray);
                    settingsStore.saveBoolean("com.wellavan.mdm.prefs.PASSWORD_NOT_COMPLIANT_ROBUST", true);
                }
            }
        }
        catch (Exception e) {
            MdmHelper.logError("DFMDM", "RobustCompilianceCheckReceiver::onReceive ", e);
        }
    }

    private void hideManagedApps(SettingsStore settingsStore, Context appContext, ArrayList<AppInfo2> appsArray)
    {
        DevicePolicyManager mDpm = (DevicePolicyManager)appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponentName = DeepFreezeAdminReceiver.getAdminComponent(appContext);
        ArrayList<String> suspendedApps = new ArrayList<>();
        if (appsArray != null && appsArray.size() > 0) {
            for (AppInfo2 app : appsArray) {
                String packageName = app.getPackageName();
                // Stored names may carry the "app:" marker, so "app:com.example" becomes
                // "com.example".
                if(packageName.startsWith("app:"))
                    packageName = packageName.replace("app:", "");
                if (hideApplication(appContext, mDpm, adminComponentName, packageName))
                    suspendedApps.add(packageName);
            }
        }

        //Hide all launchable apps that are not exempt
        PackageManager packageManager = appContext.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        if (packages != null) {
            List<String> exemptList = Arrays.asList(exemptPackages);
            for (PackageInfo pi : packages) {
                try {
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(pi.packageName);
                    // Only packages with a launch intent are hidden. An app already hidden in the
                    // managed pass makes hideApplication return false here, so it is not listed
                    // twice.
                    if ((launchIntent != null) && (!exemptList.contains(pi.packageName)) && (!pi.packageName.equalsIgnoreCase("com.android.vending"))) {
                        if (hideApplication(appContext, mDpm, adminComponentName, pi.packageName))
                            suspendedApps.add(pi.packageName);
                    }
                } catch (Exception e) {
                    // A failure on one package is logged so the sweep goes on with the rest.
                    MdmHelper.logError("DFMDM","### check app hidden: " , e);
                }
            }
        }
        // Names are joined with "|", as in "com.a|com.b"; when nothing was hidden the earlier
        // stored value is left as it was.
        if(suspendedApps.size() > 0)
            settingsStore.saveString("com.wellavan.mdm.prefs.LastSuspendedSYSApps", TextUtils.join("|", suspendedApps));
    }

    private boolean hideApplication(Context context, DevicePolicyManager devicePolicyManager, ComponentName adminComponentName, String packageName)
    {
        try {
            if(CompilanceEnforcementReceiver.isPackageExists(context, packageName)) {
                if(!devicePolicyManager.isApplicationHidden(adminComponentName, packageName)) {
                    MdmHelper.logInfo("DFMDM", String.format("RobustCompilianceCheckReceiver; Hiding Package = %s", packageName));
                    if(!packageName.equals("com.google.android.inputmethod.latin")) {
                        devicePolicyManager.setApplicationHidden(adminComponentName, packageName, true);
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            MdmHelper.logError("DFMDM", "Exception at CompilanceEnforcementReceiver", e);
        }
        return false;
    }
}

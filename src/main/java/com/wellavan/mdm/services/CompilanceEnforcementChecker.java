/*
 * Suspends or hides apps when the passcode is reported non-compliant, and restores them once it is
 * compliant again, as queued background work. start puts the compliance flag into an intent, and
 * onHandleIntent sends it to the failure or the success handler. The failure path suspends
 * launchable installed packages and the managed app list, saving what changed under
 * LastSuspendedSYSApps and LastSuspendedApps. The success path reads those keys back, re-enables
 * the packages, clears the keys and cancels notification 13. The PASSWORDNOTIFICATIONDISPLAYED
 * flag gates both handlers: failure acts only when it is set, and success only when it is clear.
 */
package com.wellavan.mdm.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.wellavan.mdm.R;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.admin.PasswordCompliance;
import com.wellavan.mdm.receivers.CompilanceEnforcementReceiver;
import com.wellavan.mdm.receivers.RobustCompilianceCheckReceiver;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.policy2.AppInfo2;

public class CompilanceEnforcementChecker extends BaseIntentService {
    /**
     * Queues the work under job id 6011. IsPasscodeCompliant picks the handler, and
     * DisplayCompliaceErrMsg matters only on the failure path.
     */
    public static void start(Context context, boolean isPasscodeCompliant, boolean displayCompliaceErrMsg) {

        Intent intent = new Intent(context, CompilanceEnforcementChecker.class);
        intent.putExtra("IsPasscodeCompliant", isPasscodeCompliant);
        intent.putExtra("DisplayCompliaceErrMsg", displayCompliaceErrMsg);
        enqueueWork(context, CompilanceEnforcementChecker.class, 6011, intent);
    }

    private void handlePasswordFailure(Context context, boolean displayErrorMessage) {
        MdmHelper.logDebug("DFMDM", "handlePasswordConstraintsFailure");

        context = context.getApplicationContext();
        SettingsStore settings = new SettingsStore(context);

        String apps = settings.getString("com.wellavan.mdm.prefs.Apps");
        boolean isSystemApps = settings.getBoolean("com.wellavan.mdm.prefs.IsSystemAppsEnabled");
        // Parses the saved managed-app string into AppInfo2 entries. The result may be null, which
        // the check further down handles.
        ArrayList<AppInfo2> appInfos = CompilanceEnforcementReceiver.getManagedApps(apps, isSystemApps);
        // When set, this flag makes suspended packages hidden as well on Android N and later (see
        // suspendOrHidePackage).
        boolean isRobustHidingEnbld = settings.getBoolean("com.wellavan.mdm.prefs.PASSWORD_NOT_COMPLIANT_ROBUST");

        // Nothing happens unless PASSWORDNOTIFICATIONDISPLAYED is set. handlePasswordSuccess tests
        // the opposite, so this flag decides which of the two handlers may act.
        if (settings.getBoolean("com.wellavan.mdm.prefs.PASSWORDNOTIFICATIONDISPLAYED")) {
            // Suspends every launchable package except exempt ones and the Play Store, which is
            // hidden instead. The empty string is read only on the restore path.
            ArrayList<String> sysAppsToHide = hideOrSuspendSystemApps(context, /*Set to hide*/ true, isRobustHidingEnbld, "");
            if (sysAppsToHide.size() > 0) {
                // Stored pipe-joined, e.g. "a|b", which the success path splits back on the pipe.
                // When nothing changed, the earlier saved value is kept.
                settings.saveString("com.wellavan.mdm.prefs.LastSuspendedSYSApps", TextUtils.join("|", sysAppsToHide));
            }
            if (appInfos != null && appInfos.size() > 0) {

                // The non-compliant flag is set only when a managed app list exists.
                // handlePasswordSuccess clears it again.
                settings.saveBoolean("com.wellavan.mdm.prefs.PASSWORD_NOT_COMPLIANT", true);
                MdmHelper.logDebug("DFMDM", "handlePasswordConstraintsFailure: Has managed apps. Going to suspend apps.");
                // suspendOrHideApps returns true when any app in the list changed state, and only
                // then is the raw apps string saved for later restoring.
                boolean retVal = suspendOrHideApps(context, appInfos, true, isRobustHidingEnbld);
                if (retVal) {
                    MdmHelper.logDebug("DFMDM", "App Suspended; Going to save supended packages");
                    settings.saveString("com.wellavan.mdm.prefs.LastSuspendedApps", apps);
                }
            }

            // The message box appears only when the caller asked for it and the device or the
            // profile password still fails the check right now. The 13 is the same number
            // handlePasswordSuccess later cancels as a notification id.
            if (displayErrorMessage == true) {
                if ((PasswordCompliance.isDevicePasswordCompliant(context) == false)
                        || (PasswordCompliance.isProfilePasswordCompliant(context) == false))
                    MdmHelper.showMessageBox(context,
                            context.getString(R.string.password_hit_compliance),
                            context.getString(R.string.password_hit_compliance_desc),
                            13);
            }


        }
    }

    /**
     * Synchronized on this service instance, so two success runs on one instance cannot restore
     * the same saved lists at once.
     */
    private synchronized void handlePasswordSuccess(Context context) {

        MdmHelper.logDebug("DFMDM", "handlePasswordConstraintsSuccess");
        context = context.getApplicationContext();
        SettingsStore settings = new SettingsStore(context);
        // Both compliance flags are cleared before any restore, even when the notification flag
        // below skips the restore.
        settings.saveBoolean("com.wellavan.mdm.prefs.PASSWORD_NOT_COMPLIANT", false);
        settings.saveBoolean("com.wellavan.mdm.prefs.PASSWORD_NOT_COMPLIANT_ROBUST", false);

        // Restores only while PASSWORDNOTIFICATIONDISPLAYED is clear, the reverse of the failure
        // path's test.
        if (!settings.getBoolean("com.wellavan.mdm.prefs.PASSWORDNOTIFICATIONDISPLAYED")) {
            try {
                String sysAppsLastSuspended = settings.getString("com.wellavan.mdm.prefs.LastSuspendedSYSApps");
                if (!TextUtils.isEmpty(sysAppsLastSuspended)) {
                    // Unhides the Play Store and lifts suspension from each saved system package.
                    // The saved list is then cleared whatever the per-package results were.
                    hideOrSuspendSystemApps(context, false, false, sysAppsLastSuspended);
                    settings.saveString("com.wellavan.mdm.prefs.LastSuspendedSYSApps", "");
                }


                String lastSuspendedApps = settings.getString("com.wellavan.mdm.prefs.LastSuspendedApps");
                boolean isSystemApps = settings.getBoolean("com.wellavan.mdm.prefs.IsSystemAppsEnabled");
                // The saved string is the raw app list the failure path parsed, so it yields the
                // same AppInfo2 entries.
                ArrayList<AppInfo2> lastManagedApps = CompilanceEnforcementReceiver.getManagedApps(lastSuspendedApps, isSystemApps);

                if (lastManagedApps != null && lastManagedApps.size() > 0) {
                    boolean enableRetVal = suspendOrHideApps(context, lastManagedApps, /*Set to enable*/ false, false);
                    if (enableRetVal) {
                        MdmHelper.logDebug("DFMDM", "App Enabled; Going to clear last supended packages.");
                        // Cleared only when at least one app changed state. Otherwise the string
                        // stays for the next success run.
                        settings.saveString("com.wellavan.mdm.prefs.LastSuspendedApps", "");

                    }
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels notification id 13, the same number passed to showMessageBox on the
                // failure path.
                notificationManager.cancel(13); // unique id
            } catch (Exception e) {
                // An exception anywhere above skips the remaining restore steps and the
                // notification cancel, while the compliance flags stay cleared.
                MdmHelper.logError("DFMDM", "handlePasswordConstraintsSuccess: ", e);
            }
        }
    }

    /**
     * With suspendOrHide true, scans installed packages and suspends those with a launch intent.
     * With false, restores the pipe-separated names in strSysApps. Changed names are collected
     * only on the suspend path, so the restore path returns an empty list.
     */
    @SuppressLint("DefaultLocale")
    private static ArrayList<String> hideOrSuspendSystemApps(Context context, boolean suspendOrHide, boolean isRobustHidingEnabled, String strSysApps) {

        MdmHelper.logDebug("DFMDM", String.format("hideOrSuspendSystemApps -- sysApps = %s, suspendOrHide = %d and robustHide = %d" , strSysApps, suspendOrHide ? 1 : 0, isRobustHidingEnabled ? 1 : 0) );
        ArrayList<String> sysAppsSuspended = new ArrayList<>();
        PackageManager pkgMgr = context.getPackageManager();
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = DeepFreezeAdminReceiver.getAdminComponent(context);
        // The Play Store is hidden or shown first, apart from the package loop, which skips it by
        // name.
        showOrHidePlaystore(context, mDevicePolicyManager, adminComponent, suspendOrHide);
        // Packages in the receiver's exempt array are neither suspended nor restored here.
        List<String> exemptedPackages = Arrays.asList(RobustCompilianceCheckReceiver.exemptPackages);
        if (suspendOrHide) {

            List<PackageInfo> packages = pkgMgr.getInstalledPackages(0);
            if (packages != null) {
                for (PackageInfo pkgInfo : packages) {
                    try {
                        // Only packages with a launcher entry are touched, so packages without one
                        // stay unsuspended.
                        boolean hasLauncherEntry = pkgMgr.getLaunchIntentForPackage(pkgInfo.packageName) != null;

                        if (hasLauncherEntry) {
                            if (!exemptedPackages.contains(pkgInfo.packageName) && !pkgInfo.packageName.equalsIgnoreCase("com.android.vending")) {
                                MdmHelper.logDebug("DFMDM", String.format("Check -- Suspending Package = %s",  pkgInfo.packageName));
                                boolean isSuspended = suspendOrHidePackage(context, mDevicePolicyManager, adminComponent, pkgInfo.packageName, suspendOrHide, isRobustHidingEnabled);
                                // suspendOrHidePackage also returns true for this app's own names
                                // without changing them, so those names land in the saved list
                                // too.
                                if (isSuspended)
                                    sysAppsSuspended.add(pkgInfo.packageName);
                            }

                        }

                    } catch (Exception ex) {
                        // A failure on one package is logged, and the loop goes on to the next.
                        MdmHelper.logError("DFMDM", "### check app hidden: ", ex);
                    }
                }
            }
        } else {
            if (!TextUtils.isEmpty(strSysApps)) {


                // Splits on a literal pipe, so "a|b" gives "a" and "b".
                String[] sysAppsLastSuspended = strSysApps.split("\\|");
                if (sysAppsLastSuspended != null && sysAppsLastSuspended.length > 0) {
                    for (String pkgName : sysAppsLastSuspended) {
                        if (!exemptedPackages.contains(pkgName)) {
                            MdmHelper.logDebug("DFMDM", String.format("Enabling Package = %s",  pkgName));
                            // The per-package result is ignored, since the caller clears the saved
                            // list afterwards regardless.
                            suspendOrHidePackage(context, mDevicePolicyManager, adminComponent, pkgName, suspendOrHide, isRobustHidingEnabled);
                        }
                    }
                }
            }
        }


        return sysAppsSuspended;

    }

    /**
     * Reads the current hidden state and calls setApplicationHidden only when it differs from the
     * wanted one. A SecurityException is logged as a plain message rather than as an error.
     */
    private static void showOrHidePlaystore(Context context, DevicePolicyManager mDevicePolicyManager, ComponentName adminComponent, boolean hide) {
        try {
            String pkgName = "com.android.vending";
            boolean isPkgHidden  = mDevicePolicyManager.isApplicationHidden(adminComponent, pkgName);
            if (isPkgHidden != hide) {
                mDevicePolicyManager.setApplicationHidden(
                        adminComponent,
                        pkgName,
                        hide);
            }
        } catch (SecurityException e) {
            MdmHelper.logMessage("DFMDM", "showOrHidePlaystore: " + e.getMessage());
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "CompilanceEnforcementReceiver::showOrHidePlaystore", e);
        }
    }

    /**
     * Returns true when this call changed the package's suspended or hidden state, and also for
     * this app's own names, which are never changed. On N and later it uses package suspension,
     * plus hiding in robust mode. Below N it only hides.
     */
    private static  boolean suspendOrHidePackage(Context context, DevicePolicyManager mDevicePolicyManager, ComponentName adminComponent, String packageName, boolean suspendOrHide, boolean isRobustHidingEnabled) {
        boolean isPackageSuspended = false;
        try {


            // This app's own package is passed over, so it is never suspended or hidden.
            if (packageName.equalsIgnoreCase("com.wellavan.mdm")) {
                return true;
            }

            // Also matches any name containing com.wellavan.mdm, for example
            // com.wellavan.mdm.helper.
            if (packageName.contains("com.wellavan.mdm")) {
                return true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                MdmHelper.logDebug("DFMDM", String.format(suspendOrHide ? "Suspending Package = %s" : "Enabling Package = %s", packageName));

                // On restore the package is unhidden first, which undoes robust hiding from an
                // earlier suspend.
                if (!suspendOrHide) {
                    try {
                        if (mDevicePolicyManager.isApplicationHidden(adminComponent, packageName)) {
                            mDevicePolicyManager.setApplicationHidden(
                                    adminComponent,
                                    packageName,
                                    false);

                        }

                    } catch (Exception ex) {
                        MdmHelper.logError("DFMDM", "### check app hidden: ", ex);
                    }
                }
                // The Google keyboard package is excluded from both suspension and robust hiding.
                if (!packageName.equalsIgnoreCase("com.google.android.inputmethod.latin")) {
                    if (CompilanceEnforcementReceiver.isPackageExists(context, packageName) == true) {
                        boolean isPkgSuspended = mDevicePolicyManager.isPackageSuspended(adminComponent, packageName);
                        // Calls setPackagesSuspended only when the current state differs from the
                        // wanted one. For example, an already suspended package with suspendOrHide
                        // true is left alone, and the call returns false.
                        if ((isPkgSuspended == true && suspendOrHide == false)
                                || (isPkgSuspended == false && suspendOrHide == true)) {
                            MdmHelper.logDebug("DFMDM", String.format(suspendOrHide ? "Suspending Package = %s" : "Enabling Package = %s", packageName));
                            String[] pkgsToSuspend = {packageName};
                            mDevicePolicyManager.setPackagesSuspended(adminComponent, pkgsToSuspend, suspendOrHide);
                            isPackageSuspended = true;
                        }
                    }
                }

                // Robust hiding runs on every suspend call whether or not suspension changed
                // anything, and it does not affect the return value.
                if (isRobustHidingEnabled && suspendOrHide){

                    if (!packageName.equalsIgnoreCase("com.google.android.inputmethod.latin")) {
                        mDevicePolicyManager.setApplicationHidden(
                                adminComponent,
                                packageName,
                                true);
                    }

                }


            } else {
                // Below N the package is hidden instead of suspended. On restore the existence
                // check is skipped, so unhiding is tried even for a package isPackageExists does
                // not report.
                if (!suspendOrHide || CompilanceEnforcementReceiver.isPackageExists(context, packageName) == true) {
                    boolean isHidden = mDevicePolicyManager.isApplicationHidden(adminComponent, packageName);
                    if ((isHidden == true && suspendOrHide == false)
                            || (isHidden == false && suspendOrHide == true)) {
                        MdmHelper.logDebug("DFMDM", String.format(  suspendOrHide ? "Hiding Package = %s" : "Enabling Package = %s", packageName));
                        mDevicePolicyManager.setApplicationHidden(adminComponent, packageName, suspendOrHide);
                        isPackageSuspended = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception returns the flag as it stands, which is false unless a state change
            // already happened.
            MdmHelper.logError("DFMDM", "Exception at CompilanceEnforcementReceiver", ex);
        }

        return  isPackageSuspended;
    }

    /**
     * Strips the "app:" marker from each name. Returns true when any app changed state, and false
     * for an empty list.
     */
    private static boolean suspendOrHideApps(Context context, ArrayList<AppInfo2> appInfos,  boolean suspendOrHide, boolean isRobustHideEnabled) {
        MdmHelper.logWarning("DFMDM", "suspendOrHideApps");
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = DeepFreezeAdminReceiver.getAdminComponent(context);
        boolean isPackageSuspended = false;
        for (AppInfo2 appInfo : appInfos) {
            String packageName = appInfo.getPackageName();
            // For example, "app:com.example.notes" becomes "com.example.notes". replace removes
            // every occurrence of the marker, not only the prefix.
            if (packageName.startsWith("app:")) {
                packageName = packageName.replace("app:", "");
            }

            // The OR lets the loop visit every app, so an unchanged package does not stop the
            // rest, and any single change makes the result true.
            isPackageSuspended |= suspendOrHidePackage(context, mDevicePolicyManager, adminComponent, packageName, suspendOrHide, isRobustHideEnabled);
        }


        return isPackageSuspended;
    }

    @Override
    void onHandleIntent(Intent intent) {

        // A missing extra counts as compliant, so an intent without it takes the success path. A
        // null intent does nothing.
        if (intent != null && intent.getBooleanExtra("IsPasscodeCompliant", true) == false) {
            boolean displayCompliaceErrMsg = intent.getBooleanExtra("DisplayCompliaceErrMsg", true);
            handlePasswordFailure(getApplicationContext(), displayCompliaceErrMsg);
        } else if (intent != null && intent.getBooleanExtra("IsPasscodeCompliant", true) == true) {
            handlePasswordSuccess(getApplicationContext());
        }

    }


}

/*
 * Reacts to package changes for apps named in the stored policy, and repeats the password-failure
 * broadcast while the device is marked non-compliant. The stored app JSON and the system-apps flag
 * gate the first part, where the package from the intent data is matched against getManagedApps. A
 * removal asks TaskService to refresh apps, while any other action delegates app-restriction
 * management to the package and requests its permissions before the refresh. The compliance step
 * then runs for every action, managed or not.
 */
package com.wellavan.mdm.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.services.TaskService;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;
import app.policy2.AppInfo2;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This broadcast receiver handles package install/remove/replace related actions
 * and perform the necessary operations.
 *
 */
public class PackageStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            MdmHelper.logInfo("DFMDM", "PackageStateReceiver::onReceive");
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            Context appContext = context.getApplicationContext();
            if (!DevicePolicyUtils.isOwnerApp(appContext)) return;
            SettingsStore settingsStore = new SettingsStore(appContext);
            String apps = settingsStore.getString("com.wellavan.mdm.prefs.Apps");
            boolean isSystemAppEnabled = settingsStore.getBoolean("com.wellavan.mdm.prefs.IsSystemAppsEnabled");
            if (isSystemAppEnabled && !TextUtils.isEmpty(apps)) {
                // Data has the form "package:com.example.app"; stripping the scheme leaves the
                // bare package name.
                String packageName = intent.getData().toString();
                if (!TextUtils.isEmpty(packageName) && packageName.startsWith("package:")) {
                    packageName = packageName.replace("package:", "");
                }
                if (!TextUtils.isEmpty(packageName)) {
                    boolean isManaged = false;
                    ArrayList<AppInfo2> managedApps = CompilanceEnforcementReceiver.getManagedApps(apps, true);
                    // Managed names may carry the "app:" marker; the package must match one exactly.
                    for (int i = 0; managedApps != null && i < managedApps.size(); i++) {
                        isManaged |= packageName.equals(managedApps.get(i).getPackageName().replace("app:", ""));
                    }
                    if (isManaged) {
                        if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action) || TextUtils.isEmpty(packageName)) {
                            TaskService.sendEnableOrUpdateAppsCommand(appContext);
                        }
                        else {
                            //register package
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // From API 26 the package gets the app-restrictions
                                    // delegation; setDelegatedScopes replaces its scope list, so
                                    // only this scope remains. API 24 and 25 use the older
                                    // managing-package call, and below 24 nothing is delegated.
                                    devicePolicyManager.setDelegatedScopes(DeepFreezeAdminReceiver.getAdminComponent(context.getApplicationContext()), packageName,
                                            Collections.singletonList(DevicePolicyManager.DELEGATION_APP_RESTRICTIONS));
                                } else {
                                    devicePolicyManager.setApplicationRestrictionsManagingPackage(DeepFreezeAdminReceiver.getAdminComponent(context.getApplicationContext()), packageName);
                                }

                            }
                            // The permissions command takes the name with the "app:" marker put
                            // back, the form the stored policy may use.
                            TaskService.sendAppPermissionsCommand(appContext, "app:" + packageName);
                            TaskService.sendEnableOrUpdateAppsCommand(appContext);
                        }
                    }
                }
            }
            boolean isPasswordNotCompliant = settingsStore.getBoolean("com.wellavan.mdm.prefs.PASSWORD_NOT_COMPLIANT");
            if (isPasswordNotCompliant) {
                // A removal passes false, so the checker is told not to display the error;
                // installs and replacements pass true.
                boolean isInstalled = !Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action);
                CompilanceEnforcementReceiver.broadcastPasswordConstraintFailed(appContext, isInstalled);
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "Exception at PackageStateReceiver", e);
        }
    }
}

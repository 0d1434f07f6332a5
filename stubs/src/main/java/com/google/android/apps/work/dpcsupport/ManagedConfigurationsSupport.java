/*
 * Stand-in for ManagedConfigurationsSupport of Google's DPC support library
 * (com.google.android.apps.work.dpcsupport), which no package registry serves. Like the library,
 * it lets Google Play manage the app restrictions (managed configurations) of apps, which only a
 * device or profile owner can allow.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class ManagedConfigurationsSupport {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context context;
    private final ComponentName adminComponent;

    public ManagedConfigurationsSupport(Context context, ComponentName adminComponent) {
        this.context = context.getApplicationContext();
        this.adminComponent = adminComponent;
    }

    /**
     * Makes Google Play the app-restrictions managing package. Does nothing before API 24, when
     * the app owns neither the device nor a profile, or when Google Play is not installed.
     */
    public void enableManagedConfigurations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = adminComponent.getPackageName();
        if (dpm == null || !(dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName))) {
            return;
        }
        try {
            dpm.setApplicationRestrictionsManagingPackage(adminComponent, PLAY_STORE_PACKAGE);
        } catch (PackageManager.NameNotFoundException e) {
            // Google Play is not installed, so there is nothing to hand the configurations to.
        }
    }
}

/*
 * Runs a package install and removal receiver for as long as the admin service lives: onCreate
 * registers it on the application context, and onDestroy unregisters it.
 */
package com.wellavan.mdm.services;

import android.app.admin.DeviceAdminService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.wellavan.mdm.receivers.PackageStateReceiver;

public class DFDeviceAdminService extends DeviceAdminService
{

    private BroadcastReceiver packageReceiver;
    /*
    *  Registers a receiver for package installs and removals while this service runs.
    * */
    private void registerPackageReceiver() {

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter matches
        // none of them.
        packageFilter.addDataScheme("package");
        packageReceiver = new PackageStateReceiver();
        getApplicationContext().registerReceiver(packageReceiver, packageFilter);
    }

    private void unregisterPackageReceiver() {
        // The null check and the reset let onDestroy run without a prior registration and prevent
        // a second unregister.
        if (packageReceiver != null){
            getApplicationContext().unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

    }
    @Override
    public void onCreate() {
        super.onCreate();
        registerPackageReceiver();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPackageReceiver();
    }


}

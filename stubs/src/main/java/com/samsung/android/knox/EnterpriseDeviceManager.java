// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager (a device vendor's SDK that no
// package registry serves). Only the members the app calls. The Knox admin is this app's device
// admin, so its state is read from DevicePolicyManager; the policies keep their state in memory.
package com.samsung.android.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {

    // One device, one set of policies, whichever instance applies them.
    private static final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private static final DateTimePolicy dateTimePolicy = new DateTimePolicy();

    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    public boolean isAdminActive(ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(admin);
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }
}

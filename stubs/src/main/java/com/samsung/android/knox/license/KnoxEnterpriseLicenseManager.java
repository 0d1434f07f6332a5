// Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager (a device vendor's SDK that no
// package registry serves). Activation is decided by Samsung's licence server, which this build
// cannot reach: the stand-in always refuses, answering with the failure status broadcast.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {

    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        Intent status = new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        status.setPackage(context.getPackageName());
        status.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
        status.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
        context.sendBroadcast(status);
    }
}

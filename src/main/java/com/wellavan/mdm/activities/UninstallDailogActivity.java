package com.wellavan.mdm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.wellavan.mdm.LaunchActivity;
import com.wellavan.mdm.R;

import app.devicepolicy.MdmHelper;

/**
 * Shown once a work profile has been made (after EnrollmentActivity's profile provisioning and on
 * DeepFreezeMDM's profile-provisioned broadcast). The copy of the app outside the work profile is
 * no longer needed: its launcher entry is hidden (DeepFreezeMDM enables it again when the work
 * profile is removed) and the user is offered to uninstall it. Closing the dialog in any way closes
 * this screen.
 */
public class UninstallDailogActivity extends Activity {

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentName launcher = new ComponentName(getApplicationContext(), LaunchActivity.class);
        if (getPackageManager().getComponentEnabledSetting(launcher) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            getPackageManager().setComponentEnabledSetting(launcher, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.uninstall_personal_app_message)
                .setPositiveButton(R.string.btn_uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            MdmHelper.logError("DFMDM", "UninstallDailogActivity: ", e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}

package com.wellavan.mdm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellavan.mdm.R;

import app.devicepolicy.MdmHelper;

/**
 * Asks the user to set a new password. DeepFreezeAdminReceiver starts it when a password does not
 * meet the policy: extra NotifId tells whose password it is (102 the work profile's, 101 the
 * device's) and extra SetPasswordAction is the settings action that sets it. The button opens that
 * action; closing the dialog in any way closes this screen.
 */
public class SetupPasswordDailog extends Activity {

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String action = getIntent() != null ? getIntent().getStringExtra("com.wellavan.mdm.activities.extra.SetPasswordAction") : null;
        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        }
        int notifId = getIntent().getIntExtra("com.wellavan.mdm.activities.extra.NotifId", 101);
        boolean isProfile = notifId == 102;

        dialog = new AlertDialog.Builder(this)
                .setTitle(isProfile ? R.string.profile_password_not_compliant_title : R.string.device_password_not_compliant_title)
                .setMessage(isProfile ? R.string.profile_password_not_compliant_content : R.string.device_password_not_compliant_content)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            startActivity(new Intent(action));
                        } catch (ActivityNotFoundException e) {
                            MdmHelper.logError("DFMDM", "SetupPasswordDailog: ", e);
                        }
                    }
                })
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

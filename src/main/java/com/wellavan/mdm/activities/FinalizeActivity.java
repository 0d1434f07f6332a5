/*
 * Runs when provisioning finishes. If the provisioning intent is valid, it forwards the admin
 * extras bundle to the enrollment screen, adding any "url" entry as "network_embedded_url" and the
 * setup wizard flag as an "is_device_owner" string, then finishes.
 */
package com.wellavan.mdm.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.devicepolicy.ProvisioningHelper;
import app.devicepolicy.SetupWizardUtils;

public class FinalizeActivity extends BaseDialogActivity {
    /**
     * Forwards the provisioning admin extras to the enrollment screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set before validation, so an invalid intent also finishes with RESULT_OK.
        setResult(RESULT_OK);
        ProvisioningHelper helper = new ProvisioningHelper(getApplicationContext());
        if (!helper.isValidProvisioningIntent(getIntent())) {
            finish();
            return;
        }
        Intent intent = getIntent();
        Intent enrollIntent = new Intent(this, EnrollmentActivity.class);
        if (intent != null) {
            PersistableBundle adminExtras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            if ((adminExtras != null) && adminExtras.containsKey("url")) {
                String url = adminExtras.getString("url");
                // EnrollmentActivity reads this on resume to get the network id and server URL and
                // to start enrollment.
                enrollIntent.putExtra("network_embedded_url", url);
            }
            enrollIntent.putExtra("EnrollData", adminExtras);
            // Passed as the string "true" or "false", not as a boolean extra.
            enrollIntent.putExtra("is_device_owner", SetupWizardUtils.hasSetupWizardFlag(adminExtras) ? "true" : "false");

        }
        startActivity(enrollIntent);
        finish();
    }
}

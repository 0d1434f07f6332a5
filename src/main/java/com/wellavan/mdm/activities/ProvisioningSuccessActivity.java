/*
 * Handles the end of managed provisioning. It checks the incoming intent with ProvisioningHelper,
 * starts the post-provisioning intent that the helper builds, and reports the outcome to the
 * caller through the activity result. It then finishes without showing any layout.
 */
package com.wellavan.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.wellavan.mdm.R;

import app.devicepolicy.ProvisioningHelper;
import app.devicepolicy.MdmHelper;

public class ProvisioningSuccessActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so an invalid intent that finishes early still returns RESULT_OK.
        setResult(Activity.RESULT_OK);
        try {
            MdmHelper.logDebug("DFMDM", "onProfileProvisioningComplete");
            MdmHelper.writeLogFile("ProvisioningSuccessActivity::onProfileProvisioningComplete");
            ProvisioningHelper provisioningHelper = new ProvisioningHelper(getApplicationContext());
            if (!provisioningHelper.isValidProvisioningIntent(getIntent())) {
                finish();
                return;
            }
            Intent launchIntent = provisioningHelper.getPostProvisioningIntent(getIntent());
            if (launchIntent != null) {
                startActivity(launchIntent);
            } else {
                // No launch intent means ownership was not assigned. The caller gets
                // RESULT_CANCELED, and a failure toast is shown.
                setResult(Activity.RESULT_CANCELED);
                MdmHelper.logMessage("DFMDM", "DeviceAdminReceiver.onProvisioningComplete() invoked, but ownership not assigned");
                Toast.makeText(getApplicationContext(), R.string.device_admin_receiver_failure, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // Any exception also returns RESULT_CANCELED. The finish call below still runs.
            MdmHelper.logError("DFMDM", "ProvisioningSuccessActivity: ", ex);
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}

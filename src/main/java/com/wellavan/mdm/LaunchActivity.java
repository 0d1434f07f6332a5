/*
 * Entry activity that routes to enrollment or to the main screen, depending on whether this app
 * already owns the device or profile. As owner, it forwards an optional network_embedded_url extra
 * to EnrollmentActivity while IsProfileEnabled is false, and to MainActivity otherwise. When not
 * owner, it refuses if another owner admin exists, runs enrollment for a result when launched with
 * setup wizard extras, and otherwise just opens enrollment.
 */
package com.wellavan.mdm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.wellavan.mdm.activities.EnrollmentActivity;
import com.wellavan.mdm.activities.MainActivity;
import com.wellavan.mdm.activities.BaseDialogActivity;

import app.devicepolicy.SetupWizardUtils;
import app.devicepolicy.SettingsStore;
import app.devicepolicy.DevicePolicyUtils;

public class LaunchActivity extends BaseDialogActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance skips the routing below so it does not run twice; only the setup
        // wizard branch stays open, and it still relays the enrollment result in onActivityResult.
        if(savedInstanceState != null) {
            return;
        }

        if(DevicePolicyUtils.isOwnerApp(this)) {
            String embeddedUrl = "";
            if(getIntent() != null) {
                if(getIntent().hasExtra("network_embedded_url")) {
                    embeddedUrl = getIntent().getStringExtra("network_embedded_url");
                }
            }
            boolean isEmbeddedUrlAvailable = !TextUtils.isEmpty(embeddedUrl);
            // IsProfileEnabled serves as the enrollment flag: a URL with the flag false leads to
            // EnrollmentActivity with the URL, a URL with the flag true to MainActivity with the
            // URL, and no URL to MainActivity without extras.
            boolean isEnrolled = new SettingsStore(getApplicationContext()).getBoolean("IsProfileEnabled");
            Intent startEnrollmentActivity = new Intent(this, EnrollmentActivity.class);
            if(isEmbeddedUrlAvailable && !isEnrolled) {
                startEnrollmentActivity.putExtra("network_embedded_url", embeddedUrl);
            } else {
                startEnrollmentActivity = new Intent(this, MainActivity.class);
                if(isEmbeddedUrlAvailable) {
                    startEnrollmentActivity.putExtra("network_embedded_url", embeddedUrl);
                }
            }
            startActivity(startEnrollmentActivity);
            finish();
        } else {
            if (DevicePolicyUtils.hasAnyOwnerAdmin(this)) {
                Toast.makeText(this, getString(R.string.other_owner_already_setup_error), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            } else if(SetupWizardUtils.hasSetupWizardExtra(getIntent())) {
                Intent inAppEnrollmentIntent = new Intent(this, EnrollmentActivity.class);
                inAppEnrollmentIntent.putExtras(getIntent().getExtras());
                startActivityForResult(inAppEnrollmentIntent, 1);
            } else {
                startActivity(new Intent(this, EnrollmentActivity.class));
                finish();
            }
        }
    }

    // Passes the enrollment result of request 1 back to the caller
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == 1) {
            // Only the result code is relayed, not the data intent.
            setResult(resultCode);
            finish();
        }
    }
}

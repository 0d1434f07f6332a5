package app.devicepolicy;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.wellavan.mdm.activities.ProvisionSuccessActivity;

/**
 * Checks the intents that end Android's provisioning flows and builds the intent that continues
 * the setup in ProvisionSuccessActivity.
 */
public class ProvisioningHelper {

    private final Context context;

    public ProvisioningHelper(Context context) {
        this.context = context;
    }

    /**
     * True for the three intents the system sends when provisioning ends: profile provisioning
     * complete (to the admin receiver), provisioning successful and admin policy compliance.
     */
    public boolean isValidProvisioningIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return false;
        }
        String action = intent.getAction();
        return DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE.equals(action)
                || DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL.equals(action)
                || DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE.equals(action);
    }

    /**
     * Returns null while this app is neither device nor profile owner. Otherwise the intent opens
     * ProvisionSuccessActivity in a new task with the admin extras bundle given to provisioning
     * (network id, device id, task id, server URL) as "EnrollData".
     */
    public Intent getPostProvisioningIntent(Intent intent) {
        if (!DevicePolicyUtils.isOwnerApp(context)) {
            return null;
        }
        Intent launch = new Intent(context, ProvisionSuccessActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PersistableBundle adminExtras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (adminExtras != null) {
            launch.putExtra("EnrollData", adminExtras);
        }
        return launch;
    }
}

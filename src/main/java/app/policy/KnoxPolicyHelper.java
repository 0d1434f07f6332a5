package app.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;
import app.policy2.Restrictions;

/**
 * Samsung Knox part of the policy: licence activation and the SafeV2 restrictions that only the
 * Knox RestrictionPolicy can apply. Licence activation is answered by a broadcast that
 * KnoxLicenseReceiver handles: a Knox licence success activates the backwards-compatible licence,
 * whose success marks the licence activated in the settings store.
 */
public class KnoxPolicyHelper {

    /**
     * The licence keys issued to this app's maker go here.
     */
    private static final String KNOX_LICENSE_KEY = "KNOX_LICENSE_KEY_PLACEHOLDER";
    private static final String BACKWARDS_COMPATIBLE_LICENSE_KEY = "BACKWARDS_COMPATIBLE_KEY_PLACEHOLDER";

    private final Context mContext;
    private final ComponentName mAdminComponent;

    public KnoxPolicyHelper(Context context) {
        mContext = context;
        mAdminComponent = DeepFreezeAdminReceiver.getAdminComponent(context);
    }

    /**
     * Second step of the activation, started by KnoxLicenseReceiver after the Knox licence
     * succeeded.
     */
    public static void activateKnoxLicense(Context context) {
        MdmHelper.logInfo("DFMDM", "Activating backwards-compatible Knox licence");
        EnterpriseLicenseManager.getInstance(context.getApplicationContext()).activateLicense(BACKWARDS_COMPATIBLE_LICENSE_KEY);
    }

    /**
     * First step of the activation; the outcome arrives later as a broadcast.
     */
    public void activateKnox() {
        MdmHelper.logInfo("DFMDM", "Activating Knox licence");
        KnoxEnterpriseLicenseManager.getInstance(mContext.getApplicationContext()).activateLicense(KNOX_LICENSE_KEY);
    }

    public boolean isAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(mAdminComponent);
    }

    /**
     * True once KnoxLicenseReceiver has stored a successful activation.
     */
    public boolean isKnoxActive() {
        return new SettingsStore(mContext).getBoolean("com.wellavan.mdm.prefs.knox_license_activated");
    }

    public boolean isPowerOffAllowed() {
        return EnterpriseDeviceManager.getInstance(mContext).getRestrictionPolicy().isPowerOffAllowed();
    }

    /**
     * Asks the user to activate this app's device admin.
     */
    public void requestAdmin(Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminComponent);
        activity.startActivity(intent);
    }

    /**
     * Applies the SafeV2 set through the Knox RestrictionPolicy while the Knox admin is active.
     * Bluetooth is left to RestrictionsManager.allowBluetooth.
     */
    public void applyPolicies(Restrictions.SafeV2Restrictions restrictions) {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(mContext);
        if (!edm.isAdminActive(mAdminComponent)) {
            MdmHelper.logMessage("DFMDM", "KnoxPolicyHelper: Knox admin is not active");
            return;
        }
        RestrictionPolicy rp = edm.getRestrictionPolicy();
        rp.setUsbMassStorage(restrictions.isUseUsb());
        rp.allowUsbHostStorage(restrictions.isUsbStorageDevice());
        rp.setSdCardState(restrictions.isUseSd());
        rp.allowAirplaneMode(restrictions.isAirplaneMode());
        rp.allowWifiDirect(restrictions.isWifiDirect());
        rp.allowStopSystemApp(restrictions.isStoppingSystemApp());
        rp.allowPowerOff(restrictions.isTurningDeviceOff());
        rp.allowGoogleAccountsAutoSync(restrictions.isGoogleAccountSync());
        rp.setBackup(restrictions.isDataBackupToGoogle());
        edm.getDateTimePolicy().setAutomaticTime(restrictions.isNetworkTime());
    }
}

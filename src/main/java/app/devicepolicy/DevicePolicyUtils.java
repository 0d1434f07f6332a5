/*
 * Static helpers that query or change device policy for this app through DevicePolicyManager,
 * always acting as the admin component from DeepFreezeAdminReceiver.getAdminComponent. The query
 * methods report whether this app, or any active admin, holds device or profile ownership. The
 * changing methods clear a restriction, write a secure setting or grant a permission, and wrap the
 * work in a catch that logs any Throwable instead of passing it on. A non-owner admin gets a
 * SecurityException from these calls, which the catch turns into a log entry. prepareSelfUpdate
 * runs two restriction clears one after the other.
 */
package app.devicepolicy;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;

import app.policy2.DeviceInfoHelper;

import java.util.List;

public class DevicePolicyUtils {

    /**
     * Allows installs from unknown sources again for the current user. With no device policy
     * service it does nothing.
     */
    public static void clearUnknownSourcesRestriction(Context context) {
        try {
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (null != mDPM) {
                ComponentName adminReceiver = DeepFreezeAdminReceiver.getAdminComponent(context);
                mDPM.clearUserRestriction(adminReceiver, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
        } catch (Throwable t) {
            // The catch also covers the service lookup, so a caller without owner rights gets a
            // log line rather than a crash.
            MdmHelper.logError("DFMDM", t.getMessage(), t);
        }
    }

    /**
     * Returns the empty string unless this app is the device owner, because the platform only lets
     * the device owner read this address. A missing device policy service also gives the empty
     * string.
     */
    public static String getWifiMacAddress(Context context, WifiManager wifiManager) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String pkgName = context.getPackageName();
        String mWiFiMAC = "";
        if (null != devicePolicyManager) {
            if (devicePolicyManager.isDeviceOwnerApp(pkgName)) {
                ComponentName adminReceiver = DeepFreezeAdminReceiver.getAdminComponent(context);
                mWiFiMAC = devicePolicyManager.getWifiMacAddress(adminReceiver);
            }
        }
        return mWiFiMAC;
    }

    /**
     * Only device ownership counts here, so a profile owner gets false; isOwnerApp accepts either
     * kind.
     */
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String pkgName = context.getPackageName();
        return (devicePolicyManager.isDeviceOwnerApp(pkgName));
    }

    /**
     * Checks every active admin, not just this app, so it also reports true when another package
     * owns the device or a profile. A null admin list gives false.
     */
    public static boolean hasAnyOwnerAdmin(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        if (activeAdmins == null)
            return false;
        for (ComponentName admin : activeAdmins) {
            String packageName = admin.getPackageName();
            if (devicePolicyManager.isDeviceOwnerApp(packageName)
                    || devicePolicyManager.isProfileOwnerApp(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for either kind of ownership. Testing profile ownership first does not change the
     * result.
     */
    public static boolean isOwnerApp(Context context) {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final String pkgName = context.getPackageName();
        return dpm.isProfileOwnerApp(pkgName) || dpm.isDeviceOwnerApp(pkgName);
    }

    public static boolean isProfileOwner(Context context) {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final String pkgName = context.getPackageName();
        return dpm.isProfileOwnerApp(pkgName);
    }

    /**
     * Writes the location mode secure setting directly, which needs owner rights. On failure the
     * setting stays as it was and the error is logged.
     */
    public static void enableLocationMode(Context context) {
        try {
            DevicePolicyManager mdevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (null != mdevicePolicyManager) {
                ComponentName adminReceiver = DeepFreezeAdminReceiver.getAdminComponent(context);
                mdevicePolicyManager.setSecureSetting(adminReceiver, Settings.Secure.LOCATION_MODE, String.valueOf(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));
            }
        } catch (Throwable t) {
            MdmHelper.logError("DFMDM", t.getMessage(), t);
        }
    }

    /**
     * True while this app's device admin is active, whether or not it also owns the device or a
     * profile.
     */
    public static boolean isAdminMode(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return null != devicePolicyManager
                && devicePolicyManager.isAdminActive(DeepFreezeAdminReceiver.getAdminComponent(context));
    }

    /**
     * Grants this app the permission PermissionUtils.hasPermission checks, which only a device
     * or profile owner may do without asking the user, and then sends the device info again
     * with the values the permission opens up. Failures are logged and swallowed.
     */
    public static void requestPermission(Context context) {
        try {
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // setPermissionGrantState exists only from API 23, so older devices skip the grant
            // entirely.
            if (null != mDPM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ComponentName adminReceiver = DeepFreezeAdminReceiver.getAdminComponent(context);
                // The device info is sent again only when the platform confirms the grant, so a
                // refused grant triggers no resend.
                if (mDPM.setPermissionGrantState(adminReceiver, context.getPackageName(), Manifest.permission.READ_PHONE_STATE,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                    DeviceInfoHelper.requestUpdate(context, 1);
                }
            }
        } catch (Throwable t) {
            MdmHelper.logError("DFMDM", t.getMessage(), t);
        }
    }

    /**
     * Lifts the restrictions that would block installing the app's own update.
     */
    public static void prepareSelfUpdate(Context context) {
        // clearUnknownSourcesRestriction logs its own failures, so an error there does not stop
        // the second clear from running.
        clearUnknownSourcesRestriction(context);
        MdmHelper.clearNoInstallRestriction(context);
    }

    public static boolean isNougatOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }
}

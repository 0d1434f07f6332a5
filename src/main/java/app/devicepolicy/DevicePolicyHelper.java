/*
 * Wraps DevicePolicyManager calls made for the app's admin component: relaxing the password rules
 * and resetting the password, wiping and locking the device, reading and setting affiliation ids,
 * checking the factory-reset restriction, registering a reset-password token and setting a system
 * update policy. Each method fetches the manager and the admin component from the stored context
 * on every call, so the context is the only shared state. The bytes from getResetToken are both
 * registered in createResetPasswordIntent and presented in resetPasswordUsingToken. On O and
 * later, resetPasswordToDefault can only succeed after that token has been registered and
 * activated. Some methods catch and log failures; others let exceptions from the manager reach the
 * caller.
 */
package app.devicepolicy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.UserManager;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import app.policy.DevicePolicyApplier;
import app.policy.KnoxPolicyHelper;
import app.policy2.DeviceSettings;

public class DevicePolicyHelper {

    /**
     * Every method reaches its system services and the admin component through this context.
     */
    private Context context;

    public DevicePolicyHelper(Context context) {
        this.context = context;
    }

    /**
     * Decodes the token text as Base64; if it is not valid Base64, the IllegalArgumentException
     * branch uses the UTF-8 bytes of the same text instead. Either way the result is never null,
     * and each call yields the same bytes, which the register and reset paths rely on.
     */
    private byte[] getResetToken() {
        byte[] resetToken;
        try {
            resetToken = Base64.getDecoder().decode("@RESET_TOKEN_PLACEHOLDER_VALUE@@");
        } catch (IllegalArgumentException e) {
            resetToken = "@RESET_TOKEN_PLACEHOLDER_VALUE@@".getBytes(StandardCharsets.UTF_8);
        }
        return resetToken;
    }

    /**
     * Succeeds only if these bytes match the token registered in createResetPasswordIntent and
     * that token has been activated; otherwise resetPasswordWithToken returns false. The final 0
     * passes no reset flags.
     */
    @TargetApi(VERSION_CODES.O)
    private boolean resetPasswordUsingToken(DevicePolicyManager manager, ComponentName adminComponent, String newPassword) {
        byte[] passwordTokenBytes = getResetToken();
        return passwordTokenBytes != null && manager.resetPasswordWithToken(adminComponent, newPassword, passwordTokenBytes, 0);
    }

    /**
     * Reset password
     */
    boolean resetPasswordToDefault() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = DeepFreezeAdminReceiver.getAdminComponent(context);
        int sdk = VERSION.SDK_INT;
        // From R on, the quality is set to COMPLEX and its per-class minimums are zeroed by the
        // calls below; earlier releases get UNSPECIFIED, which asks for nothing.
        dpm.setPasswordQuality(adminComponent, sdk >= VERSION_CODES.R ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        // In this call and the seven below, 0 means no limit: no wipe after failed attempts, no
        // lock timeout, no history, no expiry, no minimum length, and no minimum of digits, symbols
        // or uppercase letters (COMPLEX asks for a digit and a symbol by default).
        dpm.setMaximumFailedPasswordsForWipe(adminComponent, 0);
        dpm.setMaximumTimeToLock(adminComponent, 0);
        dpm.setPasswordHistoryLength(adminComponent, 0);
        dpm.setPasswordExpirationTimeout(adminComponent, 0);
        dpm.setPasswordMinimumLength(adminComponent, 0);
        dpm.setPasswordMinimumNumeric(adminComponent, 0);
        dpm.setPasswordMinimumSymbols(adminComponent, 0);
        dpm.setPasswordMinimumUpperCase(adminComponent, 0);

        String defaultPassword = "welcome";

        // From O on, the password is changed through the registered token; earlier releases use
        // resetPassword with no flags. In both cases the return value is whether the platform
        // accepted the new password.
        if (sdk >= VERSION_CODES.O) {
            return resetPasswordUsingToken(dpm, adminComponent, defaultPassword);
        } else {
            return dpm.resetPassword(defaultPassword, 0);
        }
    }

    /**
     * Clears the uninstall-apps user restriction. The given list is not used.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    void clearUninstallBlockPolicy(String[] uninstallBlockList) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            String key = UserManager.DISALLOW_UNINSTALL_APPS;
            ComponentName compName = DeepFreezeAdminReceiver.getAdminComponent(context);
            // Any exception, such as a SecurityException when the app is not an owner, is logged
            // and not rethrown, so callers cannot tell whether the restriction was cleared.
            dpm.clearUserRestriction(compName, key);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DPMUtility::clearUnistallBlockPolicy", e);
        }
    }
    /**
     * Wipe device.
     * Clears the factory reset restriction first and, if requested,
     * waits a few seconds before wiping.
     */
    @TargetApi(VERSION_CODES.FROYO)
    public void wipeDevice(boolean delayBeforeWipe) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName compName = DeepFreezeAdminReceiver.getAdminComponent(context);
        try {
            // The restriction is cleared before wiping. If the app lacks the rights to clear it,
            // the SecurityException is logged and the wipe still goes ahead.
            dpm.clearUserRestriction(compName, UserManager.DISALLOW_FACTORY_RESET);
        } catch (SecurityException se) {
            MdmHelper.logMessage("DFMDM", "DISALLOW_FACTORY_RESET: " + se.getMessage());
        }
        // This one check decides both whether the vendor policy helper is consulted and which wipe
        // flags are passed.
        boolean isDeviceOwner = dpm.isDeviceOwnerApp(context.getPackageName());
        if(isDeviceOwner) {
            // Catching Throwable means a missing vendor SDK class or any failure inside it never
            // stops the wipe that follows.
            try {
                KnoxPolicyHelper knoxPolicyHelper = new KnoxPolicyHelper(context);
                if (knoxPolicyHelper.isAdminActive() && knoxPolicyHelper.isKnoxActive()) {
                    knoxPolicyHelper.isPowerOffAllowed();
                }
            } catch (NoClassDefFoundError ne) {
                MdmHelper.logMessage("DFMDM", "NoClassDefFoundError KNOX SDK NOT SUPPORTED: " + ne.getMessage());
            } catch (Exception e) {
                MdmHelper.logMessage("DFMDM", "Exception KNOX SDK NOT SUPPORTED: " + e.getMessage());
            } catch (Throwable e) {
                MdmHelper.logMessage("DFMDM", "Throwable KNOX SDK NOT SUPPORTED: " + e.getMessage());
            }
        }

        if(delayBeforeWipe) {
            try {
                // A 3000 ms wait is three seconds; an interrupt only ends the wait early, and the
                // wipe still runs.
                Thread.sleep(3000);
            } catch(InterruptedException efa) {
                efa.printStackTrace();
            }
        }

        if(isDeviceOwner) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                // Only a device owner on LOLLIPOP_MR1 or later also erases factory reset
                // protection data; every other case passes 0, meaning no extra wipe flags.
                dpm.wipeData(DevicePolicyManager.WIPE_RESET_PROTECTION_DATA);

            } else {
                dpm.wipeData(0);
            }
        } else {
            dpm.wipeData(0);
        }
    }

    @TargetApi(VERSION_CODES.O_MR1)
    public Set<String> fetchAffiliationIds() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName compName = DeepFreezeAdminReceiver.getAdminComponent(context);
        // The set reported by the platform is logged and returned to the caller as is.
        Set<String> affiliationIds = dpm.getAffiliationIds(compName);
        MdmHelper.logMessage("DFMDM", "getAffiliationIds(): " + affiliationIds);
        return affiliationIds;
    }

    @SuppressLint("NewApi")
    public boolean isFactoryResetAllowed(){
        boolean result = false;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            Object value = null;
            // On N and later, the restrictions are read through the manager for this admin; before
            // N, they come from UserManager for the current user. In both bundles the value is a
            // Boolean when present.
            if(Build.VERSION.SDK_INT >= VERSION_CODES.N) {
                ComponentName compName = DeepFreezeAdminReceiver.getAdminComponent(context);
                if (dpm != null) {
                    value = dpm.getUserRestrictions(compName).get(UserManager.DISALLOW_FACTORY_RESET);
                    MdmHelper.logMessage("DFMDM", "DISALLOW_FACTORY_RESET: " + value);
                }
            } else {
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                if(um != null) {
                    value = um.getUserRestrictions().get(UserManager.DISALLOW_FACTORY_RESET);
                    MdmHelper.logMessage("DFMDM", "DISALLOW_FACTORY_RESET: " + value);
                }
            }

            // A missing key or false counts as allowed. Example: the restriction is set, so value
            // is true, !true is false and result stays false. A null service leaves value null, so
            // the result is true; any exception leaves it false.
            if (value == null || !(Boolean) value) {
                result = true;
            }

        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DISALLOW_FACTORY_RESET: ",  e);
        }

        return result;
    }

    @TargetApi(VERSION_CODES.O_MR1)
    public void applyAffiliationIds(Set<String> affiliationIds) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        MdmHelper.logMessage("DFMDM", "setAffiliationIds(" + affiliationIds + ")");
        ComponentName compName = DeepFreezeAdminReceiver.getAdminComponent(context);
        // The given set replaces the admin's current affiliation ids; it is logged before the
        // call.
        dpm.setAffiliationIds(compName, affiliationIds);
    }

    @TargetApi(VERSION_CODES.FROYO)
    void lockDevice() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            dpm.lockNow();
            ComponentName compName = DeepFreezeAdminReceiver.getAdminComponent(context);
            // On N and later, a profile owner also locks through the parent profile instance, so
            // the device as a whole is locked and not only the profile.
            if(Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                if(dpm.isProfileOwnerApp(compName.getPackageName())) {
                    DevicePolicyManager managedDpm = dpm.getParentProfileInstance(compName);
                    managedDpm.lockNow();
                }
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DPMUtility::setDeviceLock", e);
        }
    }

    /**
     * Registers the reset token when it is not yet active and returns an intent for the user to
     * confirm the current credential. Returns null below O, when the token is already active or
     * when a service is missing; the intent itself is null when no secure lock is set.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    public Intent createResetPasswordIntent() {
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Reset password tokens exist from O on; below it there is no intent to return.
        if (mDPM != null && VERSION.SDK_INT >= VERSION_CODES.O) {
            ComponentName deviceAdmin = DeepFreezeAdminReceiver.getAdminComponent(context);

            if (!mDPM.isResetPasswordTokenActive(deviceAdmin)) {
                // This registers the same bytes that resetPasswordUsingToken later presents. While
                // the token stays inactive, every call registers it again and returns a fresh
                // confirmation intent.
                mDPM.setResetPasswordToken(deviceAdmin, getResetToken());
                MdmHelper.logMessage("DFMDM", "Password token not activated...");
                KeyguardManager mKM =
                        context.getSystemService(KeyguardManager.class);
                if (mKM != null) {
                    return mKM.createConfirmDeviceCredentialIntent(null, null);
                }
            } else {
                MdmHelper.logMessage("DFMDM", "Password token is active...");
            }
        }
        return null;
    }

    @TargetApi(VERSION_CODES.M)
    public boolean setAutomaticUpdatePolicy() {
        // Starting at true means a null manager reports success without setting any policy; only
        // an exception turns the result false.
        boolean result = true;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                // The automatic install policy has system updates installed as soon as they are
                // available.
                SystemUpdatePolicy  sysupdatepolicy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                ComponentName compName = DeepFreezeAdminReceiver.getAdminComponent(context);
                dpm.setSystemUpdatePolicy(compName, sysupdatepolicy);
            }
        } catch (Exception e) {
            MdmHelper.logMessage("DFMDM", "setSystemUpdatePolicy: createAutomaticInstallPolicy: " + e.getMessage());
            result = false;
        }
        return result;
    }

    public void applyPolicy(DeviceSettings deviceSettings) {
        // A new applier is built for each call and handed the settings unchanged.
        DevicePolicyApplier devicePolicyApplier = new DevicePolicyApplier(context);
        devicePolicyApplier.applyPolicy(deviceSettings);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    void clearUninstallRestriction() {
        // Passing null is fine because clearUninstallBlockPolicy ignores its list.
        clearUninstallBlockPolicy(null);
    }
}

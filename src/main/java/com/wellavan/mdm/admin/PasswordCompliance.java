/*
 * Decides whether the current device and work-profile passwords satisfy passcode policies stored
 * as JSON in SettingsStore, and records the min length in force when a password changes. Each
 * check combines the policy manager's isActivePasswordSufficient with a length test on API 26+.
 * That test requires that the policy's min length not exceed the length saved by
 * updateCurrentPasscodeLength at the last password change. After a change under a 4-character
 * policy the saved value is 4, so raising the policy to 6 makes the check fail until the next
 * change saves 6.
 */
package com.wellavan.mdm.admin;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.devicepolicy.SettingsStore;
import app.devicepolicy.MdmHelper;

import app.policy2.PasscodePolicy;

public class PasswordCompliance {

    /**
     * Returns null when the stored string is null or empty, which callers treat as no passcode
     * requirement.
     */
    private static PasscodePolicy loadPasscodeJson(SettingsStore settingsStore, String key) {
        PasscodePolicy passcodePolicy = null;
        String passcodeJson = settingsStore.getString(key);
        if (!TextUtils.isEmpty(passcodeJson)) {
            MdmHelper.logVerbose("DFMDM", String.format("%s password JSON from prefs: " +
                    "%s", key, passcodeJson));
            passcodePolicy = new PasscodePolicy().parse(passcodeJson);
        }
        return passcodePolicy;
    }

    /**
     * True when the device has a secure lock screen (PIN, pattern or password).
     */
    public static boolean isPasswordSet(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        // A null keyguard service is reported as no secure lock.
        if (keyguardManager == null)
            return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? keyguardManager.isDeviceSecure()
                : keyguardManager.isKeyguardSecure();
    }

    /**
     * True when both the device password and, for a profile owner, the profile password meet the
     * stored passcode policies.
     */
    public static boolean isPasswordSufficient(Context context) {
        return isDevicePasswordCompliant(context) && isProfilePasswordCompliant(context);
    }

    public static boolean isDevicePasswordCompliant(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // A profile owner on API 24+ checks the parent profile, so the device lock screen is
        // measured rather than the work profile. A null manager returns false, and any other owner
        // uses its own manager.
        if (devicePolicyManager != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            MdmHelper.logVerbose("DFMDM", "is a profile owner app." +
                    " Going to retrieve parent instance to check device compliance...");
            devicePolicyManager = devicePolicyManager.getParentProfileInstance
                    (DeepFreezeAdminReceiver.getAdminComponent(context));
        } else if (null == devicePolicyManager)
            return false;

        SettingsStore settingsStore = new SettingsStore(context);
        PasscodePolicy devicePasscodePolicy = loadDevicePasscode(settingsStore);
        boolean compliant = false;
        // Compliant unless a stored policy requires a passcode and the active password is
        // insufficient; with no stored policy this counts as compliant.
        if (devicePasscodePolicy != null && devicePasscodePolicy.isRequirePasscode() &&
                !devicePolicyManager.isActivePasswordSufficient()) {
            compliant = false;
        } else {
            compliant = true;
            MdmHelper.logVerbose("DFMDM", "Device password is compliant.");
        }

        /**
         Check if min passcode length requirement is met
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                devicePasscodePolicy != null && devicePasscodePolicy.isRequirePasscode() &&
                devicePasscodePolicy.getMinLength() > getPasscodeMinLength(settingsStore, "com.wellavan.mdm.prefs.DevicePasscodeLength")) {
            // Reached when the policy's min length exceeds the saved length. That length defaults
            // to 0, so any positive requirement fails until a password change stores it.
            compliant = false;
            MdmHelper.logVerbose("DFMDM", "Device password is not compliant as does not meet" +
                    " the min passcode length requirement.");
        }

        return compliant;
    }

    public static boolean isProfilePasswordCompliant(Context context) {

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean compliant = false;

        // Anything other than a profile owner on API 24+ returns true without checks. Otherwise
        // the profile's own manager is used, not the parent.
        if (devicePolicyManager != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            MdmHelper.logVerbose("DFMDM", "is a profile owner app." +
                    " Going to check profile password compliance...");
            compliant = true;
            SettingsStore settingsStore = new SettingsStore(context);
            PasscodePolicy profilePasscodePolicy = loadProfilePasscode(settingsStore);
            // Same rule as the device check, applied to the profile policy and the profile's
            // active password.
            if (profilePasscodePolicy != null && profilePasscodePolicy.isRequirePasscode() &&
                    !devicePolicyManager.isActivePasswordSufficient()) {
                compliant = false;
            } else {
                MdmHelper.logVerbose("DFMDM", "Profile password is compliant.");
            }

            /**
             Check if min passcode length requirement is met. Only applicable on Oreo and later
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    profilePasscodePolicy != null && profilePasscodePolicy.isRequirePasscode() &&
                    profilePasscodePolicy.getMinLength() > getPasscodeMinLength(settingsStore,
                            "com.wellavan.mdm.prefs.ProfilePasscodeLength")) {
                // Fails when the profile policy's min length exceeds the profile length saved at
                // the last change, e.g. policy 6 against a saved 4.
                compliant = false;
                MdmHelper.logVerbose("DFMDM", "Profile password is not compliant as does not meet" +
                        " the min passcode length requirement.");
            }
        } else
            return true;

        return compliant;
    }

    /**
     * Saves last applied min passcode length to shared preferences for
     * specific passcode key.
     */
    static void updateCurrentPasscodeLength(SettingsStore settingsStore,
                                            String prefKey) {
        MdmHelper.logVerbose("DFMDM", "Inside updateCurrentPasscodeLength, key" +
                ": " +prefKey);
        PasscodePolicy passcodePolicy;
        // The key is matched ignoring case. Any other key, including the profile length key,
        // selects the profile policy.
        if (prefKey.equalsIgnoreCase("com.wellavan.mdm.prefs.DevicePasscodeLength")) {
            passcodePolicy = loadDevicePasscode(settingsStore);
        } else {
            passcodePolicy = loadProfilePasscode(settingsStore);
        }
        // Nothing is saved when no policy exists or it does not require a passcode, so the
        // previously saved length stays.
        if (passcodePolicy != null && passcodePolicy.isRequirePasscode()) {
            MdmHelper.logVerbose("DFMDM", "Going to update last applied passcode min " +
                    "length..." + passcodePolicy.getMinLength());
            settingsStore.saveInt(prefKey,
                    passcodePolicy.getMinLength());
        }
    }
    private static PasscodePolicy loadDevicePasscode(SettingsStore settingsStore) {
        return loadPasscodeJson(settingsStore, "com.wellavan.mdm.prefs.DevicePasscode");
    }

    private static int getPasscodeMinLength(SettingsStore settingsStore, String key) {
        // Returns 0 when no length has been saved under the key.
        return settingsStore.getInt(key, 0);
    }
    private static PasscodePolicy loadProfilePasscode(SettingsStore settingsStore) {
        return loadPasscodeJson(settingsStore, "com.wellavan.mdm.prefs.ProfilePasscode");
    }
}

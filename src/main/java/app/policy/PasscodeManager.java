/*
 * Turns a PasscodePolicy into DevicePolicyManager password rules for the work profile and for the
 * device, then reschedules or cancels the compliance alarms. applyPolicies is the entry point: it
 * handles the profile policy first, then the device policy, saving each as raw JSON in
 * SettingsStore before applyPasscodeRules sets quality, length, history, expiry, wipe threshold
 * and lock timeout. For a profile owner on Android N and later, device rules reach the parent
 * profile by swapping the shared mDevicePolicyManager field for the duration of that call. A
 * broadcast to the admin receiver then signals that requirements changed.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.wellavan.mdm.DeepFreezeMDM;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.receivers.CompilanceEnforcementReceiver;
import com.wellavan.mdm.receivers.RobustCompilianceCheckReceiver;

import app.devicepolicy.SettingsStore;
import app.devicepolicy.MdmHelper;

import app.policy2.PasscodePolicy;

class PasscodeManager {

	private Context mContext;

	/**
	 * Swapped for the parent-profile instance while applyDevicePasscode runs, so
	 * applyPasscodeRules and clearPasswordSettings act on whichever instance this field holds at
	 * the time.
	 */
	private DevicePolicyManager mDevicePolicyManager;

	private ComponentName mAdminComponent;

	PasscodeManager(Context context, boolean knoxSupported) {
		mContext = context;
		mDevicePolicyManager = (DevicePolicyManager) mContext
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mAdminComponent = DeepFreezeAdminReceiver.getAdminComponent(mContext);
	}

	/**
	 * Saves the policy JSON before any rule is applied, so it is stored even if a later step
	 * fails; on N and later, when this app is profile owner, the rules go to the parent profile
	 * and so govern the whole device.
	 */
	private void applyDevicePasscode(SettingsStore prefs,
									 PasscodePolicy devicePasscode) {


		prefs.saveString("com.wellavan.mdm.prefs.DevicePasscode",
				devicePasscode.getRawJson());

		MdmHelper.logInfo("DFMDM", "Applying device passcode policies...");

        DevicePolicyManager ownInstance = mDevicePolicyManager;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            // A profile owner sets device passcode rules on the parent profile
            if (mDevicePolicyManager
                    .isProfileOwnerApp(mAdminComponent.getPackageName())) {
                MdmHelper.logInfo("DFMDM", "Applying device passcode policies for profile owner...");
                // Until the rules below are applied, every call on mDevicePolicyManager in this
                // object goes to the parent profile instance; the own instance is then restored.
                mDevicePolicyManager = mDevicePolicyManager
                        .getParentProfileInstance(mAdminComponent);
            }
        }

		applyPasscodeRules(devicePasscode);
		mDevicePolicyManager = ownInstance;
	}

	private void applyPasscodeRules(PasscodePolicy policy) {

		MdmHelper.logInfo("DFMDM", "Applying passcode policies...");

		// A policy that does not require a passcode resets every rule to its unrestricted value
		// and skips all the steps below.
		if (!policy.isRequirePasscode()) {

			MdmHelper.logInfo("DFMDM", "Clearing passcode policies...");

			clearPasswordSettings(mDevicePolicyManager,
					DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

			return;
		}

		// The setPasswordQuality calls run in sequence and each replaces the last, so the final
		// quality is COMPLEX when simple passcodes are not allowed, otherwise ALPHANUMERIC or
		// SOMETHING; the BIOMETRIC_WEAK value is always overwritten by the branch that follows.
		try {
			mDevicePolicyManager.setPasswordQuality(mAdminComponent,
					DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK);
		} catch (SecurityException exception) {

			MdmHelper.logError("DFMDM", "Exception in PasscodeManager",
					exception);
		}

		if (policy.isRequireAlphaNumeric()) {

			MdmHelper.logInfo("DFMDM", "Requiring a Alphanumeric passcode...");

			mDevicePolicyManager.setPasswordQuality(mAdminComponent,
					DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
		} else {
			MdmHelper.logInfo("DFMDM", "Not Requiring a Alphanumeric passcode...");

			mDevicePolicyManager.setPasswordQuality(mAdminComponent,
					DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
		}

		// COMPLEX quality is paired with at least one symbol and one uppercase letter; when simple
		// passcodes are allowed those minimums are not touched here.
		if (!policy.isAllowSimple()) {
			MdmHelper.logInfo(
					"DFMDM",
					"Requires a complex passcode with atleast one uppercase and a"
							+ "one symbol...");
			mDevicePolicyManager.setPasswordQuality(mAdminComponent,
					DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);

			mDevicePolicyManager.setPasswordMinimumSymbols(mAdminComponent,
					1);

			mDevicePolicyManager.setPasswordMinimumUpperCase(
					mAdminComponent, 1);
		}

		MdmHelper.logInfo("DFMDM",
				"Requires a min password length of " + policy.getMinLength());

		mDevicePolicyManager.setPasswordMinimumLength(mAdminComponent,
				policy.getMinLength());

		MdmHelper.logInfo("DFMDM",
				"Requires a password age in days - " + policy.getMaxPasscodeAgeInDays());

		// Days become milliseconds in long arithmetic because 24L promotes the product: 30 days
		// gives 30 × 86,400,000 = 2,592,000,000 ms, more than an int can hold.
		mDevicePolicyManager.setPasswordExpirationTimeout(mAdminComponent,
				(policy.getMaxPasscodeAgeInDays() * 24L * 60 * 60 * 1000));

		MdmHelper.logInfo(
				"DFMDM",
				"Requires a Passcode History - "
						+ policy.getPasscodeHistory());
		mDevicePolicyManager.setPasswordHistoryLength(mAdminComponent,
				policy.getPasscodeHistory());

		MdmHelper.logInfo("DFMDM", "Requires a password age in days - " + policy.getMaxPasscodeAgeInDays());

		mDevicePolicyManager.setMaximumFailedPasswordsForWipe(mAdminComponent,
				policy.getMaxFailedAttempts());

		// Inactivity is given in minutes, so 5 becomes 300,000 ms; a value of 0 is not passed on
		// as no limit but becomes 24 hours, 86,400,000 ms, which still fits in int arithmetic.
		try {
			long maxInactivity = policy.getMaxInactivity();
			long milli;
			if (maxInactivity != 0) {
				milli = maxInactivity * 1000 * 60;
			} else {
				milli = 1000 * 60 * 60 * 24;
			}

			mDevicePolicyManager.setMaximumTimeToLock(mAdminComponent, milli);
		} catch (SecurityException exception) {
			MdmHelper.logError("DFMDM", "Exception in PasscodeManager",
					exception);
		}

	}

	/**
	 * Runs only on N and later for a profile owner; otherwise nothing is saved or applied, and
	 * unlike the device path it uses the app's own DevicePolicyManager instance.
	 */
	private void applyProfilePasscode(SettingsStore prefs,
			PasscodePolicy profilePasscode) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
				&& mDevicePolicyManager.isProfileOwnerApp(mAdminComponent
						.getPackageName())) {

			prefs.saveString("com.wellavan.mdm.prefs.ProfilePasscode",
					profilePasscode.getRawJson());

			MdmHelper.logInfo("DFMDM", "Applying profile passcode policies...");

			applyPasscodeRules(profilePasscode);
		}
	}

	/**
	 * Every reset sits in one try block, so a SecurityException on any call skips the remaining
	 * resets and is only logged.
	 */
	private void clearPasswordSettings(
			DevicePolicyManager devicePolicyManager, int passwordQuality) {
		try {

			devicePolicyManager.setPasswordQuality(mAdminComponent,
					passwordQuality);

			// No wipe after failed passcode attempts
			devicePolicyManager.setMaximumFailedPasswordsForWipe(
					mAdminComponent, 0);

			// No inactivity lock timeout
			devicePolicyManager.setMaximumTimeToLock(mAdminComponent, 0);

			// No passcode history
			devicePolicyManager.setPasswordHistoryLength(mAdminComponent, 0);

			// No passcode expiration
			devicePolicyManager.setPasswordExpirationTimeout(
					mAdminComponent, 0);

			// No minimum passcode length
			devicePolicyManager.setPasswordMinimumLength(mAdminComponent, 0);

			// Re-enable all keyguard features
			devicePolicyManager.setKeyguardDisabledFeatures(mAdminComponent,
					0);
		} catch (SecurityException exception) {
			MdmHelper.logError("DFMDM", "Exception in clearPasswordSettings",
					exception);
		}
	}

	/**
	 * Either argument may be null and is then skipped; when both are given, the device policy's
	 * grace period overwrites the profile's, while requirePasscode is true if either policy
	 * requires one.
	 */
	void applyPolicies(PasscodePolicy profilePasscode,
			PasscodePolicy devicePasscode) {

		final SettingsStore prefs = new SettingsStore(mContext);

		boolean requirePasscode = false;
		int time = 0;


		if (profilePasscode != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

			applyProfilePasscode(prefs, profilePasscode);
			requirePasscode = profilePasscode.isRequirePasscode();
			time = profilePasscode.getGracePeriod();
			prefs.setPasswordGracePeriod(time);
		}

		if (devicePasscode != null) {

			applyDevicePasscode(prefs, devicePasscode);

			requirePasscode = requirePasscode
					|| devicePasscode.isRequirePasscode();
			time = devicePasscode.getGracePeriod();
			prefs.setPasswordGracePeriod(time);
		}

		DeepFreezeMDM.getInstance().setEnrolled(false);
		DeepFreezeMDM.getInstance().setInitialized(false);

		boolean show = requirePasscode;

		sendPasswordChangedBroadcast();

		// The grace period is in minutes: 10 schedules the timeout alarm at 600,000 ms and the
		// follow-up check five minutes later at 900,000 ms; without a required passcode both
		// alarms are cancelled and notifications cleared.
		if (show) {

			CompilanceEnforcementReceiver
					.scheduleTimeoutAlarm(mContext, time * 60000L);

			RobustCompilianceCheckReceiver.scheduleAlarm(mContext, (time + 5)
					* 60000L);

		} else {

			CompilanceEnforcementReceiver.cancelTimeoutAlarm(mContext);

			RobustCompilianceCheckReceiver.cancelAlarm(mContext);

			DeepFreezeAdminReceiver.clearAllNotifications(mContext);

		}
	}

	/**
	 * setComponent makes the intent explicit, so only the app's own admin receiver gets it, with
	 * the force-display extra set to true.
	 */
	private void sendPasswordChangedBroadcast() {
		final Intent intent = new Intent(
				"com.wellavan.mdm.admin.PASSWORD_REQUIREMENTS_CHANGED");

		intent.setComponent(mAdminComponent);

		intent.putExtra("com.wellavan.mdm.extra.FORCEDISPLAYNOTIFICATION",
				true);

		mContext.sendBroadcast(intent);
	}


}

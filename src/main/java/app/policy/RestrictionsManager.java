/*
 * Applies a Restrictions policy to the device through DevicePolicyManager user restrictions, app
 * hiding, global settings and, on Knox devices, the Samsung Knox API. applyRestrictions is the
 * entry point: it returns false at once if the admin is inactive, enables a system camera app once
 * for a device owner, then applies the common set through applyRestrictionSet and the SafeV2 set
 * through applyUsbPolicy before storing the policy JSON. The setters catch and log
 * SecurityException themselves, so one refused restriction does not stop the rest. knoxSupported
 * and deviceOwner are fixed at construction and choose which branches the setters take.
 */
package app.policy;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings.Global;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.services.EnableOrUpdateAppsService;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import app.devicepolicy.SettingsStore;
import app.devicepolicy.MdmHelper;

import java.util.Locale;

import app.policy2.Restrictions;

public class RestrictionsManager {
	private UserManager userManager;

	private Context mContext;

	/**
	 * Chooses between the DevicePolicyManager path and the Knox path in applyUsbPolicy and
	 * allowBluetooth.
	 */
	private boolean knoxSupported = false;
	
	/**
	 * Read once in the constructor from the app's package name; the setters use this cached value
	 * rather than asking again.
	 */
	private boolean deviceOwner = false;
	
	/**
	 * Mirrors the last value given to allowAppUninstall; it is set before the restriction call, so
	 * it holds the requested value even if that call throws.
	 */
	public boolean appUninstallAllowed = true;

	private DevicePolicyManager mDevicePolicyManager;

	private ComponentName mAdminComponent;

	public RestrictionsManager(Context context, boolean isKnoxSupported) {
		mContext = context;
		mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
		mAdminComponent = DeepFreezeAdminReceiver.getAdminComponent(mContext);
		
		knoxSupported = isKnoxSupported;
		
		deviceOwner = mDevicePolicyManager.isDeviceOwnerApp(mContext.getPackageName());
		MdmHelper.logWarning("DFMDM", String.format(Locale.ENGLISH,
				"RestrictionsManager ctor() initialized with isDeviceOwner = %s and isKnoxSupported=%s",
				Boolean.toString(deviceOwner), Boolean.toString(isKnoxSupported)));
	}

	/**
	 * Returns true unless a call throws something other than the SecurityException it handles,
	 * which the caller then catches. The debugging and location helpers called here clear their
	 * restrictions whatever the policy holds, and the Play Store flag goes to a method with an
	 * empty body.
	 */
	private boolean applyRestrictionSet(Restrictions.CommonRestrictions restrictions) {
		applyPermissionPolicy(restrictions.getDefaultAppsPermission());
		allowCamera(restrictions.isCamera());
		allowMicrophone(restrictions.isMicrophone());
		allowScreenCapture(restrictions.isScreenCapture());

		allowNonMarketAppInstall(restrictions.isInstallNonMarketApp());
		allowAddingAccounts(restrictions.isAddingAccount());
		allowAppInstall(restrictions.isInstallApp());
		allowAppUninstall(restrictions.isUninstall());
		enforceStorageEncryption(restrictions.isEnforceStorageEncryption());
		allowFactoryReset(restrictions.isRestoreFactorySetting());
		allowDateTimeChange(restrictions.isChangeDateTime());
		placeholder(restrictions.isPlayStoreAccess());
		allowYouTube(restrictions.isYoutube());
		allowGoogleMaps(restrictions.isGoogleMap());
		allowGmail(restrictions.isGmail());
		allowMdmProvisionedWiFiOnly(restrictions.isMdmProvisionedWifi());
		allowBluetooth(restrictions.isBluetooth());
		disallowDebuggingFeatures();
		disallowCrossProfileCopyPaste();
		disallowShareLocation();
		return true;
	}
	
	/**
	 * Returns true when the branch for this device runs to its end. Without Knox, the USB, storage
	 * and device-owner global-setting steps each have their own SecurityException handler, and any
	 * other exception leaves the result false. With Knox, physical media is only ever unblocked
	 * here, never blocked, and KnoxPolicyHelper applies the rest; a Throwable from that branch is
	 * logged and also leaves false.
	 */
	private boolean applyUsbPolicy(Restrictions.SafeV2Restrictions restrictions) {
		boolean retValue = false;

		if (knoxSupported == false) {

			try {
				try {
					if (restrictions.isUseUsb()) {
						mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
						MdmHelper.logInfo("DFMDM", "clearing usb permission DISALLOW_USB_FILE_TRANSFER");
					} else {
						MdmHelper.logInfo("DFMDM", "adding usb permission restrictions DISALLOW_USB_FILE_TRANSFER");
						mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
					}
				} catch (SecurityException exception) {
					MdmHelper.logMessage("DFMDM", "isAllowUsb: use of usb" + exception.getMessage());
				}

				try {
					if (restrictions.isUsbStorageDevice()) {
						MdmHelper.logInfo("DFMDM", "clearing usb storage restrictions DISALLOW_MOUNT_PHYSICAL_MEDIA");
						mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
					} else {
						MdmHelper.logInfo("DFMDM", "adding usb storage restrictions DISALLOW_MOUNT_PHYSICAL_MEDIA");
						mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
					}
				} catch (SecurityException exception) {
					MdmHelper.logMessage("DFMDM", "isAllowUsbStorage: " + exception.getMessage());
				}
				
				// setGlobalSetting needs a device owner, so a profile owner skips the airplane
				// mode and mass storage steps.
				if (deviceOwner) {
					try {
						// Allowing airplane mode leaves it to the user; disallowing turns it off.
						if (!restrictions.isAirplaneMode()) {
							mDevicePolicyManager.setGlobalSetting(mAdminComponent, Global.AIRPLANE_MODE_ON, "0");
						}
					} catch (SecurityException exception) {
						MdmHelper.logMessage("DFMDM", "isAllowAirplaneMode: " + exception.getMessage());
					}

					try {
						if (restrictions.isUsbStorageDevice()) {
							MdmHelper.logInfo("DFMDM", "clearing usb storage restrictions USB_MASS_STORAGE_ENABLED");
							mDevicePolicyManager.setGlobalSetting(mAdminComponent, Global.USB_MASS_STORAGE_ENABLED, "1");
						} else {
							MdmHelper.logInfo("DFMDM", "adding usb storage restrictions USB_MASS_STORAGE_ENABLED");
							mDevicePolicyManager.setGlobalSetting(mAdminComponent, Global.USB_MASS_STORAGE_ENABLED, "0");
						}
					} catch (SecurityException exception) {
						MdmHelper.logMessage("DFMDM", "isAllowUsbStorage USB_MASS_STORAGE_ENABLED: "
								+ exception.getMessage());
					}
				}

				retValue = true;
			} catch (Exception exception) {
				// retValue stays false
			}

		}

		// Check the KNOX device specific components
		try {
			if (knoxSupported) {

				try {
					// Either storage or SD being allowed lifts the mount restriction; when both
					// are disallowed nothing is added here.
					if (restrictions.isUsbStorageDevice() || restrictions.isUseSd()) {
						mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
					}
				} catch (SecurityException exception) {
					MdmHelper.logMessage("DFMDM", "DISALLOW_MOUNT_PHYSICAL_MEDIA: " + exception.getMessage());
				}
				KnoxPolicyHelper knox = new KnoxPolicyHelper(mContext);
				knox.applyPolicies(restrictions);
				retValue = true;
			}
		} catch (Throwable e) {
			MdmHelper.logError("DFMDM", "Throwable - KNOX-1", e);
		}

		return retValue;

	}

	@SuppressLint("NewApi")
	private void allowAppInstall(boolean isAllowed) {

		try {
			if (isAllowed) {
				mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_INSTALL_APPS);
			} else {
				mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_INSTALL_APPS);
			}
		} catch (SecurityException exception) {
			MdmHelper.logMessage("DFMDM", "AllowAppInstall"
					+ exception.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowAppUninstall(boolean isAllowed) {

		try {
			appUninstallAllowed = isAllowed;

			if (isAllowed) {
				mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
			} else {
				mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
			}
		} catch (SecurityException exception) {
			MdmHelper.logMessage("DFMDM", "AllowAppUninstall"
					+ exception.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowCamera(boolean isAllowed) {
		try {

			/*
			 * Device Policy Manager takes the inverse of the allowed flag:
			 * the camera is disabled when it is not allowed.
			 */
			boolean wasAllowed = !mDevicePolicyManager
					.getCameraDisabled(mAdminComponent);

			// Reads the current state and calls the setter only on a change: camera now disabled
			// (wasAllowed false) with isAllowed true sets disabled to false, while equal values
			// make no call.
			if (isAllowed != wasAllowed) {
				mDevicePolicyManager.setCameraDisabled(mAdminComponent,
						!isAllowed);
			}
		} catch (SecurityException exception) {
			MdmHelper.logMessage("DFMDM", "AllowCamera"
					+ exception.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowMicrophone(boolean isAllowed) {
		try {
			if (isAllowed) {
				mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_UNMUTE_MICROPHONE);
			} else {
				mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_UNMUTE_MICROPHONE);
			}
		} catch (SecurityException exception) {
			MdmHelper.logMessage("DFMDM", "AllowMicrophone"
					+ exception.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowScreenCapture(boolean isAllowed) {
		try {
			/*
			 * Device Policy Manager takes the inverse of the allowed flag:
			 * screen capture is disabled when it is not allowed.
			 */
			boolean wasAllowed = !mDevicePolicyManager
					.getScreenCaptureDisabled(mAdminComponent);

			// As in allowCamera, the setter runs only when the requested state differs from the
			// current one.
			if (isAllowed != wasAllowed) {
				mDevicePolicyManager.setScreenCaptureDisabled(
						mAdminComponent, !isAllowed);
			}
		} catch (SecurityException exception) {
			MdmHelper.logMessage("DFMDM", "AllowScreenCapture"
					+ exception.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void applyPermissionPolicy(int permissionPolicy) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Codes 0, 1 and 2 map to prompt, auto-grant and auto-deny; any other code leaves this
			// at 0, the same value as PERMISSION_POLICY_PROMPT. Below M nothing is set.
			int interPermissionPolicy = 0;

			switch (permissionPolicy) {
			case 0:
				interPermissionPolicy = DevicePolicyManager.PERMISSION_POLICY_PROMPT;
				break;
			case 1:
				interPermissionPolicy = DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT;
				break;
			case 2:
				interPermissionPolicy = DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY;
				break;
			}

			try {
				MdmHelper.logInfo("DFMDM", "setPermissionPolicy:" + interPermissionPolicy);
				mDevicePolicyManager.setPermissionPolicy(mAdminComponent, interPermissionPolicy);
				
			} catch (SecurityException e) {
				MdmHelper.logError("DFMDM", "setPermissionPolicy:", e);
			}
		}
	}

	public boolean applyRestrictions(Restrictions policy) {
		// Ensure we still have Device Admin permissions before applying restrictions

		SettingsStore prefs;
		try  {
			// Without an active admin nothing is applied and the stored policy JSON is left as it
			// was.
			if (!mDevicePolicyManager.isAdminActive(mAdminComponent)) {
				return false;
			}
			prefs = new SettingsStore(mContext);
			// For a device owner, the first package in cameraPackages that enables without
			// throwing ends the loop and sets IsSysCameraEnabled, so later calls skip this; if
			// every package throws, the flag stays false and the loop runs again next time.
			if (mDevicePolicyManager.isDeviceOwnerApp(mAdminComponent.getPackageName())) {
				boolean alreadyDone = prefs.getBooleanOrDefault("IsSysCameraEnabled", false);
				if (!alreadyDone) {
					for (String cameraApp : EnableOrUpdateAppsService.cameraPackages) {
						try {
							MdmHelper.logMessage("DFMDM","Camera Pkg: " + cameraApp);
							mDevicePolicyManager.enableSystemApp(mAdminComponent, cameraApp);
							prefs.saveBoolean("IsSysCameraEnabled", true);
							break;
						} catch (Exception e) {
							MdmHelper.logError("DFMDM", "enableSystemCameraApps: ", e);
						}
					}
				}
			}
		}  catch (Exception exception) {
			MdmHelper.logMessage("DFMDM","RestrictionsManager::applyRestrictions: " + exception.getMessage());
			return false;
		} catch (Throwable t) {
			MdmHelper.logMessage("DFMDM","Throwable RestrictionsManager::applyRestrictions: " + t.getMessage());
			return false;
		}

		// Both flags start false, so a policy missing its common or its SafeV2 part returns false
		// even when the other part applied: common true & no SafeV2 (false) gives false.
		boolean commonSuccess = false;
		boolean safeSuccess = false;
		try {

			if (policy.getCommon() != null) {
				commonSuccess = applyRestrictionSet(policy.getCommon());
			}

			if (policy.getSafeV2() != null) {
				safeSuccess = applyUsbPolicy(policy.getSafeV2());
			}

		}  catch (Exception exception) {
			MdmHelper.logMessage("DFMDM","RestrictionsManager::applyRestrictions: " + exception.getMessage());
			return false;
		} catch (Throwable t) {
			MdmHelper.logMessage("DFMDM","Throwable RestrictionsManager::applyRestrictions: " + t.getMessage());
			return false;
		}

		// A failure to store the policy does not change the result
		try {
			prefs.saveString("com.wellavan.mdm.prefs.Restrictions", policy.getRawJson());
		}  catch (Exception exception) {
			MdmHelper.logMessage("DFMDM","RestrictionsManager::applyRestrictions: " + exception.getMessage());
		} catch (Throwable t) {
			MdmHelper.logMessage("DFMDM","Throwable RestrictionsManager::applyRestrictions: " + t.getMessage());
		}

		return commonSuccess & safeSuccess;
	}

	@SuppressLint("NewApi")
	private void allowNonMarketAppInstall(boolean isAllowed) {
		try {
			if (isAllowed) {
				mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
			} else {
				mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
			}
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "AllowNonMarketAppInstall: " + e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowAddingAccounts(boolean isAllowed) {
		try {			
			if (isAllowed) {
				mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
			} else {
				mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
			}
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "AllowAddingAccounts:" + e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowGmail(boolean isAllowed) {
		try {
			final String gmail = "com.google.android.gm";
			boolean isHidden = mDevicePolicyManager.isApplicationHidden(
					mAdminComponent, gmail);
			// isAllowed == isHidden means the app disagrees with the policy: allowed but hidden
			// unhides it, disallowed but visible hides it; otherwise no call is made.
			if (isAllowed == isHidden) {
				mDevicePolicyManager.setApplicationHidden(mAdminComponent,
						gmail, !isAllowed);
			}
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "isAllowGmail: " + e.getMessage());
		}
	}

	@SuppressLint({ "NewApi", "BinaryOperationInTimber" })
	private void allowBluetooth(boolean isAllowed) {
		try {

			// With Knox, an allowed value first lifts any DevicePolicyManager Bluetooth
			// restrictions, then the Knox RestrictionPolicy changes only if its state differs and
			// the Knox admin is active; a disallowed value relies on Knox alone and adds no user
			// restriction.
			if (knoxSupported == true) {
				MdmHelper.logInfo("DFMDM", "Going rp.allowBluetooth ");

				if (isAllowed) {
					MdmHelper.logInfo("DFMDM", "Clearing Bluetooth restrictions if applied during enrollment whereas knox license is not activated");
					try {
						mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							MdmHelper.logInfo("DFMDM", "clearing DISALLOW_BLUETOOTH ");
							mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_BLUETOOTH);
							MdmHelper.logInfo("DFMDM", "clearing DISALLOW_BLUETOOTH_SHARING ");
							mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
						}
					} catch (Exception exception) {
						MdmHelper.logMessage("DFMDM", "Exception DISALLOW_CONFIG_BLUETOOTH(: " + exception.getMessage());
					}
				}

				EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(mContext);
				if (edm.isAdminActive(mAdminComponent)) {
					RestrictionPolicy rp = edm.getRestrictionPolicy();
					// if the current setting is not equal to the required setting then attempt to set it!
					if (rp.isBluetoothEnabled(false) != isAllowed) {
						rp.allowBluetooth(isAllowed);
					}
				}
			} else {
				// Without Knox, the config restriction follows the flag on every version, and on O
				// and later the Bluetooth and sharing restrictions follow it too.
				if (isAllowed) {
					MdmHelper.logInfo("DFMDM", "clearing DISALLOW_CONFIG_BLUETOOTH ");
					mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
				} else {
					MdmHelper.logInfo("DFMDM", "adding DISALLOW_CONFIG_BLUETOOTH ");
					mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (isAllowed) {
						MdmHelper.logInfo("DFMDM", "clearing DISALLOW_BLUETOOTH ");
						mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_BLUETOOTH);
						MdmHelper.logInfo("DFMDM", "clearing DISALLOW_BLUETOOTH_SHARING ");
						mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
					} else {
						MdmHelper.logInfo("DFMDM", "Adding DISALLOW_BLUETOOTH ");
						mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_BLUETOOTH);
						MdmHelper.logInfo("DFMDM", "Adding DISALLOW_BLUETOOTH_SHARING ");
						mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
					}
				}
			}
		} catch (SecurityException exception) {
			MdmHelper.logMessage("DFMDM", "SecurityException rp.allowBluetooth(: " + exception.getMessage());
		} catch (Exception exception) {
			MdmHelper.logMessage("DFMDM", "Exception rp.allowBluetooth(: " + exception.getMessage());
		} catch (Throwable t) {
			MdmHelper.logMessage("DFMDM", "Throwable rp.allowBluetooth(: " + t.getMessage());
		}

	}

	@SuppressLint("NewApi")
	private void allowGoogleMaps(boolean isAllowed) {
		try {
			final String maps = "com.google.android.apps.maps";
			boolean isHidden = mDevicePolicyManager.isApplicationHidden(
					mAdminComponent, maps);
			// Same mismatch test as allowGmail, for the Maps package.
			if (isAllowed == isHidden) {
				mDevicePolicyManager.setApplicationHidden(mAdminComponent,
						maps, !isAllowed);
			}
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "isAllowGoogleMaps: " + e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowDateTimeChange(boolean isAllowed) {
		try {
			boolean autoTimeRequired = mDevicePolicyManager.getAutoTimeRequired();
			// getAutoTimeRequired true means the user cannot set the time; the setter runs only on
			// a mismatch, e.g. allowed while auto time is required sets it to false.
			if (isAllowed == autoTimeRequired) {
				mDevicePolicyManager.setAutoTimeRequired(mAdminComponent,
						!isAllowed);
			}
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "AllowDateTimeChange: " + e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowYouTube(boolean isAllowed) {
		try {
			final String youtube = "com.google.android.youtube";
			boolean isHidden = mDevicePolicyManager.isApplicationHidden(
					mAdminComponent, youtube);
			// Same mismatch test as allowGmail, for the YouTube package.
			if (isAllowed == isHidden) {
				mDevicePolicyManager.setApplicationHidden(mAdminComponent,
						youtube, !isAllowed);
			}
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "AllowYouTube: " + e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void disallowDebuggingFeatures() {
		try {
			// Clears rather than adds DISALLOW_DEBUGGING_FEATURES, lifting any earlier restriction
			// of that kind.
			mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "DISALLOW_DEBUGGING_FEATURES: " + e.getMessage());
		}
	}

	// Sets the encryption state in the storage space. 
	@SuppressLint("NewApi")
	private void enforceStorageEncryption(boolean isEncryptionRequired) {
		try {
			// Nothing happens when encryption is unsupported; a required setting asks for
			// encryption only from a state other than active or activating, and a non-required one
			// turns it off from any state but inactive, e.g. ACTIVE with false calls
			// setStorageEncryption(false).
			int status = mDevicePolicyManager.getStorageEncryptionStatus();
			if (status != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
				if (isEncryptionRequired) {
					if (status != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE 
							&& status != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING) {
						mDevicePolicyManager.setStorageEncryption(mAdminComponent, true);
					}
				} else {
					if (status != DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
						mDevicePolicyManager.setStorageEncryption(mAdminComponent, false);
					}
				} 
			} 
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM","EnforceStorageEncryption: " + e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowFactoryReset(boolean isAllowed) {
		try {
			// The flag is saved before the restriction call, so it holds the requested value even
			// if that call throws.
			SettingsStore prefs = new SettingsStore(mContext);
			prefs.saveBoolean("ALLOW_FACTORY_RESET", isAllowed);
			if (isAllowed) {
				mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_FACTORY_RESET);
			} else {
				mDevicePolicyManager.addUserRestriction(mAdminComponent, UserManager.DISALLOW_FACTORY_RESET);
			}
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "AllowRestoreFactorySetting: "
					+ e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void allowMdmProvisionedWiFiOnly(boolean isAllowed) {
		// Runs only for a device owner on M and later; DISALLOW_CONFIG_WIFI is always lifted, and
		// the lockdown setting follows the flag, true writing "1" and false writing "0".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deviceOwner) {
			try {
				mDevicePolicyManager.clearUserRestriction(mAdminComponent,
						UserManager.DISALLOW_CONFIG_WIFI);
				mDevicePolicyManager.setGlobalSetting(mAdminComponent,
						Global.WIFI_DEVICE_OWNER_CONFIGS_LOCKDOWN, isAllowed ? "1"
								: "0");
			} catch (SecurityException e) {
				MdmHelper.logMessage("DFMDM", "AllowMDMProvisionedWiFiOnly: "
						+ e.getMessage());
			}
		}
	}

	@SuppressLint("NewApi")
	private void disallowCrossProfileCopyPaste() {
		try {
			// Only a non-device-owner adds this restriction, and only when it is not already set;
			// this method never removes it.
			if (!deviceOwner
					&& !userManager
							.hasUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE)) {
				mDevicePolicyManager.addUserRestriction(mAdminComponent,
						UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
			}
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "DISALLOW_CROSS_PROFILE_COPY_PASTE: "
					+ e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void disallowShareLocation() {
		try {
			// Clears DISALLOW_SHARE_LOCATION whatever the policy holds, lifting any earlier
			// restriction.
			mDevicePolicyManager.clearUserRestriction(mAdminComponent, UserManager.DISALLOW_SHARE_LOCATION);
		} catch (SecurityException e) {
			MdmHelper.logMessage("DFMDM", "DISALLOW_SHARE_LOCATION: " + e.getMessage());
		}
	}

	// Intentionally does nothing
	private void placeholder(boolean isAllowed) {

	}

}

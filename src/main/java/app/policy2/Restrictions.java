/*
 * Holds the device restriction policy in two sections, each parsed from JSON text stored under
 * "Common" and "Safev2" in the outer message. The constructor fills both sections with permissive
 * defaults. parse replaces them with fresh objects, lets each read its own section, and then
 * copies the bluetooth and stop-system-app settings from Common into SafeV2, so those two SafeV2
 * values mirror Common once parse completes. Both sections are inner, non-static classes, so they
 * are created through a Restrictions instance, and parse reads their package-private fields
 * directly.
 */
package app.policy2;

import app.devicepolicy.MdmHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Restrictions {
    private CommonRestrictions common;
    private String rawJson;
    private SafeV2Restrictions safeV2;

    public Restrictions() {
        common = new CommonRestrictions();
        safeV2 = new SafeV2Restrictions();
        // Set explicitly to match CommonRestrictions' defaults for the same two settings, so a
        // fresh object already holds the mirrored values before any parse.
        safeV2.stoppingSystemApp = true;
        safeV2.bluetooth = true;
    }

    public void parse(String jsonMessage) {
        if (jsonMessage == null) return;
        try {
            JSONObject json = new JSONObject(jsonMessage);
            rawJson = jsonMessage;

            // Fresh objects are created only after the outer text parses, so malformed outer JSON
            // leaves the previous sections in place. A valid message drops every earlier setting
            // back to the defaults before its section is read.
            common = new CommonRestrictions();
            // The section arrives as nested JSON text. If JsonHelper returns null for it,
            // CommonRestrictions.parse returns early and the constructor defaults stay.
            common.parse(JsonHelper.getString(json, "Common"));
            safeV2 = new SafeV2Restrictions();
            safeV2.parse(JsonHelper.getString(json, "Safev2"));
            // these two settings come from the common section
            safeV2.stoppingSystemApp = this.common.stoppingSystemApp;
            // This copy must come after safeV2.parse, because that call sets bluetooth to true and
            // would otherwise overwrite it. Example: Common has AllowBluetooth false, so
            // safeV2.bluetooth ends up false.
            safeV2.bluetooth = this.common.bluetooth;

        } catch (JSONException e) {
            MdmHelper.logError("DFMDM", "JSONException in Restrictions::parse ...", e);
        } catch (Exception e) {
            // A non-JSON failure here skips the two copies, so SafeV2 keeps its own values for
            // them.
            MdmHelper.logError("DFMDM", "Exception in Restrictions::parse ...", e);
        }
    }

    public CommonRestrictions getCommon() {
        return common;
    }

    public String getRawJson() {
        return rawJson;
    }

    /**
     * Settings from the "Common" section. Each boolean means the feature is allowed when true,
     * matching the "Allow..." keys parse reads, and defaultAppsPermission is an integer passed
     * through as given.
     */
    public class CommonRestrictions {
        int defaultAppsPermission;
        boolean camera;
        boolean microphone;
        boolean screenCapture;
        boolean addingAccount;
        boolean installApp;
        boolean uninstall;
        boolean playStoreAccess;
        boolean youtube;
        boolean gmail;
        boolean googleMap;
        boolean installNonMarketApp;
        boolean changeDateTime;
        boolean enforceStorageEncryption;
        boolean bluetooth;
        boolean mdmProvisionedWifi;
        boolean restoreFactorySetting;
        boolean stoppingSystemApp;
        boolean allowOther;

        /**
         * The defaults allow most features. Installing non-market apps, MDM-provisioned Wi-Fi and
         * restoring factory settings start disallowed, and defaultAppsPermission starts at 0.
         */
        public CommonRestrictions() {
            allowOther = true;
            camera = true;
            microphone = true;
            screenCapture = true;
            addingAccount = true;
            installApp = true;
            uninstall = true;
            playStoreAccess = true;
            youtube = true;
            gmail = true;
            googleMap = true;
            installNonMarketApp = false;
            changeDateTime = true;
            enforceStorageEncryption = true;
            bluetooth = true;
            mdmProvisionedWifi = false;
            restoreFactorySetting = false;
            stoppingSystemApp = true;
            defaultAppsPermission = 0;
        }

        /**
         * Null input keeps the constructor defaults. Keys are read in order, so a JSONException
         * leaves the fields assigned before it with parsed values and the rest unchanged.
         */
        public void parse(String jsonMessage) {
            if (jsonMessage == null) return;
            try {
                JSONObject json = new JSONObject(jsonMessage);
                defaultAppsPermission = JsonHelper.getInt(json, "DefaultAppsPermission");
                camera = JsonHelper.getBoolean(json, "AllowCamera");
                microphone = JsonHelper.getBoolean(json, "AllowMicrophone");
                screenCapture = JsonHelper.getBoolean(json, "AllowScreenCapture");
                addingAccount = JsonHelper.getBoolean(json, "AllowAddingAccount");
                installApp = JsonHelper.getBoolean(json, "AllowInstallApp");
                uninstall = JsonHelper.getBoolean(json, "AllowUninstall");
                playStoreAccess = JsonHelper.getBoolean(json, "AllowAccessToGooglePlayStore");
                youtube = JsonHelper.getBoolean(json, "AllowYoutube");
                gmail = JsonHelper.getBoolean(json, "AllowGmail");
                googleMap = JsonHelper.getBoolean(json, "AllowGoogleMap");
                installNonMarketApp = JsonHelper.getBoolean(json, "AllowInstallNonMarketApp");
                changeDateTime = JsonHelper.getBoolean(json, "AllowChangeDateTime");
                enforceStorageEncryption = JsonHelper.getBoolean(json, "AllowEnforceStorageEncryption");
                bluetooth = JsonHelper.getBoolean(json, "AllowBluetooth");
                mdmProvisionedWifi = JsonHelper.getBoolean(json, "AllowMDMProvisionedWifi");
                restoreFactorySetting = JsonHelper.getBoolean(json, "AllowRestoreFactorySetting");
                // This field has no getter here; the outer parse reads it directly and copies it
                // into SafeV2Restrictions.
                stoppingSystemApp = JsonHelper.getBoolean(json, "AllowStoppingOfSystemApp");
            } catch (JSONException e) {
                MdmHelper.logError("DFMDM", "JSONException: ", e);
            }
        }

        public int getDefaultAppsPermission() {
            return defaultAppsPermission;
        }

        public boolean isPlayStoreAccess() {
            return playStoreAccess;
        }

        public boolean isAddingAccount() {
            return addingAccount;
        }

        public boolean isInstallApp() {
            return installApp;
        }

        public boolean isUninstall() {
            return uninstall;
        }

        public boolean isBluetooth() {
            return bluetooth;
        }

        public boolean isCamera() {
            return camera;
        }

        public boolean isChangeDateTime() {
            return changeDateTime;
        }

        public boolean isGmail() {
            return gmail;
        }

        public boolean isGoogleMap() {
            return googleMap;
        }

        public boolean isMdmProvisionedWifi() {
            return mdmProvisionedWifi;
        }

        public boolean isMicrophone() {
            return microphone;
        }

        public boolean isInstallNonMarketApp() {
            return installNonMarketApp;
        }

        public boolean isRestoreFactorySetting() {
            return restoreFactorySetting;
        }

        public boolean isScreenCapture() {
            return screenCapture;
        }

        public boolean isYoutube() {
            return youtube;
        }

        public boolean isEnforceStorageEncryption() {
            return enforceStorageEncryption;
        }
    }

    /**
     * Settings from the "Safev2" section, where true means allowed. bluetooth and
     * stoppingSystemApp are not read from this section; the outer parse copies them from
     * CommonRestrictions.
     */
    public class SafeV2Restrictions {
        boolean airplaneMode;
        boolean bluetooth;
        boolean dataBackupToGoogle;
        boolean googleAccountSync;
        boolean networkTime;
        boolean stoppingSystemApp;
        boolean turningDeviceOff;
        boolean useSd;
        boolean useUsb;
        boolean usbStorageDevice;
        boolean wifiDirect;

        /**
         * Every field starts true, so a null section allows all of these features.
         */
        public SafeV2Restrictions() {
            dataBackupToGoogle = true;
            googleAccountSync = true;
            useSd = true;
            useUsb = true;
            usbStorageDevice = true;
            airplaneMode = true;
            wifiDirect = true;
            networkTime = true;
            stoppingSystemApp = true;
            turningDeviceOff = true;
            bluetooth = true;
        }

        public void parse(String jsonMessage) {
            if (jsonMessage == null) return;
            try {
                JSONObject json = new JSONObject(jsonMessage);
                dataBackupToGoogle = JsonHelper.getBoolean(json, "AllowDataBackupToGoogle");
                googleAccountSync = JsonHelper.getBoolean(json, "AllowGoogleAccountSync");
                useSd = JsonHelper.getBoolean(json, "AllowUseSD");
                useUsb = JsonHelper.getBoolean(json, "AllowUseUSB");
                usbStorageDevice = JsonHelper.getBoolean(json, "AllowUSBStorageDevice");
                airplaneMode = JsonHelper.getBoolean(json, "AllowAirplaneMode");
                wifiDirect = JsonHelper.getBoolean(json, "AllowWifiDirect");
                networkTime = JsonHelper.getBoolean(json, "AllowNetworkTime");
                turningDeviceOff = JsonHelper.getBoolean(json, "AllowTurningDeviceOff");
                // Resets bluetooth to true on every successful read; the outer parse then
                // overwrites it with the Common value.
                bluetooth = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public boolean isAirplaneMode() {
            return airplaneMode;
        }

        public boolean isBluetooth() {
            return bluetooth;
        }

        public boolean isDataBackupToGoogle() {
            return dataBackupToGoogle;
        }

        public boolean isGoogleAccountSync() {
            return googleAccountSync;
        }

        public boolean isUseSd() {
            return useSd;
        }

        public boolean isStoppingSystemApp() {
            return stoppingSystemApp;
        }

        public boolean isTurningDeviceOff() {
            return turningDeviceOff;
        }

        public boolean isUseUsb() {
            return useUsb;
        }

        public boolean isUsbStorageDevice() {
            return usbStorageDevice;
        }

        public boolean isWifiDirect() {
            return wifiDirect;
        }

        public boolean isNetworkTime() {
            return networkTime;
        }
    }

    public SafeV2Restrictions getSafeV2() {
        return safeV2;
    }
}

/*
 * Collects device facts for a management agent: identifiers (serial, IMEI, phone number, Wi-Fi
 * MAC), carrier and network state, storage, battery, lock and encryption status, root indicators
 * and screen class. Each static method reads a platform service, setting or file on its own. Most
 * methods catch failures, log them through MdmHelper and return a default such as "", null, false
 * or 0 instead of throwing. The serial lookup chains getDeviceSerial, then
 * getSystemPropertySerial, then the enrollment-specific id, and uses isValidValue to reject empty
 * or "unknown" values. The only shared state is SettingsStore entries: isTablet caches its result
 * there, while isPasscodeCompliant and requestUpdate read stored values.
 */
package app.policy2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.services.UpdateOrEnrollService;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.PermissionUtils;
import app.devicepolicy.SettingsStore;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceInfoHelper {

    /**
     * Returns the build serial when either phone-state permission is granted, or null when the
     * platform value is empty or "unknown". Without either permission it returns the fixed string
     * "deviceUniqueId" rather than null.
     */
    @SuppressLint("HardwareIds")
    private static String getDeviceSerial(Context context){
        String serial = null;
        if (!hasAnyPermission(context,
                new String[]{Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE"})) {
            return "deviceUniqueId";
        }
        // Build.getSerial is used from O on; earlier releases expose the serial through the static
        // Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serial = Build.getSerial();
        } else {
            serial = Build.SERIAL;
        }
        return (isValidValue(serial) ? serial : null);
    }

    /**
     * Reads serial properties by reflection through android.os.SystemProperties.get(String),
     * trying four keys in order and returning the first value that passes isValidValue. If none
     * passes, the last value read (the sys.serialnumber result) is returned, which may be "" or
     * "unknown". When reflection fails, the exception is printed and the method returns whatever
     * was read before the failure. Without either phone-state permission it returns "".
     */
    @SuppressLint("PrivateApi")
    private static String getSystemPropertySerial(Context context) {
        if (!hasAnyPermission(context,
                new String[]{Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE"})) {
            return "";
        }
        String serialNumber = "";
        try {
            Class<?> serialManager = Class.forName("android.os.SystemProperties");
            Method get = serialManager.getMethod("get", String.class);
            // The Class object is passed as the receiver; because get is static, invoke ignores
            // the receiver.
            serialNumber = (String) get.invoke(serialManager, "ril.serialnumber");
            if (isValidValue(serialNumber)) {
                return serialNumber;
            }
            serialNumber = (String) get.invoke(serialManager, "ro.serialno");
            if (isValidValue(serialNumber)) {
                return serialNumber;
            }
            serialNumber = (String) get.invoke(serialManager, "ro.boot.serialno");
            if (isValidValue(serialNumber)) {
                return serialNumber;
            }
            serialNumber = (String) get.invoke(serialManager, "sys.serialnumber");
            if (isValidValue(serialNumber)) {
                return serialNumber;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serialNumber;
    }

    /**
     * On Q and later, sets the grant state of ACCESS_BACKGROUND_LOCATION for this app's own
     * package, but only when the app is profile or device owner. permissionValue is passed
     * straight through as the grant-state argument of setPermissionGrantState. Below Q the method
     * does nothing, and any Throwable is logged rather than thrown.
     */
    public static void updateBackgroundLocationPermission(Context context, int permissionValue){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                MdmHelper.logVerbose("DFMDM","Inside DeviceInfo:updateBackgroundLocationPermission...");
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                        Context.DEVICE_POLICY_SERVICE);
                if(dpm != null && (dpm.isProfileOwnerApp(context.getPackageName()) || dpm.isDeviceOwnerApp(context.getPackageName())))
                {
                    dpm.setPermissionGrantState(DeepFreezeAdminReceiver.getAdminComponent(context), context.getPackageName(),
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            permissionValue);
                    MdmHelper.logVerbose("DFMDM","ACCESS_BACKGROUND_LOCATION Permission is set as " + permissionValue);
                }
                else{
                    MdmHelper.logVerbose("DFMDM","ACCESS_BACKGROUND_LOCATION Permission is already granted ...");
                }
            }
            catch (Throwable th){
                MdmHelper.logError("DFMDM", "Exception at updateBackgroundLocationPermission...", th);
            }
        }
    }

    /**
     * True only when PermissionUtils reports a location feature and LOCATION_MODE is anything
     * other than off. A missing LOCATION_MODE setting is logged and gives false.
     */
    static boolean isDeviceLocatorServiceEnabled(Context context) {
        try {
            if (PermissionUtils.hasLocationFeature(context)
                    && Settings.Secure.getInt(
                    context.getContentResolver(), Settings.Secure.LOCATION_MODE)
                    != Settings.Secure.LOCATION_MODE_OFF) {
                return true;
            } else {
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper IsDeviceLocatorServiceEnabled: ",
                    e);
        }
        return false;
    }

    /**
     * Free bytes on the data partition are available blocks times block size in long arithmetic;
     * for example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
     */
    static long getAvailableStorage() {
        File path = Environment.getDataDirectory();
        StatFs stats = new StatFs(path.getPath());
        long blockSize = stats.getBlockSizeLong();
        long availableBlocks = stats.getAvailableBlocksLong();
        return availableBlocks * blockSize; // returns value in bytes;
    }

    static int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without subscribing, so nothing has to be unregistered.
        Intent batteryStatus =
                context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Fall back to 50 when the level or scale is missing.
        if (level != -1 && scale != -1) {
            // Dividing as floats before scaling keeps the fraction. For example, level 37 of scale
            // 50 gives 0.74 * 100 = 74, and the int cast truncates any remainder.
            return (int) (((float) level / (float) scale) * 100.0f);
        }
        return 50;
    }

    /**
     * Returns TelephonyManager.getPhoneType; if the telephony call throws, it returns 0.
     */
    static int getCellularTechnology(Context context) {
        int CellularTechnology = 0;
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CellularTechnology = telephonyManager.getPhoneType();
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper getCellularTechnology: ", e);
        }
        return CellularTechnology;
    }

    /**
     * Name of the registered network operator; "" when the telephony call throws.
     */
    static String getCurrentCarrierNetwork(Context context) {
        String CurrentCarrierNetwork = "";
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CurrentCarrierNetwork = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper getCurrentCarrierNetwork: ", e);
        }
        return CurrentCarrierNetwork;
    }

    /**
     * Maps the storage encryption status to "activating", "active" (any of the three active
     * variants) or "inactive". Any other status, a missing service or a SecurityException leaves
     * "unsupported".
     */
    static String getDeviceEncryptionStatus(Context context) {
        String deviceEncryptionStatus = "unsupported";
        try {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager != null) {
                int encryptionStatus = devicePolicyManager.getStorageEncryptionStatus();
                if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING) {
                    deviceEncryptionStatus = "activating";
                } else if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                        || encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
                        || encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY) {
                    deviceEncryptionStatus = "active";
                } else if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                    deviceEncryptionStatus = "inactive";
                }
            }
        } catch (SecurityException se) {
            MdmHelper.logMessage("DFMDM","getDeviceEncryptionStatus: " + se.getMessage());
        }
        return deviceEncryptionStatus;
    }

    /**
     * Tries the Bluetooth adapter name first, then the Settings.System "device_name" entry when
     * that is empty. A Throwable from the first source, for example when there is no adapter, is
     * caught so the second source is still tried. The result may be null when the setting is
     * absent.
     */
    static String getDeviceName(Context context) {
        String strDeviceName = "";

        try {
            if(TextUtils.isEmpty(strDeviceName)){
                strDeviceName = BluetoothAdapter.getDefaultAdapter().getName();
                MdmHelper.logInfo("DFMDM", "getDeviceName from BluetoothAdapter: " + strDeviceName);
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }

        try {
            if(TextUtils.isEmpty(strDeviceName)){
                strDeviceName = Settings.System.getString(context.getContentResolver(), "device_name");
                MdmHelper.logInfo("DFMDM", "getDeviceName from Settings.System.getString: " + strDeviceName);
            }
        } catch (Throwable err) {
            MdmHelper.logError("DFMDM", "Exception", err);
        }

        return strDeviceName;
    }

    // Reading the IMEI requires READ_PHONE_STATE
    @SuppressLint("HardwareIds")
    public static String getImei(Context context) {
        // Returns "" without READ_PHONE_STATE or when the first block throws. From P on it tries
        // TelephonyManager.getImei, and a non-empty result is returned at once. Otherwise it falls
        // back to getDeviceId, and a failure there keeps the value read so far.
        String imei = "";
        TelephonyManager telephonyManager;
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                MdmHelper.logMessage("DFMDM", "Unable to retrieve IMEI number");
                return imei;
            }
            telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (TextUtils.isEmpty(imei) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                imei = telephonyManager.getImei();
            }
            if (!TextUtils.isEmpty(imei)) {
                return imei;
            }
        } catch (Throwable e) {
            MdmHelper.logError("DFMDM", "Unable to retrieve IMEI number", e);
            return imei;
        }

        // Reached only when no IMEI has come back, which always includes releases below P.
        // telephonyManager is assigned by this point, because every failure in the block above
        // returns early.
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Throwable err) {
            // Keep the value read so far when the device ID is not available
        }
        return imei;
    }

    // Reading the phone number requires READ_PHONE_STATE
    @SuppressLint("HardwareIds")
    static String getPhoneNumber(Context context) {
        // Checks up to three sources in order, each only while the number is still empty: the
        // line-1 number, then phone rows in the owner's profile, then, on Q and later, active
        // subscriptions. Without READ_PHONE_STATE it returns "". On any Throwable it returns
        // whatever was read before the failure.
        String info = "";
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                info = telephonyManager.getLine1Number();
                if (TextUtils.isEmpty(info)) {
                    // Fall back to the phone number stored in the device owner's profile.
                    final String[] PROJECTION = new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                            ContactsContract.CommonDataKinds.Phone.MIMETYPE
                    };
                    // Queries the profile's data rows with the phone MIME type, sorted with
                    // primary rows first. The first non-empty number taken is therefore a primary
                    // one when any row is marked primary.
                    Cursor cursor = context.getContentResolver().query(
                            Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                                    ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                            PROJECTION,
                            ContactsContract.Contacts.Data.MIMETYPE + "=?" /*selection*/,
                            new String[]{ContactsContract.CommonDataKinds.Phone
                                    .CONTENT_ITEM_TYPE} /*selectionArgs*/,
                            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC"
                                                       /*sortOrder*/
                            );

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            if (TextUtils.isEmpty(info)) {
                                // Index 4 is the second Phone.NUMBER entry in PROJECTION. The loop
                                // runs over every row but keeps only the first non-empty number.
                                info = cursor.getString(4);
                            }
                        }
                        cursor.close();
                    }
                }

                if (TextUtils.isEmpty(info) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);

                    List<SubscriptionInfo> infoList = sm.getAccessibleSubscriptionInfoList();

                    // Each active subscription overwrites info, so the last active one in the list
                    // decides the result, even when its number is empty. From TIRAMISU on the
                    // number comes from SubscriptionManager.getPhoneNumber; on earlier releases it
                    // comes from SubscriptionInfo.getNumber.
                    for (SubscriptionInfo subInfo : infoList) {
                        int subId = subInfo.getSubscriptionId();
                        if (sm.isActiveSubscriptionId(subId)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                info = sm.getPhoneNumber(subId);
                            } else {
                                info = subInfo.getNumber();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            MdmHelper.logMessage("DFMDM", "Unable to retrieve phone number");
        }
        return info;
    }

    @SuppressLint({"NewApi", "HardwareIds", "PrivateApi", "MissingPermission", "StaticFieldLeak"})
    public static String getSerialNumber(Context context, boolean legacy) {
        // Only with READ_PHONE_STATE: tries getDeviceSerial first. If that value is not valid, it
        // tries the system properties. If the result is still empty, it uses the
        // DevicePolicyManager enrollment-specific id. A system-property result of "unknown" is not
        // empty, so in that case the enrollment id step is skipped. Any Throwable is logged and
        // leaves the value read so far.
        String serialNumber = "";
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    serialNumber = getDeviceSerial(context);
                } catch (Throwable err) {
                    err.printStackTrace();
                }

                if (!isValidValue(serialNumber)) {
                    serialNumber = getSystemPropertySerial(context);
                }

                if (TextUtils.isEmpty(serialNumber)) {
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                            Context.DEVICE_POLICY_SERVICE);
                    if (dpm != null) {
                        serialNumber = dpm.getEnrollmentSpecificId();
                    }
                }

            } else {
                MdmHelper.logMessage("DFMDM", "Unable to retrieve Serial Number");
            }
        } catch (Throwable e) {
            MdmHelper.logError("DFMDM", "Unable to retrieve Serial Number", e);
        }
        return serialNumber;
    }

    @SuppressLint("ObsoleteSdkInt")
    private static String getStaticWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                                                                 .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return null;
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Formatter prints a negative byte as its unsigned value, so each byte becomes
                    // exactly two digits; for example, bytes {0x0A, (byte) 0xFF} become "0A:FF:".
                    buf.append(String.format("%02X:", aMac));
                }

                // Removes the trailing colon; the length check covers a zero-length address, which
                // would otherwise return an empty string without an error.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper getStaticWifiMacAddress: ", e);
        }
        return null;
    }

    /**
     * Name of the SIM's operator, as opposed to the network currently registered on; "" when the
     * telephony call throws.
     */
    static String getSubscriberCarrierNetwork(Context context) {
        String SubscriberCarrierNetwork = "";
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SubscriberCarrierNetwork = telephonyManager.getSimOperatorName();
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper getSubscriberCarrierNetwork: ",
                               e);
        }
        return SubscriberCarrierNetwork;
    }

    /**
     * Total size of the data partition in bytes: block count times block size.
     */
    static long getTotalStorage() {
        File path = Environment.getDataDirectory();
        StatFs stats = new StatFs(path.getPath());
        long blockSize = stats.getBlockSizeLong();
        long totalBlocks = stats.getBlockCountLong();
        return totalBlocks * blockSize; // returns value in bytes;
    }

    /**
     * On Q and later it first asks DevicePolicyUtils and returns any non-empty answer. Otherwise
     * it polls WifiInfo.getMacAddress, switching Wi-Fi on if it is off and back off afterwards if
     * it did so. A final result of 02:00:00:00:00:00 is replaced by the wlan0 address, which can
     * be null.
     */
    @SuppressLint("HardwareIds")
    public static String getWifiMacAddress(Context context) {
        String macAddress = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                macAddress = DevicePolicyUtils.getWifiMacAddress(context, wifiManager);
                MdmHelper.logMessage("DFMDM","DeviceInfoHelper getWifiMacAddress DO: " + macAddress);
                if (!TextUtils.isEmpty(macAddress)) {
                    return macAddress;
                }
            }
            try {
                // Retry while Wi-Fi comes up, switching it on temporarily if needed.
                boolean myOwnWifi = false;
                boolean failedToSwitchWifi = true;
                int numTries = 0;
                // Reads are back to back with no delay. The loop exits when a MAC is read, or
                // after 10 reads while Wi-Fi reports enabled. It also exits when enabling Wi-Fi
                // fails, because setWifiEnabled(false) then clears failedToSwitchWifi, or once the
                // state leaves ENABLING and ENABLED after it was switched on. Only the
                // enabled-but-null case counts toward the 10 tries.
                while (failedToSwitchWifi && numTries < 10) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    macAddress = info.getMacAddress();
                    if (macAddress != null) {
                        failedToSwitchWifi = false;
                    } else if (wifiManager.isWifiEnabled()) {
                        numTries++;
                    } else {
                        if (!myOwnWifi) {
                            myOwnWifi = wifiManager.setWifiEnabled(true);
                            failedToSwitchWifi = myOwnWifi;
                        } else {
                            int wifiState = wifiManager.getWifiState();

                            if (wifiState != WifiManager.WIFI_STATE_ENABLING
                                    && wifiState != WifiManager.WIFI_STATE_ENABLED) {
                                failedToSwitchWifi = false;
                            }
                        }
                    }
                }

                // Turns Wi-Fi back off only when this method switched it on and it is still
                // enabled or coming up, so a radio the user left on is never touched.
                if (myOwnWifi) {
                    int wifiState = wifiManager.getWifiState();
                    if (wifiState == WifiManager.WIFI_STATE_ENABLING
                            || wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        wifiManager.setWifiEnabled(false);
                    }
                }
            } catch (Throwable e) {
                MdmHelper.logError("DFMDM", "DeviceInfoHelper getWifiMacAddress: ", e);
            }
        } catch (Throwable err) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper getWifiMacAddress: ", err);
        }

        String staticMacAddress = getStaticWifiMacAddress();

        // The placeholder address 02:00:00:00:00:00 is replaced by the wlan0 interface address.
        return macAddress != null && macAddress.equals("02:00:00:00:00:00")
                       ? staticMacAddress : macAddress;
    }

    /**
     * Returns the current Wi-Fi SSID without quotes. It returns "" when Wi-Fi is disabled,
     * connection info is null, the link is not yet associated, the SSID is empty, or any exception
     * occurs before the SSID is read.
     */
    @SuppressLint("WifiManagerPotentialLeak")
    static String getWifiSsid(Context context) {
        String SSID = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(!wifiManager.isWifiEnabled()){
                return SSID;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if ( wifiInfo == null ) {
                return SSID;
            }

            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
            // Continues when the supplicant handshake has completed or the detailed state is
            // CONNECTED or OBTAINING_IPADDR; any other state returns "".
            if((wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) && !(state == NetworkInfo.DetailedState.CONNECTED) && !(state == NetworkInfo.DetailedState.OBTAINING_IPADDR)){
                return SSID;
            }

            SSID = wifiInfo.getSSID();

            if (TextUtils.isEmpty(SSID)) {
                return SSID;
            }

            // getSSID wraps UTF-8 names in double quotes. The regex \" matches a quote character,
            // so every quote is removed; for example, "Office" with its surrounding quotes becomes
            // Office.
            SSID = SSID.replaceAll("\\\"", "");

            MdmHelper.logInfo("DFMDM","DI getWifiSSID SSID: " + SSID);

        } catch (Exception e) {
            // Return the SSID read so far
        }
        return SSID;
    }

    static boolean hasPasscode(Context context) {
        boolean hasPasscode = false;
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // From M on, the keyguard reports whether a secure lock is set. Before M,
        // LOCK_PATTERN_ENABLED == 1 is used, and a missing setting counts as no passcode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPasscode = keyguardManager.isKeyguardSecure();
        } else {
            ContentResolver cr = context.getContentResolver();
            try {
                hasPasscode = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED)
                        == 1;
            } catch (Settings.SettingNotFoundException e) {
                MdmHelper.logError("DFMDM", "DeviceInfoHelper hasPasscode: ", e);
            }
        }
        return hasPasscode;
    }

    /**
     * Returns true as soon as any listed permission is granted, and false for an empty array or
     * when none is granted. The boxed Boolean is unboxed at the if checks in the callers.
     */
    private static Boolean hasAnyPermission(Context context, String[] permissions) {
        boolean granted = false;
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i])
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return granted;
    }

    /**
     * Reads DATA_ROAMING with a default of 0, so a missing setting means false; only the value 1
     * counts as enabled.
     */
    static Boolean isDataRoamingEnabled(Context context) {
        boolean status = false;
        try {
            status = Settings.Global.getInt(context.getContentResolver(),
                                            Settings.Global.DATA_ROAMING, 0) == 1;
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper isDataRoamingEnabled: ",
                               e);
        }
        return status;
    }

    static boolean isDoNotDisturbInEffect(Context context) {
        try {
            // Any zen_mode other than 0 (off) gives true: priority only, total silence or alarms
            // only. A missing setting gives false.
            return Settings.Global.getInt(context.getContentResolver(), "zen_mode") != 0;
        } catch (Settings.SettingNotFoundException e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper isDoNotDisturbInEffect: ",
                               e);
        }
        return false;
    }

    /**
     * The stored flag is consulted only when this app is an owner app: the device is compliant
     * unless the password-notification flag is set. A non-owner app or any exception gives true.
     */
    public static boolean isPasscodeCompliant(Context context) {
        try {
            if (DevicePolicyUtils.isOwnerApp(context)) {
                SettingsStore store = new SettingsStore(context);
                return !store.getBoolean("com.wellavan.mdm.prefs.PASSWORDNOTIFICATIONDISPLAYED");
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper isPasscodeCompliant: ", e);
        }
        return true;
    }

    /**
     * Calls WifiManager.getWifiApState by reflection and returns true only when the state equals
     * 13. Each reflection failure is logged and gives false.
     */
    @SuppressLint("WifiManagerPotentialLeak")
    static boolean isWifiHotspotEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int apState = (Integer) method.invoke(wifiManager);
            if (apState == 13) {
                return true;
            }
        } catch (IllegalAccessException e) {
            MdmHelper.logError("DFMDM", "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            MdmHelper.logError("DFMDM", "InvocationTargetException", e);
        } catch (NoSuchMethodException e) {
            MdmHelper.logError("DFMDM", "NoSuchMethodException", e);
        } catch (Throwable err) {
            MdmHelper.logError("DFMDM", "Exception", err);
        }
        return false;
    }

    /**
     * Cached in SettingsStore under "IsTablet" as 1 or 0, with -1 meaning not yet computed.
     * Otherwise the diagonal in inches comes from pixel size over physical dpi, and 7.0 or more
     * counts as a tablet. For example, 1200x1920 pixels at 224 dpi gives 5.36 by 8.57 inches,
     * about 10.1 diagonal, so tablet; 1080x2400 at 400 dpi gives about 6.6, so not a tablet.
     */
    static boolean isTablet(Context context) {
        int isTablet = 0;
        SettingsStore settings = null;
        try {
            settings = new SettingsStore(context);
            int isTablet1 = settings.getInt("IsTablet", -1);
            if(isTablet1 != -1){
                return isTablet1 == 1;
            }
            Resources resources = context.getResources();
            // A null Resources or DisplayMetrics returns false without caching, so the next call
            // computes again.
            if(resources == null){
                return false;
            }
            DisplayMetrics dm = resources.getDisplayMetrics();
            if(dm == null){
                return false;
            }
            float yDpi = dm.ydpi;
            float xDpi = dm.xdpi;
            float screenWidth = dm.widthPixels / xDpi;
            float screenHeight = dm.heightPixels / yDpi;
            double screenInches = Math.sqrt(
                    screenWidth * screenWidth + screenHeight * screenHeight);
            if (screenInches >= 7.0) {
                isTablet = 1;
            }
            isTablet1 = 0;
            if (isTablet == 1) {
                isTablet1 = 1;
            }

            // The value is stored only after a full computation, so a Throwable before this line
            // leaves the cache unset.
            settings.saveInt("IsTablet", isTablet1);
            return isTablet == 1;

        } catch (Throwable err) {
            MdmHelper.logError("DFMDM", "Exception isTablet", err);
        }
        return isTablet == 1;
    }

    /**
     * True when the build is signed with test keys or an su binary exists in one of the usual
     * places.
     */
    static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // File.exists is false when a path cannot be checked, so an su binary the app cannot see
        // counts as absent.
        String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
                "/su/bin/su", "/system/app/Superuser.apk"};
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues an UpdateOrEnrollService run that posts UpdateDevice for the stored network id, with
     * no task id.
     */
    public static void requestUpdate(Context context, int update) {
        UpdateOrEnrollService.enqueueDeviceUpdate(context,
                new SettingsStore(context).getString("com.wellavan.mdm.services.extra.NetworkId"), "");
    }

    /**
     * Reports whether the currently registered network is roaming according to TelephonyManager,
     * not whether a roaming setting is on.
     */
    static boolean isVoiceRoamingEnabled(Context context) {
        boolean isRoaming = false;
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            isRoaming = telephonyManager.isNetworkRoaming();
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "DeviceInfoHelper isVoiceRoamingEnabled: ",
                               e);
        }
        return isRoaming;
    }

    /**
     * A value is valid when it is non-empty and not "unknown" in any case. The null exclusion adds
     * nothing, because equalsIgnoreCase(null) is false.
     */
    static Boolean isValidValue(String serial) {
        return isValidValueExcluding(serial,null );
    }

    /**
     * Worked cases: ("UNKNOWN", x) is false, ("ABC", "abc") is false, and (null, x) is false.
     * TextUtils.isEmpty short-circuits before equalsIgnoreCase could be called on null.
     */
    static Boolean isValidValueExcluding(String serial, String s) {
        return !TextUtils.isEmpty(serial) && !serial.equalsIgnoreCase("unknown") && !serial.equalsIgnoreCase(s);
    }

    static boolean isProvisioned(Context context) {
        return DevicePolicyUtils.isDeviceOwner(context);
    }

    static boolean isManagedProfile(Context context) {
        return DevicePolicyUtils.isProfileOwner(context);
    }

    /**
     * True when DevicePolicyUtils finds any owner admin or reports this app as an owner app.
     */
    static boolean isDeviceOwnerOrEnrolled(Context context) {
        return DevicePolicyUtils.hasAnyOwnerAdmin(context) || DevicePolicyUtils.isOwnerApp(context);
    }
}

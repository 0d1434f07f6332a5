/*
 * Collects device facts into one immutable object. The constructor fills every final field in one
 * pass, mostly from DeviceInfoHelper queries and a few straight from Build, and the getters only
 * return those stored values. Nothing is read again later, so a fresh picture of the device needs
 * a new instance. The two constructors differ only in the status reported, and the one taking just
 * a context always reports 0.
 */
package app.policy2;

import android.content.Context;
import android.os.Build;

/**
 * A snapshot of the device state sent with EnrollDevice and UpdateDevice. Every value is read
 * once, in the constructor, through DeviceInfoHelper, so it must not run on the main thread.
 */
public class DeviceInfo {
    /**
     * All fields are final and assigned once in the constructor, so a built instance never
     * changes.
     */
    private final String model;
    private final String deviceName;
    private final String serialNumber;
    private final String osVersion;
    /**
     * Total storage from DeviceInfoHelper.getTotalStorage is kept as a long so that byte counts
     * above the int range fit.
     */
    private final long deviceCapacity;
    private final long availableDeviceCapacity;
    private final int batteryLevel;
    private final String phoneNumber;
    private final String wifiMac;
    private final String imei;
    private final String hardwareEncrypt;
    /**
     * This is an int code exactly as DeviceInfoHelper.getCellularTechnology returns it; this class
     * does not interpret it.
     */
    private final int cellularTechnology;
    private final String subscriberCarrierNetwork;
    private final String currentCarrierNetwork;
    private final boolean rooted;
    private final boolean voiceRoamingEnabled;
    private final boolean dataRoamingEnabled;
    private final boolean passcode;
    private final boolean deviceOwner;
    private final boolean profileOwner;
    private final boolean doNotDisturbInEffect;
    private final boolean deviceLocatorServiceEnabled;
    private final boolean personalHotspotEnabled;
    private final String ssid;
    private final boolean passcodeCompliant;
    private final boolean tablet;
    private final int status;

    /**
     * Delegates with wipePending false, so instances built here report Status 0.
     */
    public DeviceInfo(Context context) {
        this(context, false);
    }

    /**
     * wipePending true reports Status 1, telling the server the device is about to be wiped;
     * otherwise Status is 0.
     */
    public DeviceInfo(Context context, boolean wipePending) {
        // Model and OS version come straight from the Build constants rather than from
        // DeviceInfoHelper, so they need no context.
        model = Build.MODEL;
        deviceName = DeviceInfoHelper.getDeviceName(context);
        serialNumber = DeviceInfoHelper.getSerialNumber(context, false);
        osVersion = Build.VERSION.RELEASE;
        deviceCapacity = DeviceInfoHelper.getTotalStorage();
        availableDeviceCapacity = DeviceInfoHelper.getAvailableStorage();
        // Each helper call below runs in order on the calling thread, and the constructor returns
        // only after all of them, so its cost is the sum of these queries.
        batteryLevel = DeviceInfoHelper.getBatteryLevel(context);
        phoneNumber = DeviceInfoHelper.getPhoneNumber(context);
        wifiMac = DeviceInfoHelper.getWifiMacAddress(context);
        imei = DeviceInfoHelper.getImei(context);
        hardwareEncrypt = DeviceInfoHelper.getDeviceEncryptionStatus(context);
        cellularTechnology = DeviceInfoHelper.getCellularTechnology(context);
        subscriberCarrierNetwork = DeviceInfoHelper.getSubscriberCarrierNetwork(context);
        currentCarrierNetwork = DeviceInfoHelper.getCurrentCarrierNetwork(context);
        rooted = DeviceInfoHelper.isRooted();
        voiceRoamingEnabled = DeviceInfoHelper.isVoiceRoamingEnabled(context);
        dataRoamingEnabled = DeviceInfoHelper.isDataRoamingEnabled(context);
        passcode = DeviceInfoHelper.hasPasscode(context);
        // deviceOwner is filled from DeviceInfoHelper.isProvisioned, and profileOwner on the next
        // line from isManagedProfile, so isDeviceOwner and isProfileOwner report what those two
        // helpers returned.
        deviceOwner = DeviceInfoHelper.isProvisioned(context);
        profileOwner = DeviceInfoHelper.isManagedProfile(context);
        doNotDisturbInEffect = DeviceInfoHelper.isDoNotDisturbInEffect(context);
        deviceLocatorServiceEnabled = DeviceInfoHelper.isDeviceLocatorServiceEnabled(context);
        // The personal hotspot flag is filled from the helper's Wi-Fi hotspot check.
        personalHotspotEnabled = DeviceInfoHelper.isWifiHotspotEnabled(context);
        ssid = DeviceInfoHelper.getWifiSsid(context);
        passcodeCompliant = DeviceInfoHelper.isPasscodeCompliant(context);
        tablet = DeviceInfoHelper.isTablet(context);
        status = wipePending ? 1 : 0;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Bytes.
     */
    public long getDeviceCapacity() {
        return deviceCapacity;
    }

    /**
     * Bytes.
     */
    public long getAvailableDeviceCapacity() {
        return availableDeviceCapacity;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public String getImei() {
        return imei;
    }

    /**
     * "active", "activating", "inactive" or "unsupported".
     */
    public String getHardwareEncrypt() {
        return hardwareEncrypt;
    }

    public int getCellularTechnology() {
        return cellularTechnology;
    }

    public String getSubscriberCarrierNetwork() {
        return subscriberCarrierNetwork;
    }

    public String getCurrentCarrierNetwork() {
        return currentCarrierNetwork;
    }

    public boolean isRooted() {
        return rooted;
    }

    public boolean isVoiceRoamingEnabled() {
        return voiceRoamingEnabled;
    }

    public boolean isDataRoamingEnabled() {
        return dataRoamingEnabled;
    }

    public boolean hasPasscode() {
        return passcode;
    }

    public boolean isDeviceOwner() {
        return deviceOwner;
    }

    public boolean isProfileOwner() {
        return profileOwner;
    }

    public boolean isDoNotDisturbInEffect() {
        return doNotDisturbInEffect;
    }

    public boolean isDeviceLocatorServiceEnabled() {
        return deviceLocatorServiceEnabled;
    }

    public boolean isPersonalHotspotEnabled() {
        return personalHotspotEnabled;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Returns the passcode compliance read once at construction; a later passcode change shows
     * only in a newly built DeviceInfo.
     */
    public boolean getPasscodeCompliant() {
        return passcodeCompliant;
    }

    public boolean isTablet() {
        return tablet;
    }

    public int getStatus() {
        return status;
    }
}

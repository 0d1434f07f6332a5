// Stand-in for the Samsung Knox SDK's RestrictionPolicy (a device vendor's SDK that no package
// registry serves). Only the members the app calls; each setter stores its value in memory and
// reports success, and the getters return what was set (everything is allowed until set).
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {

    private boolean bluetooth = true;
    private boolean powerOff = true;
    private boolean usbMassStorage = true;
    private boolean usbHostStorage = true;
    private boolean sdCard = true;
    private boolean airplaneMode = true;
    private boolean wifiDirect = true;
    private boolean stopSystemApp = true;
    private boolean googleAccountsAutoSync = true;
    private boolean backup = true;

    public boolean allowBluetooth(boolean allow) {
        bluetooth = allow;
        return true;
    }

    /**
     * showMsg would show the device's "restricted by policy" message; the stand-in has none.
     */
    public boolean isBluetoothEnabled(boolean showMsg) {
        return bluetooth;
    }

    public boolean allowPowerOff(boolean allow) {
        powerOff = allow;
        return true;
    }

    public boolean isPowerOffAllowed() {
        return powerOff;
    }

    public boolean setUsbMassStorage(boolean enable) {
        usbMassStorage = enable;
        return true;
    }

    public boolean allowUsbHostStorage(boolean allow) {
        usbHostStorage = allow;
        return true;
    }

    public boolean setSdCardState(boolean enable) {
        sdCard = enable;
        return true;
    }

    public boolean allowAirplaneMode(boolean allow) {
        airplaneMode = allow;
        return true;
    }

    public boolean allowWifiDirect(boolean allow) {
        wifiDirect = allow;
        return true;
    }

    public boolean allowStopSystemApp(boolean allow) {
        stopSystemApp = allow;
        return true;
    }

    public boolean allowGoogleAccountsAutoSync(boolean allow) {
        googleAccountsAutoSync = allow;
        return true;
    }

    public boolean setBackup(boolean enable) {
        backup = enable;
        return true;
    }
}

/*
 * Wraps one private SharedPreferences file with typed getters and setters. Some of them use fixed
 * keys, others keys taken from string resources. A single Editor created in the constructor is
 * reused for every write. Most setters call commit, which writes synchronously, while setServerUrl
 * and saveLocation call apply, which writes in the background. Doubles and floats are stored as
 * their raw bit patterns, because the preferences API has no double type.
 */
package app.devicepolicy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.wellavan.mdm.R;

public class SettingsStore {

    private SharedPreferences prefs;
    /**
     * Reused for every put. Each setter ends with commit or apply, so no edit is left pending
     * between calls.
     */
    private SharedPreferences.Editor editor;

    public SettingsStore(Context context) {
        this.prefs = context.getSharedPreferences("com.wellavan.mdm", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public void saveBoolean(String key, boolean flag) {
        this.editor.putBoolean(key, flag);
        this.editor.commit();
    }

    public void saveInt(String key, int value) {
        this.editor.putInt(key, value);
        this.editor.commit();
    }

    public void saveLong(String key, long value) {
        this.editor.putLong(key, value);
        this.editor.commit();
    }

    /**
     * Read back by getPasswordGracePeriod, which yields 0 when the value was never set.
     */
    public void setPasswordGracePeriod(int gracePeriod) {
        this.editor.putInt("PasswordCompliantGracePeriod", gracePeriod);
        this.editor.commit();
    }

    public void setServerUrl(String url) {
        this.editor.putString("MDMServerUrl", url);
        this.editor.apply();
    }

    public void saveString(String key, String value) {
        this.editor.putString(key, value);
        this.editor.commit();
    }

    /**
     * Doubles are kept as raw 64-bit patterns in long slots, and accuracy as float bits in an int
     * slot, so all of them round-trip exactly. Writing a new fix also marks the last location as
     * not yet synced.
     */
    public void saveLocation(Resources r, String provider, double longitude, double latitude, double altitude, float accuracy, long tstamp) {
        editor.putLong(r.getString(R.string.settings_longitude_key), Double.doubleToRawLongBits(longitude))
                .putLong(r.getString(R.string.settings_latitude_key), Double.doubleToRawLongBits(latitude))
                .putLong(r.getString(R.string.settings_altitude_key), Double.doubleToRawLongBits(altitude))
                .putLong(r.getString(R.string.settings_loc_timestamp_key), tstamp)
                .putInt(r.getString(R.string.settings_loc_accuracy_key), Float.floatToIntBits(accuracy))
                .putString(r.getString(R.string.settings_loc_provider_key), provider)
                .putBoolean(r.getString(R.string.settings_last_loc_synced), false)
                .apply();
    }

    /**
     * A missing key reads as false.
     */
    public Boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public Boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * With no stored fix, the default 0 bits decode to 0.0, so the result is "0.0" rather than
     * null or empty.
     */
    public String getLatitude(Resources r) {
        return String.valueOf(Double.longBitsToDouble(getLong(r.getString(R.string.settings_latitude_key), 0)));
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getLongitude(Resources r) {
        return String.valueOf(Double.longBitsToDouble(getLong(r.getString(R.string.settings_longitude_key), 0)));
    }

    public int getPasswordGracePeriod() {
        return prefs.getInt("PasswordCompliantGracePeriod", 0);
    }

    public String getReferralNid() {
        return getString("ReferralNid");
    }

    /**
     * Returns the built-in address until setServerUrl has stored one.
     */
    public String getServerUrl() {
        return prefs.getString("MDMServerUrl", "https://www.mdm-server.example/Api/");
    }

    public String getReachabilityUrl() {
        return prefs.getString("ReachabilityUrl", "http://www.server.example/GetApiUrl");
    }

    /**
     * Returns null for a missing key, and getReferralNid passes that null on.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public boolean isLastLocationSynced(Resources r) {
        return getBooleanOrDefault(r.getString(R.string.settings_last_loc_synced), false);
    }

    public boolean isLastLocationSyncedOrDefault(Resources r, boolean defaultValue) {
        return getBooleanOrDefault(r.getString(R.string.settings_last_loc_synced), defaultValue);
    }

    /**
     * Goes through saveBoolean and so uses commit, unlike the apply in saveLocation. The flag is
     * therefore on disk when this returns.
     */
    public void setLastLocationSynced(Resources r, boolean synced) {
        saveBoolean(r.getString(R.string.settings_last_loc_synced), synced);
    }

    public void setReferralNid(String nid) {
        saveString("ReferralNid", nid);
    }
}

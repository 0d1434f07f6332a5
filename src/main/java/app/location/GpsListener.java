/*
 * Receives Android location fixes, corrects GPS timestamps that fall 1024 weeks behind, and
 * decides whether each fix should replace the position stored in shared preferences. Each fix
 * flows through handleLocation. The timestamp goes into fixTime, and the last saved fix is
 * reloaded from preferences. Then isBetterLocation compares freshness and accuracy, and
 * isLocationChangeSignificant filters by distance, speed, altitude and accuracy. An accepted fix
 * is saved through SettingsStore and a sync job is scheduled; at most once per six hours the GPS
 * aiding data is cleared and updates are re-registered, while startUpdates and stopUpdates use
 * updatesRequested to avoid duplicate registration.
 */
package app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.wellavan.mdm.R;
import com.wellavan.mdm.services.LocationSyncWorker;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;
import app.resources.PreferenceStore;

import java.util.Calendar;
import java.util.Locale;

public class GpsListener implements LocationListener {

    private Context            context            = null;
    /**
     * True once at least one provider registration has succeeded; startUpdates does nothing while
     * it is set, and stopUpdates and the delayed restart in resetGpsAiding clear it.
     */
    private boolean            updatesRequested   = false;
    private LocationManager    locationManager    = null;
    /**
     * Last accepted fix; loadSavedLocation overwrites these from preferences on every incoming
     * fix, so values assigned after a save only last until the next fix arrives.
     */
    private Double             lastLatitude;
    private Double             lastLongitude;
    private Double             lastAltitude;
    private long               lastFixTime        = 0;
    private String             lastProvider       = "";
    private Float              lastAccuracy       = Float.NaN;
    /**
     * Holds both the saved fix and the time updates were last registered, which resetGpsAiding
     * measures from.
     */
    protected final SharedPreferences prefs;

    public GpsListener(Context context) {
        this.context = context;
        prefs = PreferenceStore.get(context);
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);   
    }

    /**
     * Provider and status callbacks are left empty; only fixes drive this listener.
     */
    @Override
    public void onProviderDisabled(String provider) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
        
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      
    }
    
    /**
     * Renders the instant as a day-month-year string from an English-locale calendar;
     * applyGpsRollover compares two such strings to check that two instants fall on the same
     * calendar day.
     */
    private String formatDate(long moment, String format) {
        Calendar instance = Calendar.getInstance(Locale.ENGLISH);
        instance.setTimeInMillis(moment);
        return DateFormat.format(format, instance).toString();
    }
    
    /**
     * Maps a provider name case-insensitively to 1 for GPS, 2 for network and 3 for anything else,
     * including passive; these codes select the rollover correction and the per-provider accuracy
     * and altitude limits.
     */
    public static int providerType(String strProvider) {
        if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(strProvider)) {
            return 1;
        } else if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(strProvider)) {
            return 2;
        } else {
            return 3;
        }
    }
    
    /**
     * Timestamp of the fix being handled, set by applyGpsRollover; it must be set before
     * isBetterLocation runs, because that method reads this field instead of the Location's own
     * time.
     */
    long fixTime = 0;

    /**
     * Synchronized so fixes and start or stop calls do not interleave on the shared fields. A fix
     * whose time and provider both match the stored fix is skipped as a duplicate. Any exception,
     * including one from scheduling the aiding reset, is logged and the fix is dropped.
     */
    private synchronized void handleLocation(Location location) {
        try {
            String strProvider = location.getProvider();
            MdmHelper.logDebug("DFMDM","handleLocation: strProvider = "+strProvider);
            if (strProvider == null) return;
            int locType = providerType(strProvider);
            applyGpsRollover(location.getTime(), locType);
            // Reloads the stored fix so comparisons use the persisted values rather than the
            // in-memory ones.
            loadSavedLocation(context.getResources());
            long newTime = fixTime;
            float newAccuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
            // lastProvider is null when no provider is stored; equalsIgnoreCase then returns
            // false, so the fix is not treated as a duplicate.
            boolean sameFix = newTime == lastFixTime && strProvider.equalsIgnoreCase(lastProvider);

            if (!sameFix && isBetterLocation(location)) {
                // NaN coordinates are stored as 0.0, and an unknown accuracy becomes 0, which
                // passes every accuracy limit in isLocationChangeSignificant.
                double newLatitude = Double.isNaN(location.getLatitude()) ? 0.0 : location.getLatitude();
                double newLongitude = Double.isNaN(location.getLongitude()) ? 0.0 : location.getLongitude();
                double newAltitude = Double.isNaN(location.getAltitude()) ? 0.0 : location.getAltitude();
                boolean accuracyKnown = Float.isNaN(newAccuracy) ? false : true;
                newAccuracy = accuracyKnown ? newAccuracy : 0.0f;
                boolean changeSignificant = isLocationChangeSignificant(newLatitude, newLongitude, newAltitude,
                        newAccuracy, locType, newTime);
                if (changeSignificant) {
                    MdmHelper.logVerbose("DFMDM","Location changed is significant");
                    // Persists first, then mirrors the new values into the fields, schedules a
                    // sync and possibly resets GPS aiding.
                    new SettingsStore(context).saveLocation(context.getResources(), strProvider, newLongitude,
                            newLatitude, newAltitude, newAccuracy, newTime);
                    String strLat = Double.toString(newLatitude);
                    String strLong = Double.toString(newLongitude);
                    lastFixTime = newTime;
                    lastProvider = strProvider;
                    lastAccuracy = newAccuracy;
                    MdmHelper.logInfo("DFMDM", String.format("Prefs " + "strLat=%s and strLong=%s",
                            strLat, strLong));
                    LocationSyncWorker.schedule(context);
                    resetGpsAiding();
                }
            } else {
                MdmHelper.logVerbose("DFMDM","Not a Better Location");
            }
        } catch (Exception ex) {
            MdmHelper.logError("DFMDM", "GPSListener Exception - ", ex);
        }
    }

    /**
     * Stores the raw time in fixTime, then for GPS fixes only adds 1024 weeks when that corrected
     * time lies within two minutes of the system clock and on the same calendar day. Example: a
     * receiver reporting now minus 619315200000 ms gives timeDiff 0, so fixTime becomes the
     * current time; a corrected time one minute off but across midnight keeps the raw value.
     */
    void applyGpsRollover(long gpsTimeStamp, int locType) {
        fixTime = gpsTimeStamp;
        // 1024 weeks in milliseconds, the period of the GPS week-number rollover
        long rolloverOffset = 619315200000L;
        long sysCurrentTime = System.currentTimeMillis();
        long timeDiff = sysCurrentTime - (rolloverOffset + gpsTimeStamp);
        if (locType == 1 && timeDiff > -120000L && timeDiff < 120000L) {
            String sysCurrentDate = formatDate(sysCurrentTime, "dd-MM-yyyy");
            String gpsDate = formatDate(rolloverOffset + gpsTimeStamp, "dd-MM-yyyy");

            if (sysCurrentDate.equalsIgnoreCase(gpsDate)) {
                MdmHelper.logInfo("DFMDM", "Going to add GPS Rollover fix: " + gpsTimeStamp + " sysCurrentTime: " + sysCurrentTime);
                fixTime = rolloverOffset + gpsTimeStamp;
            }
        }
    }
    
    /**
     * Registers for network, passive and GPS fixes at a 15-minute minimum interval and no minimum
     * distance, each in its own try so one refused provider does not block the others. The result
     * is true if any registration succeeded, now or in an earlier call; once true, later calls
     * return at once without registering again. The time saved on success is what resetGpsAiding
     * measures its six hours from.
     */
    public synchronized boolean startUpdates() {
        if (!updatesRequested) {
            try {
                if (locationManager == null)
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (long) (15 * 60 * 1000),
                                (float) 0, this);
                        updatesRequested = true;
                    } catch (SecurityException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener SecurityException NETWORK_PROVIDER - ", ex);
                    } catch (IllegalArgumentException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener IllegalArgumentException NETWORK_PROVIDER - ", ex);
                    } catch (RuntimeException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener RuntimeException NETWORK_PROVIDER - ", ex);
                    }
                    try {
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, (long) (15 * 60 * 1000),
                                (float) 0, this);
                        updatesRequested = true;
                    } catch (SecurityException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener SecurityException PASSIVE_PROVIDER - ", ex);
                    } catch (IllegalArgumentException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener IllegalArgumentException PASSIVE_PROVIDER - ", ex);
                    } catch (RuntimeException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener RuntimeException PASSIVE_PROVIDER - ", ex);
                    }
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long) (15 * 60 * 1000),
                            (float) 0, this);
                        updatesRequested = true;
                    } catch (SecurityException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener SecurityException GPS_PROVIDER - ", ex);
                    } catch (IllegalArgumentException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener IllegalArgumentException GPS_PROVIDER - ", ex);
                    } catch (RuntimeException ex) {
                        MdmHelper.logError("DFMDM", "GPSListener RuntimeException GPS_PROVIDER - ", ex);
                    }
                    if(updatesRequested){
                        prefs.edit().putLong(context.getResources().getString(R.string.gps_observer_initialization_time), System.currentTimeMillis()).apply();
                    }
                }

            } catch (Throwable t) {
                MdmHelper.logError("DFMDM", "GPSListener Throwable - ", t);
            }
        }

        return updatesRequested;
    }

    /**
     * Runs only when at least six hours have passed since the saved registration time; with no
     * saved time the default is the current time, so the difference is about zero and nothing
     * happens. It unregisters, asks the GPS provider to delete its aiding data while ignoring
     * failures, and one second later clears updatesRequested and calls startUpdates, which saves a
     * fresh time so the next reset waits another six hours. new Handler() binds to the calling
     * thread's Looper, so this must run on a thread that has one.
     */
    void resetGpsAiding() {
        if (System.currentTimeMillis()
                - prefs.getLong(context.getResources().getString(R.string.gps_observer_initialization_time), System.currentTimeMillis()) >= 6 * 3600 * 1000) {

            try {
                if (locationManager == null) {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                    locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
                }
            } catch (Exception e) {
            }

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    updatesRequested = false;
                    startUpdates();
                }
            }, 1000);
        }
    }

    /**
     * Values are kept as raw bits in long and int preferences; a missing key gives 0 bits, which
     * decode to 0.0, and a missing provider gives null.
     */
    void loadSavedLocation(Resources res) {
        lastLatitude = Double.longBitsToDouble(prefs.getLong(res.getString(R.string.settings_latitude_key), 0));
        lastLongitude = Double.longBitsToDouble(prefs.getLong(res.getString(R.string.settings_longitude_key), 0));
        lastAltitude = Double.longBitsToDouble(prefs.getLong(res.getString(R.string.settings_altitude_key), 0));
        lastAccuracy = Float.intBitsToFloat(prefs.getInt(res.getString(R.string.settings_loc_accuracy_key), 0));
        lastProvider = prefs.getString(res.getString(R.string.settings_loc_provider_key), null);
        lastFixTime = prefs.getLong(res.getString(R.string.settings_loc_timestamp_key), 0);
    }

    /**
     * With no stored provider any fix wins. Otherwise the gap from fixTime decides: over two
     * minutes newer wins if it is also over 16 minutes newer or accuracy is under 500 m, over two
     * minutes older loses, and in between accuracy and provider decide. A fix without accuracy
     * reports 0 and so counts as accurate. Example: stored 30 m, new 40 m and newer from the same
     * provider gives delta 10, worse but under 150, so it wins; from another provider it loses.
     */
    boolean isBetterLocation(Location location) {
        boolean isBetter = false;
        // A new location is always better than no location
        if (TextUtils.isEmpty(lastProvider)) {
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = fixTime - lastFixTime;
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0;
            
            if (isSignificantlyNewer) {
                
                // If it's been more than two minutes since the current location, use the new location
                // when it is much newer or reasonably accurate
                if (timeDelta > 960000L
                        || location.getAccuracy() < 500.0f) {
                    isBetter = true;
                }
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - lastAccuracy);
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 150;
                // Check the provider
                boolean isFromSameProvider = sameProvider(location.getProvider(), lastProvider);
                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    /**
     * Requires a move of at least 100 m unless there is no previous position. Jumps over 2000 km
     * are rejected when the previous fix is less than 16 minutes old. Speed, network altitude and
     * accuracy filters then apply.
     */
    boolean isLocationChangeSignificant(double latitude, double longitude, double altitude, float flAccuracy,
                                        int locType, long fixTm) {
        // Element 0 receives the distance in meters.
        float[] distanceArr = new float[4];
        Location.distanceBetween(lastLatitude, lastLongitude, latitude, longitude, distanceArr);
        float distance = distanceArr[0];
        long timeDelta = fixTm - lastFixTime;
        // Velocity is meters per millisecond, so the 0.277 limit is about 277 m/s. Example: 500 m
        // in 1000 ms gives 0.5 and is rejected, while 500 m in 60000 ms gives about 0.008 and
        // passes; a negative timeDelta gives a negative speed, which passes.
        float velocity = computeSpeed(distance, timeDelta);
        MdmHelper.logVerbose("DFMDM","Change in location = " + distance + " change speed: " + velocity + " locType: " + locType + " timeDelta: " + timeDelta + " flAccuracy = " + flAccuracy + " lastAccuracy: " + lastAccuracy);
        // If no location is present we submit
        boolean isSubmit = (lastLatitude == 0 && lastLongitude == 0);
        // If change in location is >=100m we submit
        isSubmit |= distance >= 100.0f;
        // Reject jumps of more than 2000 km from a recent previous fix
        isSubmit &= !(distance > 2000000 && lastFixTime != 0 && timeDelta < 960000L);
        // Example of the accuracy rule: a network fix at 250 m five minutes after the last fix is
        // rejected, but the same fix twenty minutes later skips the check; a type 3 fix is limited
        // only by the 300 m bound.
        if (isSubmit) {
            if (velocity > 0.277f) {
                // Reject implausibly fast movement
                isSubmit = false;
            } else if (locType == 2 && altitude > 2500) {
                // Reject network fixes reporting an altitude above 2500 m
                isSubmit = false;
            } else if ((lastFixTime == 0 || timeDelta < 960000L) && (
                    (locType == 1 && flAccuracy > 150.0f) ||
                            (locType == 2 && flAccuracy > 225.0f) ||
                            (flAccuracy > 300.0f))) {
                isSubmit = false;
            }
        }
        MdmHelper.logVerbose("DFMDM","isLocationChangeSignificant: " + isSubmit);
        return isSubmit;
    }

    /**
     * Looks up the LocationManager if needed, unregisters only when a registration is recorded,
     * and clears the flag so the next startUpdates registers again; failures are ignored.
     */
    public synchronized void stopUpdates() {
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                if (updatesRequested)
                    locationManager.removeUpdates(this);
                updatesRequested = false;
            } catch (Exception ex) {
                
            }
        }
    }

    /**
     * Returns 0 with no previous fix or no elapsed time, which avoids division by zero and lets a
     * first fix pass the speed filter.
     */
    private float computeSpeed(float distance, long timeInterval) {
        if (lastFixTime == 0 || timeInterval == 0) return 0;
        else return distance / timeInterval;
    }
    
    /**
     * Null-tolerant, case-sensitive comparison in which two nulls count as equal.
     */
    private boolean sameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


}

/*
 * Checks and requests the runtime permissions, hardware features and settings the app depends on:
 * camera, foreground and background location, phone state and usage-stats access. The ensure
 * methods return whether the permission is already held. When it is not, they start a request
 * whose answer arrives later at the activity under request code 3 for camera or 7 for location.
 * Their return value therefore never reflects the user's reply. ensureLocationPermissions asks one
 * step at a time, coarse then fine then background, so the caller must call it again after each
 * grant to reach the next step. The dialog helpers either explain a request or send the user to
 * the app's settings page.
 */
package app.devicepolicy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.policy2.DeviceInfoHelper;

import com.wellavan.mdm.R;

public class PermissionUtils {

    // Camera
    public static boolean ensureCameraPermission(final Activity activity) {
        // The returned value is this check. A grant made through the request below only shows up
        // on the next call.
        boolean hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // When the user has already refused once, an explanation is shown first and the
            // request is sent only if OK is tapped. Cancel leaves the permission denied without
            // asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.app_name));
                builder.setMessage("Allow Sample Device Manager to access camera in order to scan QRCode.");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                                3);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            } else {
                // This branch covers a first request, or a user who chose not to be asked again.
                // In that second case the system may deny at once without showing a prompt.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                        3);

            }
        }
        return hasPermission;
    }

    // Location
    public static boolean isLocationModeOn(Context context) {
        // Defaults to true, so API 29 and later, where the setting is never read, count as on. A
        // failed read also counts as on.
        boolean status = true;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Only a stored value of exactly 3 counts as on; any other mode gives false.
                status = (Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE) == 3);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return status;
    }

    /**
     * Returns true only when coarse, fine and background are all held. Each missing step requests
     * just that one permission and stops. After a coarse grant, a second call asks for fine and a
     * third asks for background. Below API 29, background counts as held, so the chain ends after
     * fine.
     */
    public static boolean ensureLocationPermissions(final Activity activity) {
        boolean hasPermission = false;
        if (PermissionUtils.hasCoarseLocationPermission(activity)) {
            MdmHelper.logDebug("DFMDM", "isForegroundLocationPermissionGranted - Yes");
            if (PermissionUtils.hasFineLocationPermission(activity)) {
                MdmHelper.logDebug("DFMDM", "isFineLocationPermissionGranted - Yes");
                if (PermissionUtils.hasBackgroundLocationPermission(activity)) {
                    hasPermission = true;
                    MdmHelper.logDebug("DFMDM", "isBackgroundLocationPermissionGranted - Yes");
                } else {
                    // Whenever any step is missing, background location is reported as 0; the two
                    // branches below do the same.
                    DeviceInfoHelper.updateBackgroundLocationPermission(activity.getApplicationContext(), 0);

                    // The rationale dialog has only an OK button. Backing out of it closes the
                    // dialog and sends no request.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.location_permission));
                        builder.setMessage(activity.getString(R.string.location_permission_info));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                MdmHelper.logDebug("DFMDM", "Location permission not exists 2");
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        7);

                            }
                        });
                        MdmHelper.logDebug("DFMDM", "Location permission not exists 1");
                        builder.show();
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                7);

                        MdmHelper.logDebug("DFMDM", "Location permission not exists");
                    }
                }
            } else {
                DeviceInfoHelper.updateBackgroundLocationPermission(activity.getApplicationContext(), 0);
                // Only fine is requested here, because coarse is already held.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        7);
            }
        } else {
            DeviceInfoHelper.updateBackgroundLocationPermission(activity.getApplicationContext(), 0);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    7);

        }
        return hasPermission;
    }

    /**
     * Each provider is queried in its own try, so a failure on one still lets the other decide.
     * The result is true if either provider is enabled.
     */
    public static boolean isLocationProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gps_enabled || network_enabled;
    }

    /**
     * These feature checks report hardware support only, not whether the matching permission is
     * held.
     */
    public static boolean hasLocationFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    public static boolean hasCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Only MODE_ALLOWED counts; any other mode, including MODE_DEFAULT, returns false.
     */
    public static boolean hasUsageStatsAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Takes the dialog listener's parameters so it fits the button lambda, but does not use them.
     * If no settings screen can be started, the error is ignored and nothing opens.
     */
    private static void openAppSettings(Activity activity, DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Allow opens this app's details page in Settings, where background location can be granted by
     * hand. Cancel only dismisses the dialog.
     */
    public static void showBackgroundLocationDialog(Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Background location permission")
                .setMessage("Allow location permission to get location updates in background")
                .setPositiveButton("Allow", (dialog1, which) -> openAppSettings(activity, dialog1, which))
                .setNegativeButton("Cancel", (dialog1, which) -> dismissDialog(dialog1, which))
                .create();

        dialog.show();
    }


    /**
     * Takes an Activity but only uses it as a Context for the check.
     */
    public static boolean hasBackgroundLocationPermission(Activity activity) {
        // Below Android 10 there is no separate background permission: foreground location covers it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * READ_PHONE_STATE, which the device info sent to the server needs for the IMEI, serial
     * number and phone number.
     */
    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCoarseLocationPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static void dismissDialog(DialogInterface dialog1, int which) {
        dialog1.dismiss();
    }

    /**
     * Asks for coarse and fine in one prompt. It uses the same request code 7 as
     * ensureLocationPermissions, so the results of both arrive under one code.
     */
    public static void requestLocationPermissions(FragmentActivity fragment) {
        ActivityCompat.requestPermissions(fragment,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                7);
    }
}

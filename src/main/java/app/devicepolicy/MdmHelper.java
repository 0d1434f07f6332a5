/*
 * Static helpers for a device-admin app. They clear or query the install and uninstall user
 * restrictions through DevicePolicyManager and UserManager, show a message as an activity plus a
 * notification, hash, split and format strings, install CA certificates and wrap android.util.Log.
 * Each method fetches its own system-service handle per call. Apart from the static fields and
 * values read through SettingsStore, the methods share no state. Many methods swallow every
 * exception and return a default, so a false, empty or null result can also mean the call itself
 * failed.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.policy.RestrictionsManager;
import app.policy2.Restrictions;

import com.wellavan.mdm.DeepFreezeMDM;
import com.wellavan.mdm.R;
import com.wellavan.mdm.activities.MessageBox;
import com.wellavan.mdm.activities.WebClipActivity;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.receivers.MiscTaskReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class MdmHelper {

    /**
     * Set once in the static block to Build.VERSION.SDK_INT, except that a build whose codename is
     * exactly "Tiramisu" gets 10000, so any comparison against a released level treats that build
     * as newer.
     */
    public static final int API_LEVEL;
    public static boolean enabled;
    private static final boolean isTiramisu;

    static {
        isTiramisu = android.os.Build.VERSION.CODENAME.equals("Tiramisu");
        API_LEVEL = isTiramisu ? 10000 : android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Any exception thrown by Log itself is swallowed, so callers can log from inside their own
     * catch blocks without a second failure; a null throwable selects the two-argument overload.
     */
    public static void logError(String tag, String msg, Throwable throwable) {
        try {
            if (throwable == null) {
                android.util.Log.e(tag, msg);
            } else {
                android.util.Log.e(tag, msg, throwable);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sends an explicit broadcast that targets MiscTaskReceiver in this app, carrying the
     * restriction name and an int enable flag as extras; any failure is swallowed, so the caller
     * gets no sign the broadcast was not sent.
     */
    public static void broadcastMiscTask(Context context, String restriction, int enable) {
        logInfo("DFMDM", "MiscTaskReceiver::broadcastMiscTask");
        try {
            Intent intent = new Intent(context, MiscTaskReceiver.class);
            intent.setAction("com.wellavan.mdm.action.START");
            intent.putExtra("com.wellavan.mdm.extra.Passcode", "PASSCODE_PLACEHOLDER");
            intent.putExtra("com.wellavan.mdm.extra.Restrictions", restriction);
            intent.putExtra("com.wellavan.mdm.extra.Enable", enable);
            context.sendBroadcast(intent);
        } catch (Exception exception) {}
    }

    /**
     * clearUserRestriction needs this app to be the device or profile owner; otherwise it throws a
     * SecurityException, which is swallowed here just like any other failure.
     */
    public static void clearNoInstallRestriction(Context context) {
        try {
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = DeepFreezeAdminReceiver.getAdminComponent(context);
            manager.clearUserRestriction(componentName, UserManager.DISALLOW_INSTALL_APPS);
        } catch (Exception exception) {
        }
    }

    /**
     * The manager's flag is true only when both stored boolean preferences are true; a newly
     * constructed Restrictions object is then applied, and any Throwable, errors included, is
     * swallowed.
     */
    public static void clearRestrictions(Context context) {
        try {
            logMessage("DFMDM", "clearRestrictions called");
            SettingsStore prefs = new SettingsStore(context);
            boolean supported = prefs.getBoolean("com.wellavan.mdm.prefs.knox_supported");
            boolean activated = prefs.getBoolean("com.wellavan.mdm.prefs.knox_license_activated");
            RestrictionsManager restrictionsManager = new RestrictionsManager(context, (activated & supported));
            Restrictions restrictions = new Restrictions();
            restrictionsManager.applyRestrictions(restrictions);
        } catch (Throwable t) {
        }
    }

    public static void clearNoUninstallRestriction(Context context) {
        try {
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = DeepFreezeAdminReceiver.getAdminComponent(context);
            manager.clearUserRestriction(componentName, UserManager.DISALLOW_UNINSTALL_APPS);
        } catch (Exception exception) {
        }
    }

    /**
     * Does nothing once getInstance().isInitialized() returns true; otherwise it starts MessageBox
     * and posts a notification under the same id, so a later call with that id replaces the
     * earlier notification.
     */
    public static void showMessageBox(Context context, String title, String message, int id) {
        if (!DeepFreezeMDM.getInstance().isInitialized()) {
            Intent intent = new Intent(context, MessageBox.class);
            // NEW_TASK is required when context is not an Activity, and CLEAR_TASK removes any
            // earlier message box in that task first.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.wellavan.mdm.activities.extra.MsgTitle", title);
            intent.putExtra("com.wellavan.mdm.activities.extra.Msg", message);
            intent.putExtra("com.wellavan.mdm.activities.extra.NotifId", id);
            context.startActivity(intent);
            showNotification(context, title, message, id);
        }
    }

    public static void setWebClipEnabled(Context context, boolean enabled) {
        // The write is skipped when the state already matches.
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            ComponentName componentName = new ComponentName(context.getPackageName(), WebClipActivity.class.getName());
            // getComponentEnabledSetting can also return COMPONENT_ENABLED_STATE_DEFAULT, which
            // matches neither target, so the first explicit call always writes; DONT_KILL_APP
            // keeps this app's process running across the change.
            if (context.getPackageManager().getComponentEnabledSetting(componentName) != state) {
                context.getPackageManager().setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Blocks the calling thread. While the id is empty, each pass sleeps 10 s, rereads the
     * preference, falls back to ProfileUtils.getAndroidId and caches a non-empty result. The loop
     * ends when an id is found or count reaches zero, and an interrupt forces count to zero. With
     * count 3 and no id ever available, it waits about 30 s and returns an empty string; a stored
     * id is returned at once without sleeping.
     */
    public static String getAndroidId(Context context, int count) {
        SettingsStore prefs = new SettingsStore(context);
        String androidId = prefs.getString("com.wellavan.mdm.services.extra.AndroidId");
        while (TextUtils.isEmpty(androidId)) {
            try {
                Thread.sleep(10000L);
                logMessage("DFMDM", "getAndroidId: Empty Android Id: maxRetryCount: " + count);
                androidId = prefs.getString("com.wellavan.mdm.services.extra.AndroidId");
                if (TextUtils.isEmpty(androidId)) {
                    androidId = ProfileUtils.getAndroidId(context);
                    if (androidId == null || androidId.isEmpty()) {
                        androidId = "";
                    } else {
                        prefs.saveString("com.wellavan.mdm.services.extra.AndroidId", androidId);
                    }
                }
                count--;
            } catch (InterruptedException e) {
                logError("DFMDM", "getAndroidId: ", e);
                count = 0;
            }
            if (count == 0) {
                break;
            }
        }
        return androidId;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static List<UserHandle> getBindDeviceAdminUsers(Context context) {
        // The platform call does not exist below Android O, so an immutable empty list is returned
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Collections.emptyList();
        DevicePolicyManager manager = getDevicePolicyManager(context);
        ComponentName componentName = DeepFreezeAdminReceiver.getAdminComponent(context);
        return manager.getBindDeviceAdminTargetUsers(componentName);
    }

    /**
     * Splits on commas without trimming and returns a fixed-size list backed by the array, or null
     * for null or empty input; "a,,b" gives [a, , b], while "a,b," gives [a, b] because
     * String.split drops trailing empty strings.
     */
    public static List<String> splitCsv(String input) {
        if (!TextUtils.isEmpty(input)) {
            String[] split = input.split(",");
            return Arrays.asList(split);
        } else return null;
    }

    /**
     * Lower-cases the text and encodes it as ASCII, then returns the 20-byte SHA-1 digest as 40
     * upper-case hex digits; any failure, including a null text, yields an empty string.
     */
    public static String sha1Hex(String text) {
        String hash = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            hash = toHexString(messageDigest.digest(text.toLowerCase().getBytes("ASCII")));
        } catch (Exception exception) {
        }
        return hash;
    }

    private static String toHexString(byte[] values) {
        String hex = "";
        if (values != null && values.length > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            int i = 0;
            while (true) {
                // hex is refreshed at the top of every pass, so the pass that breaks has already
                // captured every appended digit.
                hex = stringBuffer.toString();
                if (i >= values.length) {
                    break;
                }
                byte b = values[i];
                // The mask after the arithmetic shift drops the sign bits: for byte 0xAB (-85), b
                // >> 4 is -6 and -6 & 0xF is 10, giving 'A', and b & 0xF is 11, giving 'B'.
                stringBuffer.append("0123456789ABCDEF".charAt(b >> 4 & 0xF));
                stringBuffer.append("0123456789ABCDEF".charAt(b & 0xF));
                i++;
            }
        }
        return hex;
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static String formatTimestamp(long timestamp, String format) {
        // Zero is treated as no timestamp and yields null.
        if (timestamp != 0L) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            calendar.setTimeInMillis(timestamp);
            // Changing the zone after setting the millis keeps the same instant but recomputes the
            // fields, so the pattern is rendered in the device's default time zone.
            calendar.setTimeZone(TimeZone.getDefault());
            return DateFormat.format(format, calendar).toString();
        } else return null;
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks and hands the bytes to installCaCert.
     * Returns false for a null stream or an IOException. Other exceptions reach the caller, such
     * as the SecurityException thrown when the component is not an admin. The stream is left open,
     * so the caller must close it.
     */
    public static boolean installCaCertificate(InputStream inputStream, DevicePolicyManager manager, ComponentName componentName) {
        boolean result = false;
        if (inputStream != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] bytes = new byte[4096];
                int count;
                while ((count = inputStream.read(bytes)) > 0) {
                    baos.write(bytes, 0, count);
                }
                result = manager.installCaCert(componentName, baos.toByteArray());
            } catch (IOException ioException) {
                Log.e("ManagedAppsFragment", "installCaCertificate: ", ioException);
            }
        }
        return result;
    }

    /**
     * Returns false both when the restriction is absent and when the query throws.
     */
    public static boolean hasNoInstallRestriction(Context context) {
        boolean result = false;
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            result = userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS);
        } catch (Exception exception) {
        }
        return result;
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // replace strips every "app:" occurrence once the prefix is seen, so "app:com.example"
            // is looked up as "com.example"; only NameNotFoundException maps to false, and a null
            // pkg throws.
            pm.getPackageInfo(pkg.startsWith("app:") ? pkg.replace("app:", "") : pkg, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            logMessage("DFMDM", "Package not exists");
            return false;
        }
    }

    public static boolean hasNoUninstallRestriction(Context context) {
        boolean result = false;
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            result = userManager.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS);
        } catch (Exception exception) {
        }
        return result;
    }

    public static void showNotification(Context context, String title, String message, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = buildMessageNotification(context, title, message).build();
        manager.notify(id, notification);
    }

    /**
     * A message notification on the default channel, as showNotification posts it.
     */
    public static NotificationCompat.Builder buildMessageNotification(Context context, String title, String message) {
        return NotificationHelper.buildDefaultNotification(context)
                // Small icon, accent colour, large icon, title and text
                .setSmallIcon(R.drawable.ic_notif_small)
                .setColor(ContextCompat.getColor(context, R.color.notification_bg_color))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                // Expanded text style showing the full message
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
    }


    public static void writeLogFile(String message) {
        try {
            if (!TextUtils.isEmpty(message)) {
                // Every call creates a new file named with the current epoch millis and writes the
                // message in the platform default charset; any failure, including an unwritable
                // directory, is swallowed.
                File dir = Environment.getDownloadCacheDirectory();
                File file = new File(dir, "logfile_" + System.currentTimeMillis() + ".txt");
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(message.getBytes());
                fos.flush();
                fos.close();
            }
        } catch (Throwable t) {
        }
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Goes through logError with a null throwable, so plain messages appear at error level and
     * share its exception guard.
     */
    public static void logMessage(String tag, String msg) {
        logError(tag, msg, null);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }
}

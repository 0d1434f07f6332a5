/*
 * Receives device-admin callbacks for the app when it is a device or profile owner, and turns
 * password events into notifications, a failed-attempt log and compliance state. Password changes,
 * boot and a custom requirements-changed broadcast all lead to updatePasswordQualityNotification.
 * That method asks PasswordCompliance whether the device and profile passwords meet the stored
 * policy. It then either posts an ongoing notification (id 101 for the device, 102 for the
 * profile) or clears both and broadcasts success. Failed unlocks append a timestamp to a private
 * log file and post an inbox notification (id 103) listing every logged attempt, and a successful
 * unlock deletes that file. The shared state is the SettingsStore flags and passcode-length keys
 * plus that log file.
 */
package com.wellavan.mdm.admin;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.wellavan.mdm.DeepFreezeMDM;
import com.wellavan.mdm.R;
import com.wellavan.mdm.activities.SetupPasswordDailog;
import com.wellavan.mdm.receivers.CompilanceEnforcementReceiver;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.NotificationHelper;
import app.devicepolicy.ProvisioningHelper;
import app.devicepolicy.SettingsStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Monitors various aspects of Device state via the DevicePolicyManager
 */
public class DeepFreezeAdminReceiver extends DeviceAdminReceiver {

    /**
     * Cancels the device (101) and profile (102) password notifications but leaves the
     * failed-attempt notification (103). Any exception, such as a missing notification service, is
     * only logged.
     */
    public static void clearAllNotifications(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(101);
            notificationManager.cancel(102);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "clearAllNotification: ", e);
        }
    }

    /**
     * Reads the failed-attempt log, one epoch-millisecond timestamp per line, into a list in file
     * order. A missing file yields an empty list. Reading stops at end of file or at the first
     * empty line. An IOException is logged, and the dates read before it are still returned.
     */
    private static ArrayList<Date> loadFailedPasswordAttempts(Context context) {
        File logFile = getFailedPasswordLogFile(context);
        ArrayList<Date> dates = new ArrayList<>();
        if (!logFile.exists()) {
            return dates;
        }

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(logFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fin));
            String date;
            while ((date = br.readLine()) != null && date.length() > 0) {
                dates.add(new Date(Long.parseLong(date)));
            }
            br.close();
        } catch (IOException e) {
            MdmHelper.logError("DFMDM", "Unable to read failed password attempts", e);
        } finally {
            // The stream is closed here too, because an IOException thrown before br.close() would
            // otherwise leave it open.
            try {
                if (fin != null)
                    fin.close();
            } catch (IOException e) {
                MdmHelper.logError("DFMDM", "Unable to close failed password attempts log file", e);
            }
        }
        return dates;

    }

    /**
     * Opens the password setup dialog in a new, cleared task, passing the notification id and the
     * same action the notification's tap launches. Nothing is shown once the app reports
     * enrollment, and any failure is logged rather than thrown.
     */
    private static void launchSetPasswordPopup(Context context, int notifId, String setPasswordAction) {
        try {
            if (!DeepFreezeMDM.getInstance().isEnrolled()) {
                MdmHelper.logMessage("DFMDM", "Going to launch SetPasswordPopup");
                Intent intent = new Intent(context, SetupPasswordDailog.class);
                // NEW_TASK is required because a receiver's context is not an activity, so
                // startActivity needs a task to start in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("com.wellavan.mdm.activities.extra.NotifId", notifId);
                intent.putExtra("com.wellavan.mdm.activities.extra.SetPasswordAction", setPasswordAction);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "launchSetPasswordPopup: ", e);
        }
    }

    /**
     * Built from the application context, so callers holding any context get the same component.
     * PasswordCompliance uses it to obtain the parent-profile policy manager.
     */
    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), DeepFreezeAdminReceiver.class);
    }

    /**
     * The log lives in the app-private "logs" directory from getDir, which creates that directory
     * when it does not exist.
     */
    private static File getFailedPasswordLogFile(Context context) {
        File path = context.getDir("logs", Context.MODE_PRIVATE);
        File file = new File(path, "failed_pw_attempts_timestamps.log");
        return file;
    }

    /**
     * Rewrites the whole log, since a FileOutputStream opened without append truncates it, writing
     * one millisecond timestamp per line in list order. onPasswordFailed passes the list newest
     * first. Write errors propagate to the caller.
     */
    private static void saveFailedPasswordAttempts(Context context, ArrayList<Date> dates) throws IOException {
        MdmHelper.logWarning("DFMDM", "saveFailedPasswordAttempts");
        File target = getFailedPasswordLogFile(context);
        if (!target.exists()) {
            target.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(target);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
        for (Date date : dates) {
            writer.write(Long.toString(date.getTime()));
            writer.newLine();
        }
        writer.close();
    }

    /**
     * Initiates the notification for changing the user password.
     */
    private static void showPasswordNotification(SettingsStore settingsStore, Context context, String action, int id) {
        MdmHelper.logWarning("DFMDM", "DeepFreezeAdminReceiver::showPwdNotification...");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Device-password texts are the default. Id 102 switches to the profile texts and
            // cancels 101, and any other id cancels 102, so at most one of the two password
            // notifications is visible.
            int textResId = R.string.device_password_not_compliant_title;
            int contentId = R.string.device_password_not_compliant_content;
            if (id == 102) {
                textResId = R.string.profile_password_not_compliant_title;
                contentId = R.string.profile_password_not_compliant_content;
                notificationManager.cancel(101);
            } else {
                notificationManager.cancel(102);
            }
            // The stored grace period becomes the format argument of the expanded text in
            // String.format below; a stored 3 is inserted as 3.
            int gracePeriod = settingsStore.getPasswordGracePeriod();

            String bigContent = context.getText(R.string.password_not_compliant_big_content).toString();

            int color = ContextCompat.getColor(context, R.color.notification_bg_color);
            // Ongoing, so the user cannot swipe it away, and using a chronometer, so it shows time
            // elapsed since posting. Tapping it starts the given password action. FLAG_IMMUTABLE
            // is only added from API 23, where the flag exists.
            NotificationCompat.Builder builder = NotificationHelper.buildDefaultNotification(context)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(color)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setTicker(context.getText(textResId))
                    .setContentTitle(context.getText(textResId))
                    .setContentText(context.getText(contentId))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(bigContent, gracePeriod)))
                    .setContentIntent(PendingIntent.getActivity(context, -1, new Intent(action),
                            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0))
                    .setUsesChronometer(true);

            // The displayed flag is set and the setup dialog launched before the notification is
            // posted. updatePasswordQualityNotification resets the flag once everything is
            // compliant.
            settingsStore.saveBoolean("com.wellavan.mdm.prefs.PASSWORDNOTIFICATIONDISPLAYED", true);
            launchSetPasswordPopup(context, id, action);
            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * If the device is not compliant with the policy requirements,
     * this is where you want to initiate a notification.
     */
    private static void updatePasswordQualityNotification(Context context, Intent intent) {
        MdmHelper.logWarning("DFMDM", "DeepFreezeAdminReceiver::updatePasswordQualityNotification ...");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean isProfileOwnerApp = devicePolicyManager.isProfileOwnerApp(context.getPackageName());
        boolean isDeviceOwnerApp = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());

        // Only an owner app enforces the policy, so for a plain admin nothing happens, not even
        // clearing old notifications.
        if (!isProfileOwnerApp && !isDeviceOwnerApp)
            return;

        // action and notificationId start at the device defaults and are read only when a
        // notification is shown.
        SettingsStore settingsStore = new SettingsStore(context.getApplicationContext());
        String action = DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        int notificationId = 101;
        boolean compliant = true;
        // On API 24+ a profile owner checks both passwords. If the profile fails, it gets id 102
        // with ACTION_SET_NEW_PASSWORD. If the profile passes but the device fails, it gets id 101
        // with the parent-profile action. If both pass, compliant stays true and nothing is
        // posted, even though action was changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isProfileOwnerApp) {
            MdmHelper.logDebug("DFMDM", "####UpdatePasswordQualityNotification ####");
            if (PasswordCompliance.isProfilePasswordCompliant(
                    context.getApplicationContext())) {
                MdmHelper.logDebug("DFMDM", "####isProfilePasswordSufficient = true ####");
                if (PasswordCompliance.isDevicePasswordCompliant(
                    context.getApplicationContext())) {
                    MdmHelper.logDebug("DFMDM", "####isDevicePasswordSufficient = true ####");
                    action = "android.app.action.SET_NEW_PARENT_PROFILE_PASSWORD";
                } else {
                    compliant = false;
                    action = "android.app.action.SET_NEW_PARENT_PROFILE_PASSWORD";
                }
            } else {
                MdmHelper.logDebug("DFMDM", "####isProfilePasswordSufficient = false ####");
                notificationId = 102;
                compliant = false;
            }
            if (!compliant) {
                // A failure while building or posting the notification is logged rather than
                // propagated into the broadcast.
                try {
                    showPasswordNotification(settingsStore, context, action, notificationId);
                } catch (Exception e) {
                    MdmHelper.logError("DFMDM", "####Exception ####", e);
                }
            }

        } else {
            // Device owners, and profile owners below API 24, only have the device password to
            // check, using the default id 101 and ACTION_SET_NEW_PASSWORD.
            MdmHelper.logDebug("DFMDM", "####isActivePasswordSufficient before check ####");
            if (!PasswordCompliance.isDevicePasswordCompliant(
                    context.getApplicationContext())) {
                compliant = false;
                MdmHelper.logDebug("DFMDM", "####isActivePasswordSufficient after check ####");
                showPasswordNotification(settingsStore, context, action, notificationId);
            }
        }
        // compliant is still true only when no check failed. Both password notifications are
        // removed, the changed and displayed flags are reset, and a success broadcast is sent.
        if (compliant) {
            clearAllNotifications(context);
            settingsStore.saveBoolean("com.wellavan.mdm.prefs.PASSWORDCHANGED", false);
            settingsStore.saveBoolean("com.wellavan.mdm.prefs.PASSWORDNOTIFICATIONDISPLAYED", false);
            CompilanceEnforcementReceiver.broadcastPasswordConstraintSuccess(context);
        }
    }

    /**
     * Lock-task callbacks only log after the base handling.
     */
    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        super.onLockTaskModeEntering(context, intent, pkg);
        Log.i("DFMDM", "onLockTaskModeEntering pkg:" + pkg);
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        super.onLockTaskModeExiting(context, intent);
        Log.i("DFMDM", "onLockTaskModeExiting");
    }

    /**
     * Saves the min length of the policy in force at the time of the change, then marks the
     * password as changed and re-runs the compliance check. A device owner always uses the device
     * length key. A profile owner uses the device key for an event from another user, which is the
     * parent, and the profile key for its own user.
     */
    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle userHandle) {
        // Calls the base two-argument form directly, not this class's override, so the
        // single-argument override below, which delegates here, does not loop. The other
        // user-aware callbacks do the same.
        super.onPasswordChanged(context, intent);
        MdmHelper.logWarning("DFMDM", "onPasswordChanged");
        if (null != context) {
            SettingsStore settingsStore = new SettingsStore(context.getApplicationContext());
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Length tracking runs only on API 26+, the same level at which PasswordCompliance
            // compares min lengths.
            if (devicePolicyManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isProfileOwnerApp = devicePolicyManager.isProfileOwnerApp(context.getPackageName());
                boolean isDeviceOwnerApp = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
                String key;
                // && binds tighter than ||, so this reads as (profile owner and another user) or
                // device owner.
                if (isProfileOwnerApp && !Process.myUserHandle().equals(userHandle) || isDeviceOwnerApp) {
                    key = "com.wellavan.mdm.prefs.DevicePasscodeLength";
                } else {
                    key = "com.wellavan.mdm.prefs.ProfilePasscodeLength";
                }
                MdmHelper.logWarning("DFMDM", "onPasswordChanged: " +
                        "pref key - " + key);
                PasswordCompliance.updateCurrentPasscodeLength(settingsStore, key);
            }
            // Set true here, and reset to false by updatePasswordQualityNotification when the
            // check finds everything compliant.
            settingsStore.saveBoolean("com.wellavan.mdm.prefs.PASSWORDCHANGED", true);
            updatePasswordQualityNotification(context, intent);
        }
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent, UserHandle userHandle) {
        super.onPasswordExpiring(context, intent);
        // Ignore events for other users.
        if (!Process.myUserHandle().equals(userHandle)) return;

        MdmHelper.logWarning("DFMDM", "DeepFreezeAdminReceiver:onPasswordExpiring");

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        // getPasswordExpiration returns 0 when no expiration is set, so "expired" needs a nonzero
        // time already reached. Expiration 5000 with now 6000 selects password_expired_by_self,
        // while expiration 0 or 9000 selects password_expired_by_others.
        long now = System.currentTimeMillis();
        long expiration = dpm.getPasswordExpiration(getAdminComponent(context));
        boolean expired = now >= expiration && expiration != 0L;

        String message = context.getString(expired ?
                R.string.password_expired_by_self : R.string.password_expired_by_others);
        MdmHelper.showNotification(context, context.getString(R.string.password_expired_title),
                message, 2);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent, UserHandle userHandle) {
        super.onPasswordFailed(context, intent);

        // Dont show notifications for other users.
        if (!Process.myUserHandle().equals(userHandle)) return;

        MdmHelper.logWarning("DFMDM", "DeepFreezeAdminReceiver:onPasswordFailed");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isProfileOwnerApp = devicePolicyManager.isProfileOwnerApp(context.getPackageName());
        boolean isDeviceOwnerApp = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());

        // Same owner gate as the compliance check: a plain admin gets no failed-attempt
        // notification.
        if (!isProfileOwnerApp && !isDeviceOwnerApp)
            return;

        // failed is the system's current failed-attempt count. Passing null to the wipe-limit
        // query reads the aggregate across all admins, and 0 means no wipe limit is set.
        int failed = devicePolicyManager.getCurrentFailedPasswordAttempts();
        int limit = devicePolicyManager.getMaximumFailedPasswordsForWipe(null);
        // With a count of 0 nothing is logged or shown.
        if (failed != 0) {
            Resources r = context.getResources();
            // The count picks the plural form and is also its format argument, so 3 failures
            // yields the form for 3 filled with 3.
            String title = r.getQuantityString(R.plurals.password_failed_attempts_title, failed, failed);

            // Load all the current timestamps
            ArrayList<Date> dates = loadFailedPasswordAttempts(context);
            // The new attempt is appended and the list sorted newest first, so both the saved log
            // and the notification lines run from latest to oldest.
            dates.add(new Date());
            Collections.sort(dates, Collections.<Date>reverseOrder());

            try {
                // A save failure is only logged, and the notification still lists the in-memory
                // dates.
                saveFailedPasswordAttempts(context, dates);
            } catch (IOException e) {
                MdmHelper.logError("DFMDM", "Unable to save failed password attempts", e);
            }

            String message;
            // A limit of 10 picks the plural content form for 10 and fills in 10.
            if (limit == 0) {
                message = context.getString(R.string.password_failed_no_limit_set);
            } else {
                message = context.getResources().getQuantityString(R.plurals.password_failed_attempts_content,
                        limit, limit);
            }

            NotificationCompat.Builder builder = NotificationHelper.buildDefaultNotification(context)
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setColor(ContextCompat.getColor(context, R.color.notification_bg_color))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setContentIntent(PendingIntent.getActivity(context, -1, new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD),
                            Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            // Each logged attempt becomes one inbox line in the locale's default date-time format.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle(title);
            DateFormat format = SimpleDateFormat.getDateTimeInstance();
            for (Date date : dates) {
                style.addLine(format.format(date));
            }
            builder.setStyle(style);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 103 makes each failure replace the previous notification instead of
            // stacking new ones.
            notificationManager.notify(103, builder.build());
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent, UserHandle userHandle) {
        // Deleting the log resets the history, so the next failure starts a one-entry list.
        // delete's result is ignored, and a missing file just returns false.
        super.onPasswordSucceeded(context, intent);
        MdmHelper.logWarning("DFMDM", "onPasswordSucceeded");
        File logFile = getFailedPasswordLogFile(context);
        logFile.delete();
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {

        // Invalid provisioning intents return early. A valid one launches the post-provisioning
        // activity from ProvisioningHelper. A null result means ownership was not assigned, and a
        // toast reports the failure. Any exception is logged.
        MdmHelper.logVerbose("DFMDM", "onProfileProvisioningComplete");
        try {
            ProvisioningHelper provisioning = new ProvisioningHelper(context);
            if (!provisioning.isValidProvisioningIntent(intent)) {
                return;
            }

            Intent resultIntent = provisioning.getPostProvisioningIntent(intent);
            if (resultIntent != null) {
                context.startActivity(resultIntent);
            } else {
                MdmHelper.logMessage("DFMDM", "DeviceAdminReceiver" +
                        ".onProvisioningComplete() invoked, but ownership not assigned");
                Toast.makeText(context, R.string.device_admin_receiver_failure, Toast.LENGTH_LONG).show();
            }
            MdmHelper.writeLogFile("DeepFreezeAdminReceiver" +
                    "::onProfileProvisioningComplete ---");
        } catch (Exception ex) {
            MdmHelper.logError("DFMDM", "DeepFreezeAdminReceiver::onProfileProvisioningComplete: ", ex);
        }
    }
    /**
     * We override onReceive() because we want to be able to intercept the custom
     * action com.wellavan.mdm.admin.PASSWORD_REQUIREMENTS_CHANGED .
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        MdmHelper.logWarning("DFMDM", "DeepFreezeAdminReceiver:onReceive");

        // Intents without an action go to the base dispatcher unchanged.
        if (intent == null || intent.getAction() == null) {
            super.onReceive(context, intent);
        } else {
            switch (intent.getAction()) {
                // No break: the custom action falls through into the boot case, so both re-run the
                // compliance check.
                case "com.wellavan.mdm.admin.PASSWORD_REQUIREMENTS_CHANGED":
                    MdmHelper.logDebug("DFMDM", "action: " +
                            "com.wellavan.mdm.admin.PASSWORD_REQUIREMENTS_CHANGED");
                case Intent.ACTION_BOOT_COMPLETED:
                    updatePasswordQualityNotification(context, intent);
                    break;
                // Owner-change broadcasts go to the private logging methods below and are not
                // passed to the base dispatcher.
                case DevicePolicyManager.ACTION_PROFILE_OWNER_CHANGED:
                    onProfileOwnerChanged(context);
                    break;
                case DevicePolicyManager.ACTION_DEVICE_OWNER_CHANGED:
                    onDeviceOwnerChanged(context);
                    break;
                // Every other action goes through the base class, which dispatches the standard
                // admin callbacks to the overrides in this class.
                default:
                    super.onReceive(context, intent);
            }
        }
    }

    @Override
    public void onSystemUpdatePending(Context context, Intent intent, long receivedTime) {
        super.onSystemUpdatePending(context, intent, receivedTime);
        // Only logs the time the pending update was reported.
        Log.i("DFMDM", "onSystemUpdatePending: receivedTime=" + receivedTime);
    }

    /**
     * The single-argument callbacks delegate to the user-aware forms with the current user, so the
     * same-user checks there always pass.
     */
    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        onPasswordSucceeded(context, intent, Process.myUserHandle());
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        onPasswordExpiring(context, intent, Process.myUserHandle());
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        onPasswordChanged(context, intent, Process.myUserHandle());
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        onPasswordFailed(context, intent, Process.myUserHandle());
    }

    /**
     * Both owner-change handlers only log.
     */
    private void onDeviceOwnerChanged(Context context) {
        Log.i("DFMDM", "onDeviceOwnerChanged");
    }

    private void onProfileOwnerChanged(Context context) {
        Log.i("DFMDM", "onProfileOwnerChanged");
    }

    /**
     * Ownership-transfer callbacks exist from API 28 and only log.
     */
    @TargetApi(Build.VERSION_CODES.P)
    @Override
    public void onTransferAffiliatedProfileOwnershipComplete(Context context, UserHandle user) {
        Log.i("DFMDM", "onTransferAffiliatedProfileOwnershipComplete");
    }
    @TargetApi(Build.VERSION_CODES.P)
    @Override
    public void onTransferOwnershipComplete(Context context, PersistableBundle persistableBundle) {
        Log.i("DFMDM", "onTransferOwnershipComplete");
    }
}

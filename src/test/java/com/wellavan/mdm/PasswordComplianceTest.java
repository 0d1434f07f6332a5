/*
 * Robolectric tests that drive the password-compliance path from a server policy to app
 * restrictions and back. A settings document holding a passcode policy and managed apps is served
 * by AppHost's server and applied through TaskService and then ApplySettingsService. The tests
 * then read the notification, the two scheduled alarms, and DevicePolicyManager's suspended and
 * hidden flags. Alarms are fired by hand through ShadowAlarmManager, and admin events are
 * broadcast to the admin component as the system would send them. setUp starts the server and
 * installs four packages before each test, and tearDown stops the server.
 */
package com.wellavan.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserManager;
import android.service.notification.StatusBarNotification;

import com.wellavan.mdm.activities.MessageBox;
import com.wellavan.mdm.activities.SetupPasswordDailog;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.receivers.CompilanceEnforcementReceiver;
import com.wellavan.mdm.receivers.RobustCompilianceCheckReceiver;
import com.wellavan.mdm.services.ApplySettingsService;
import com.wellavan.mdm.services.TaskService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.ArrayList;
import java.util.List;

import app.devicepolicy.SettingsStore;

/**
 * J26: a passcode policy from the server that the device's password doesn't meet is reported by the admin
 * receiver; when the grace alarm comes the launchable and managed apps are suspended (and, five minutes later,
 * hidden), and a compliant password restores them.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordComplianceTest {
    /**
     * MAIL, GAME and STORE get a launcher entry and SYNC does not, so the tests can tell
     * suspension of launchable apps from suspension of apps that are only listed as managed.
     */
    static final String MAIL = "com.example.mail", GAME = "com.example.game", STORE = "com.android.vending",
            SYNC = "com.example.sync";

    /** The system's count of failed unlock attempts, which Robolectric's DevicePolicyManager doesn't keep. */
    @Implements(DevicePolicyManager.class)
    public static class FailedAttempts extends ShadowDevicePolicyManager {
        static int count;

        @Implementation
        protected int getCurrentFailedPasswordAttempts() {
            // This is the count the admin receiver sees on ACTION_PASSWORD_FAILED; the last test
            // sets it to 1, then 2, then 1 again.
            return count;
        }
    }

    Context app;
    DevicePolicyManager dpm;
    ComponentName admin;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the app context is used and before any settings are
        // requested.
        AppHost.startServer();
        app = AppHost.app();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // This one component is both the device owner set in applyPolicy and the target of
        // adminEvent broadcasts, so the two always agree.
        admin = DeepFreezeAdminReceiver.getAdminComponent(app);
        install(MAIL, true);
        install(GAME, true);
        install(STORE, true);
        install(SYNC, false);
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** An app on the device, with or without a launcher entry. */
    static void install(String pkg, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        PackageManager pm = AppHost.app().getPackageManager();
        // Registering the package makes PackageManager report it as installed, with or without a
        // launcher entry.
        shadowOf(pm).installPackage(info);
        if (launchable) {
            ResolveInfo main = new ResolveInfo();
            main.activityInfo = new ActivityInfo();
            main.activityInfo.packageName = pkg;
            main.activityInfo.name = pkg + ".Main";
            main.activityInfo.applicationInfo = info.applicationInfo;
            // The ResolveInfo is keyed to a MAIN/LAUNCHER intent limited to this package, so only
            // a launcher query for this package finds it; SYNC never gets one.
            shadowOf(pm).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);
        }
    }

    static JSONObject passcode(boolean required) throws Exception {
        // GracePeriod 10 is what the first test sees as a 10 * 60000 ms enforcement alarm, and
        // MaxFailedAttempts 10 reappears in the failed-attempts text "All data is erased after 10
        // failed attempts."
        return new JSONObject().put("RequirePasscode", required).put("AllowSimple", true).put("MinLength", 6)
                .put("MaxFailedAttempts", 10).put("GracePeriod", 10);
    }

    static JSONArray managedApps(String... packages) throws Exception {
        JSONArray apps = new JSONArray();
        for (String pkg : packages) {
            // Each entry prefixes the package with "app:" and uses Type 1, so managedApps(MAIL)
            // yields [{"PackageName":"app:com.example.mail","Name":"com.example.mail","Type":1}].
            apps.put(new JSONObject().put("PackageName", "app:" + pkg).put("Name", pkg).put("Type", 1));
        }
        return apps;
    }

    /** The server's settings for network NET1, applied the way the setup does: apps enabled, then ApplySettings. */
    static void applySettings(JSONObject settings) throws Exception {
        AppHost.server.addNetwork("NET1", "Sales", settings);
        SettingsStore prefs = new SettingsStore(AppHost.app());
        TaskService.sendEnableOrUpdateAppsCommand(AppHost.app());
        // ApplySettings is started only after the enable-apps command has stored its flag, waiting
        // up to 20 seconds for it.
        AppHost.runUntil(() -> prefs.getBoolean("com.wellavan.mdm.prefs.IsSystemAppsEnabled"), 20000);
        // Counting GetSettings first lets the wait below detect a new request, which also works
        // when a test applies a policy a second time.
        int before = AppHost.server.count("GetSettings");
        ApplySettingsService.start(AppHost.app(), "NET1", "", -1);
        AppHost.runUntil(() -> AppHost.server.count("GetSettings") > before, 20000);
        // One more step lets the work queued by the settings response run before the test asserts
        // on its effects.
        AppHost.step();
    }

    /** The app owns the device; the network's policy holds this device passcode and these managed apps. */
    void applyPolicy(JSONObject passcode, String... managedApps) throws Exception {
        // Device ownership is set before the settings arrive, so the policy is applied as device
        // owner.
        shadowOf(dpm).setDeviceOwner(admin);
        applySettings(new JSONObject().put("Passcode", passcode).put("Apps", managedApps(managedApps)));
    }

    /** The user sets a password the policy accepts; the system tells the admin receiver. */
    void userSetsCompliantPassword() throws Exception {
        // The password is marked sufficient before the broadcast because the receiver reads that
        // state when it handles the change.
        shadowOf(dpm).setActivePasswordSufficient(true);
        adminEvent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);
    }

    void adminEvent(String action) throws Exception {
        // The explicit component and EXTRA_USER match how the system addresses admin events to the
        // receiver; the step then drains the work they queue.
        app.sendBroadcast(new Intent(action).setComponent(admin).putExtra(Intent.EXTRA_USER, Process.myUserHandle()));
        AppHost.step();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // An alarm is matched by the class name of its saved intent's component, and the first
            // match is returned. null means none is scheduled, which the cancellation test
            // asserts.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The system's part when the app's alarm comes due: its PendingIntent is sent. */
    static void fireAlarm(Class<?> receiver) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
        assertNotNull("no alarm for " + receiver.getSimpleName(), alarm);
        // Firing sends the alarm's PendingIntent, and the step runs the receiver's work.
        alarms().fireAlarm(alarm);
        AppHost.step();
    }

    boolean suspended(String pkg) {
        try {
            return dpm.isPackageSuspended(admin, pkg);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception becomes an AssertionError, so callers can use this inside
            // runUntil lambdas.
            throw new AssertionError(e);
        }
    }

    boolean hidden(String pkg) {
        return dpm.isApplicationHidden(admin, pkg);
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // Matching is by id alone: 101 is the device-password notice, 102 the work-profile
            // notice, 103 failed attempts, and 2 expiry.
            if (n.getId() == id) return n.getNotification();
        }
        return null;
    }

    static List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        // Each call empties the queue of started activities, so a later call sees only activities
        // started after it.
        for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void nonCompliantPasswordLocksAppsAfterTheGraceAndACompliantOneRestoresThem() throws Exception {
        applyPolicy(passcode(true), MAIL);
        // The non-compliant notice is posted as soon as the policy is applied, before any alarm
        // fires.
        assertEquals(app.getString(R.string.device_password_not_compliant_title),
                notification(101).extras.getString(Notification.EXTRA_TITLE));
        long now = SystemClock.elapsedRealtime();
        // Both offsets are measured from elapsed realtime right after applying: enforcement comes
        // at the 10-minute grace and the robust check 15 minutes out, five minutes later.
        assertEquals(10 * 60000L, alarmFor(CompilanceEnforcementReceiver.class).triggerAtTime - now);
        assertEquals(15 * 60000L, alarmFor(RobustCompilianceCheckReceiver.class).triggerAtTime - now);
        assertFalse(suspended(MAIL));

        fireAlarm(CompilanceEnforcementReceiver.class);
        // Suspension is waited for on MAIL only; GAME, SYNC and STORE are checked afterwards
        // without waiting.
        AppHost.runUntil(() -> suspended(MAIL), 10000);
        assertTrue(suspended(GAME));
        assertFalse("no launcher entry and not managed", suspended(SYNC));
        // STORE, which is not managed, is hidden at enforcement rather than only suspended.
        assertTrue(hidden(STORE));
        assertTrue(startedActivities().contains(MessageBox.class.getName()));

        userSetsCompliantPassword();
        AppHost.runUntil(() -> !suspended(MAIL), 10000);
        assertFalse(suspended(GAME));
        assertFalse(hidden(STORE));
        // The compliant password also removes the notice.
        assertNull(notification(101));
    }

    @Test
    public void managedAppWithoutLauncherIsSuspendedAndRestoredEvenWhenTheLastListedAppIsMissing() throws Exception {
        // SYNC has no launcher entry but is managed, so it must be suspended; the uninstalled
        // package is listed last, and restoring must still reach SYNC.
        applyPolicy(passcode(true), SYNC, "com.example.notinstalled");
        fireAlarm(CompilanceEnforcementReceiver.class);
        AppHost.runUntil(() -> suspended(SYNC), 10000);

        userSetsCompliantPassword();
        AppHost.runUntil(() -> !suspended(SYNC), 10000);
    }

    @Test
    public void robustCheckHidesTheAppsWhileThePasswordStillFailsAndRestoringUnhidesThem() throws Exception {
        applyPolicy(passcode(true), MAIL);
        fireAlarm(CompilanceEnforcementReceiver.class);
        AppHost.runUntil(() -> suspended(MAIL), 10000);
        fireAlarm(RobustCompilianceCheckReceiver.class);
        // Hiding is checked right after the robust alarm's step, with no wait.
        assertTrue(hidden(MAIL));
        assertTrue(hidden(GAME));
        // SYNC is not managed in this policy and has no launcher entry, so it stays visible.
        assertFalse(hidden(SYNC));

        userSetsCompliantPassword();
        AppHost.runUntil(() -> !hidden(MAIL), 10000);
        assertFalse(hidden(GAME));
        assertFalse(suspended(MAIL));
        assertFalse(suspended(GAME));
    }

    @Test
    public void passwordSetWithinTheGraceLeavesAppsAlone() throws Exception {
        applyPolicy(passcode(true), MAIL);
        // A compliant password before the grace ends clears the notice but leaves both alarms
        // scheduled, since fireAlarm asserts they exist; firing them must change nothing.
        userSetsCompliantPassword();
        assertNull(notification(101));

        fireAlarm(CompilanceEnforcementReceiver.class);
        fireAlarm(RobustCompilianceCheckReceiver.class);
        assertFalse(suspended(MAIL));
        assertFalse(suspended(GAME));
        assertFalse(hidden(MAIL));
        assertFalse(hidden(STORE));
    }

    @Test
    public void policyWithoutPasscodeCancelsTheGraceAlarmsAndTheNotification() throws Exception {
        applyPolicy(passcode(true), MAIL);
        assertNotNull(notification(101));

        // Reapplying with RequirePasscode false must cancel both alarms and remove the notice.
        applyPolicy(passcode(false), MAIL);
        assertNull(alarmFor(CompilanceEnforcementReceiver.class));
        assertNull(alarmFor(RobustCompilianceCheckReceiver.class));
        assertNull(notification(101));
    }

    @Test
    public void appInstalledWhileThePasswordFailsIsSuspendedToo() throws Exception {
        applyPolicy(passcode(true), MAIL);
        fireAlarm(CompilanceEnforcementReceiver.class);
        AppHost.runUntil(() -> suspended(MAIL), 10000);

        String added = "com.example.chat";
        install(added, true);
        // The package-added broadcast with a package: URI is what prompts the app to suspend an
        // app installed while the password still fails.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + added)));
        AppHost.runUntil(() -> suspended(added), 10000);
    }

    @Test
    public void workProfilePasswordIsCheckedOnItsOwn() throws Exception {
        // As profile owner in a managed profile, the policy is sent under "ProfilePasscode", and
        // the notice uses id 102 instead of 101.
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        applySettings(new JSONObject().put("ProfilePasscode", passcode(true)).put("Apps", managedApps(MAIL)));
        assertEquals(app.getString(R.string.profile_password_not_compliant_title),
                notification(102).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification(101));

        // Earlier started activities are discarded so the final check covers only what the
        // password change starts.
        startedActivities();
        userSetsCompliantPassword();
        assertNull(notification(102));
        assertNull(notification(101));
        assertFalse(startedActivities().contains(SetupPasswordDailog.class.getName()));
    }

    @Test
    @Config(shadows = FailedAttempts.class)
    public void failedAndExpiringPasswordsAreNotified() throws Exception {
        // No managed apps are needed; the policy supplies only the attempts limit shown in the
        // notice.
        applyPolicy(passcode(true));
        FailedAttempts.count = 1;
        adminEvent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        FailedAttempts.count = 2;
        adminEvent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        // After two failures the title uses the plural, and the notice holds two text lines.
        Notification failed = notification(103);
        assertEquals("2 failed unlock attempts", failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("All data is erased after 10 failed attempts.", failed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, failed.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // A successful unlock resets the notice, so the next failure at count 1 gives the singular
        // title and a single line.
        adminEvent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        FailedAttempts.count = 1;
        adminEvent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        failed = notification(103);
        assertEquals("1 failed unlock attempt", failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, failed.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // An expiration one second in the past makes the EXPIRING event report the password as
        // already expired, on notification 2.
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() - 1000);
        adminEvent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING);
        assertEquals(app.getString(R.string.password_expired_by_self),
                notification(2).extras.getString(Notification.EXTRA_TEXT));
    }
}

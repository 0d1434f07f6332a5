/*
 * Drives the device app end to end under Robolectric: each test pushes a command as a data message
 * into FCMMessageHandler, waits for the task status that MdmStandInServer records, then checks the
 * device state the command changed. enroll runs before every test and enrolls the device as owner
 * against a fresh server, saving the device id that later lookups and reports use. The helpers
 * read the server's maps only while holding its monitor, and query WorkManager by unique work name
 * to tell whether background work finished or is waiting to retry. Several tests advance the
 * device clock in fixed steps so that alarms and delayed work come due.
 */
package com.wellavan.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.ContactsContract;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.wellavan.mdm.activities.WebClipActivity;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.notification.FCMMessageHandler;
import com.wellavan.mdm.model.Task;
import com.wellavan.mdm.services.AllSetService;
import com.wellavan.mdm.services.RegistrationIntentService;
import com.wellavan.mdm.services.UpdateOrEnrollService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import app.devicepolicy.DevicePolicyHelper;
import app.devicepolicy.SettingsStore;
import app.location.GpsListener;
import app.location.LocationBroadcastReceiver;
import server.MdmStandInServer;

/**
 * J12–J25: a push data message from the MDM server reaches FCMMessageHandler, TaskService and TaskHandler; each
 * command does its work on the device and reports its status, which the stand-in server records. Background sync:
 * location (J23) and the push token (J25). WorkManager is instrumented so that it keeps time by the device's clock,
 * which moves with the looper: its delayed work then comes due as the tests let time pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class ServerCommandsTest {
    /**
     * Enrollment code of the network joined in enroll; settings derives the Wi-Fi SSID from it, so
     * j15 looks for the quoted SSID built from this value.
     */
    static final String NET = "NET-4821";
    /**
     * Package of the only app in the settings' Apps list; the server side names it with an "app:"
     * prefix, as j18, j19 and j20 expect.
     */
    static final String CRM = "com.example.crm";

    /**
     * Created by AppHost.startServer before each test and stopped in tearDown; its maps are read
     * only under its monitor.
     */
    MdmStandInServer server;
    Context app;
    DevicePolicyManager dpm;
    ComponentName admin;
    /**
     * Gives access to the keys the app writes: network id, device id, the apply-settings result
     * and the stored app list.
     */
    SettingsStore prefs;

    /** The device enrolled through the app's own enrollment service, as device owner. */
    @Before
    public void enroll() throws Exception {
        // The server and the NET network are set up first, so NET is known by the time enrollment
        // runs.
        server = AppHost.startServer();
        AppHost.installGoogleServices();
        server.addNetwork(NET, "Head office", settings(NET));
        app = AppHost.app();
        prefs = new SettingsStore(app);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, DeepFreezeAdminReceiver.class);
        // Both active admin and device owner are set before enrolling; j16 expects the device
        // report to carry IsDeviceOwner 1.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // The location feature and both location permissions are granted up front, because j15 and
        // j23 watch the location listener's registration.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        UpdateOrEnrollService.enqueueDeviceEnroll(app, NET, "");
        // The saved network id matching NET is the sign that enrollment is done; the wait gives up
        // after 10000.
        AppHost.runUntil(() -> NET.equals(prefs.getString("com.wellavan.mdm.services.extra.NetworkId")), 10000);
        // ProvisionSuccessActivity keeps the id the device enrolled with.
        synchronized (server) {
            // The first key of server.devices is taken as this device; every later server.device
            // lookup and the AllSet task use the saved id.
            prefs.saveString("com.wellavan.mdm.services.extra.DeviceId", server.devices.keySet().iterator().next());
        }
    }

    @After
    public void tearDown() {
        // enroll gives each test a new server, so the one this test used is stopped here.
        AppHost.stopServer();
    }

    /**
     * Only the Wi-Fi SSID depends on net, so j20 can give a second network the same policy and app
     * list.
     */
    static JSONObject settings(String net) throws Exception {
        // An 8x8 ARGB bitmap is compressed to PNG at quality 100 and sent as a base64 data URI;
        // only Home is given, with UseSameImageForBoth true, and j15 checks the lock-screen
        // bitmap.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // j15 checks these values: camera disabled, uninstall and install restricted, alphanumeric
        // quality, minimum length 6, and the listener stopped because TrackDeviceLocation is
        // false.
        return new JSONObject()
                .put("TrackDeviceLocation", false)
                .put("Restrictions", new JSONObject()
                        .put("Common", new JSONObject().put("AllowCamera", false).put("AllowUninstall", false)
                                .put("AllowInstallApp", true).put("AllowAddingAccount", true))
                        .put("Safev2", new JSONObject().put("AllowUseUSB", false)))
                .put("Passcode", new JSONObject().put("RequirePasscode", true).put("RequireAlphaNumeric", true)
                        .put("AllowSimple", true).put("MinLength", 6).put("MaxFailedAttempts", 10))
                .put("Apps", new JSONArray().put(new JSONObject().put("PackageName", CRM).put("Name", "CRM")
                        .put("Install", 1).put("AutoInstall", 1).put("Type", 1)))
                .put("Wallpaper", new JSONObject().put("UseSameImageForBoth", true)
                        .put("Home", "data:image/png;base64,"
                                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)))
                .put("WiFi", new JSONArray().put(new JSONObject().put("ssid", net + "-wifi").put("pwd", "s3cret-key")
                        .put("EncryptionType", "WPA")))
                .put("WebClips", new JSONArray().put(new JSONObject().put("Id", 7).put("Label", "Portal")
                        .put("URL", "https://portal.example/").put("IsRemovable", true)));
    }

    /** Contacts' profile of the device's owner: one primary phone number. */
    public static class OwnerCard extends AppHost.ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, so its columns match whatever was asked;
            // uri, selection, args and sort order are ignored, and every query gets this single
            // row.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // Only the Phone.NUMBER column is filled; any other requested column stays null.
                if (ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i])) row[i] = "+31201234567";
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    /** The MDM server's push, delivered by the system to the app's messaging service. */
    static void push(int cmd, String taskId, Object extra) throws Exception {
        // The command and task id travel as a JSON string under the single "data" key; ExtraData
        // is added only when extra is non-null, so a push with null sends no ExtraData key.
        JSONObject data = new JSONObject().put("Cmd", cmd).put("TaskId", taskId);
        if (extra != null) data.put("ExtraData", extra);
        RemoteMessage message = new RemoteMessage.Builder("mdm-sender@fcm.googleapis.com")
                .addData("data", data.toString()).build();
        // A new service instance is built through Robolectric's lifecycle for each push, and
        // onMessageReceived is called directly on the test thread.
        Robolectric.buildService(FCMMessageHandler.class).create().get().onMessageReceived(message);
    }

    boolean restricted(String restriction) {
        // The check goes through UserManager, so it reports the restriction as the user sees it
        // after the admin added or cleared it.
        return ((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(restriction);
    }

    /** The latest work of that unique name. */
    WorkInfo work(String uniqueWork) {
        try {
            // get() blocks on the future; the last list entry is taken as the latest work, and
            // with no work of that name get(-1) throws, which the catch turns into an
            // AssertionError.
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get();
            return work.get(work.size() - 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the work ran and now waits for its backoff to run again. */
    static boolean waitsToRunAgain(WorkInfo work) {
        // A run count of at least 1 with state ENQUEUED means the work ran and was queued again;
        // work that has not yet run is also ENQUEUED but has count 0, so it does not match.
        return work.getRunAttemptCount() >= 1 && work.getState() == WorkInfo.State.ENQUEUED;
    }

    /** Whether the latest work of that unique name has finished successfully. */
    boolean succeeded(String uniqueWork) {
        try {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get();
            // Unlike work, an empty list gives false instead of failing, so this can be polled
            // before the work has been queued.
            return !work.isEmpty() && work.get(work.size() - 1).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * -1 means no report yet; a report without TaskStatus gives 0 from optInt, so the two cases
     * stay apart.
     */
    int status(String taskId) {
        synchronized (server) {
            JSONObject report = server.taskStatuses.get(taskId);
            return report == null ? -1 : report.optInt("TaskStatus");
        }
    }

    int reported(String taskId) throws Exception {
        // A zero step waits for the report without moving the device clock.
        return reported(taskId, Duration.ZERO);
    }

    /** The status the server got for the task, waiting (and letting the clock run by clockStep) until it comes. */
    int reported(String taskId, Duration clockStep) throws Exception {
        // The wait ends at the first recorded status of any value; callers then assert the exact
        // number.
        AppHost.runUntil(() -> status(taskId) != -1, 10000, clockStep);
        return status(taskId);
    }

    @Test
    public void j12MessageIsShownAsNotification() throws Exception {
        // The text goes as ExtraData; the check searches every posted notification for that
        // EXTRA_TEXT, not only the latest one.
        push(1000, "T-msg", "Please return the tablet today");
        assertEquals(3, reported("T-msg"));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertTrue(shown.stream().anyMatch(n -> "Please return the tablet today"
                .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void j13LockLocksTheDevice() throws Exception {
        push(1001, "T-lock", null);
        assertEquals(3, reported("T-lock"));
        // The lock is checked through KeyguardManager, so the result is the device's own locked
        // state.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
    }

    @Test
    public void j14SelectiveWipeClearsUninstallBlockAndReappliesSettingsByAlarm() throws Exception {
        // The restriction is added first so that its removal by the selective wipe can be seen.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS);
        push(1004, "T-sel", null);
        assertEquals(3, reported("T-sel"));
        assertFalse(restricted(UserManager.DISALLOW_UNINSTALL_APPS));
        // 15 minutes later the ApplySettings alarm reaches ApplySettingsReceiver, which fetches the settings again.
        AppHost.runUntil(() -> prefs.getString("com.wellavan.mdm.services.extra.ApplySettingsResult") != null,
                10000, Duration.ofMinutes(1));
        JSONObject result = new JSONObject(prefs.getString("com.wellavan.mdm.services.extra.ApplySettingsResult"));
        assertEquals(-1, result.getInt("result"));
        assertEquals(NET, result.getString("networkId"));
        // Exactly one GetSettings request is counted over the whole test.
        assertEquals(1, server.count("GetSettings"));
    }

    @Test
    public void j14FullWipesWipeAndOnly1005StopsLaterCommands() throws Exception {
        // Both 2002 and 1005 wipe: the wipe count goes to 1 and then to 2.
        push(2002, "T-wipe1", null);
        assertEquals(3, reported("T-wipe1"));
        AppHost.runUntil(() -> shadowOf(dpm).getWipeCalledTimes() == 1, 10000);
        push(1005, "T-wipe2", null);
        assertEquals(3, reported("T-wipe2"));
        AppHost.runUntil(() -> shadowOf(dpm).getWipeCalledTimes() == 2, 10000);
        push(1001, "T-lock", null);
        // One step gives the lock command a chance to run; after 1005 the keyguard stays unlocked.
        AppHost.step();
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
    }

    @Test
    public void j15ApplySettingsAppliesThePolicy() throws Exception {
        // The server's stored policy is edited under its monitor before the push, so the fetched
        // settings carry AllowInstallApp false.
        synchronized (server) {
            server.networks.get(NET).settings.getJSONObject("Restrictions").getJSONObject("Common")
                    .put("AllowInstallApp", false);
        }
        push(2003, "T-set", null);
        assertEquals(3, reported("T-set"));
        assertTrue(restricted(UserManager.DISALLOW_INSTALL_APPS));
        assertTrue(restricted(UserManager.DISALLOW_UNINSTALL_APPS));
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // WifiConfiguration stores the SSID inside double quotes, which is why the expected value
        // is wrapped in them.
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(c -> ("\"" + NET + "-wifi\"").equals(c.SSID)));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK));
        // One stored web clip with the portal URL, and WebClipActivity enabled, show that WebClips
        // were applied.
        assertEquals(1, prefs.getInt("com.wellavan.mdm.extra.WebClipsCount", 0));
        assertEquals("https://portal.example/", new JSONObject(prefs.getString("com.wellavan.mdm.prefs.WebClips"))
                .getJSONArray("WebClips").getJSONObject(0).getString("URL"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, WebClipActivity.class)));
        assertEquals(CRM, new JSONObject(prefs.getString("com.wellavan.mdm.prefs.Apps"))
                .getJSONArray("Apps").getJSONObject(0).getString("PackageName"));
        // TrackDeviceLocation false: the GPS command stops the listener TaskService started with.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AppHost.runUntil(() -> shadowOf(lm).getLocationUpdateListeners().isEmpty(), 5000);
    }

    @Test
    public void j15RefusedSettingsApplyNothingButAnUnreachableServerAppliesTheSavedOnes() throws Exception {
        push(2003, "T-set", null);
        assertEquals(3, reported("T-set"));
        // The first apply stored the app list; clearing it shows whether a later run writes it
        // again.
        prefs.saveString("com.wellavan.mdm.prefs.Apps", null);
        synchronized (server) {
            // With the network gone the server refuses: the result is 0 with the server's message,
            // the app list stays null, and no task status is recorded (status -1).
            server.networks.remove(NET);
        }
        push(2003, "T-gone", null);
        AppHost.runUntil(() -> prefs.getString("com.wellavan.mdm.services.extra.ApplySettingsResult") != null, 10000);
        JSONObject result = new JSONObject(prefs.getString("com.wellavan.mdm.services.extra.ApplySettingsResult"));
        assertEquals(0, result.getInt("result"));
        assertEquals("Unknown enrollment code " + NET, result.getString("message"));
        assertNull(prefs.getString("com.wellavan.mdm.prefs.Apps"));
        assertEquals(-1, status("T-gone"));

        // With the server stopped, the next apply writes the app list again from the saved
        // settings, CRM included.
        server.stop();
        push(2003, "T-down", null);
        AppHost.runUntil(() -> prefs.getString("com.wellavan.mdm.prefs.Apps") != null, 10000);
        assertEquals(CRM, new JSONObject(prefs.getString("com.wellavan.mdm.prefs.Apps"))
                .getJSONArray("Apps").getJSONObject(0).getString("PackageName"));
    }

    @Test
    public void j16UpdateDeviceReportsDeviceInfo() throws Exception {
        // A file-based encrypted phone whose SIM stores no line number; the number is on the owner's card.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(OwnerCard.class, ContactsContract.AUTHORITY);
        // The server answers in chunks, without announcing the length of its reply.
        server.unsized = true;
        push(2005, "T-info", null);
        assertEquals(3, reported("T-info"));
        // Exactly one UpdateDevice request; its deviceInfo carries owner state, encryption status
        // and the number from OwnerCard.
        assertEquals(1, server.count("UpdateDevice"));
        synchronized (server) {
            JSONObject info = server.device(prefs.getString("com.wellavan.mdm.services.extra.DeviceId")).deviceInfo;
            assertEquals(1, info.getInt("IsDeviceOwner"));
            assertEquals("active", info.getString("HardwareEncrypt"));
            assertEquals("+31201234567", info.getString("PhoneNumber"));
        }
    }

    @Test
    public void j17ReEnrollClearsRestrictionsAndEnrollsAgainByAlarm() throws Exception {
        // The restriction is added first so that its removal by re-enroll can be seen.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS);
        push(3002, "T-re", null);
        // A single step is enough for the restriction to be cleared and DeviceRemoved set, before
        // any alarm.
        AppHost.step();
        assertFalse(restricted(UserManager.DISALLOW_UNINSTALL_APPS));
        assertTrue(prefs.getBoolean("DeviceRemoved"));
        // Two minutes later the ReEnroll alarm enrolls the device again and reports the task.
        assertEquals(3, reported("T-re", Duration.ofSeconds(30)));
        // Two EnrollDevice requests: the one from enroll and the one made by the alarm.
        assertEquals(2, server.count("EnrollDevice"));
        AppHost.runUntil(() -> server.count("UpdateDevice") == 1 && !prefs.getBoolean("DeviceRemoved"), 10000);
    }

    @Test
    public void j18UninstallAndAssignedAppsAreReported() throws Exception {
        // ExtraData is a comma-separated list of "app:" entries; one UpdateAssignedApps request
        // follows the uninstall.
        push(1006, "T-un", "app:com.example.old,app:com.example.games");
        assertEquals(3, reported("T-un"));
        AppHost.runUntil(() -> server.count("UpdateAssignedApps") == 1, 10000);
        push(1002, "T-push", null);
        assertEquals(3, reported("T-push"));
        // The install list goes out after WorkManager's 10 s delay; command 1002 asks for no AllSet.
        String device = prefs.getString("com.wellavan.mdm.services.extra.DeviceId");
        // With 5-second steps, the 10-second delay passes after two steps.
        AppHost.runUntil(() -> {
            synchronized (server) {
                return server.device(device).assignedApps.contains("app:" + CRM);
            }
        }, 10000, Duration.ofSeconds(5));
        assertEquals(0, server.count("AllSet"));
    }

    @Test
    public void j19AppPermissionsAreGrantedOnlyForInstalledApps() throws Exception {
        // CAMERA has GrantState 1 and READ_CONTACTS has 2; the test expects GRANTED and DENIED for
        // them.
        synchronized (server) {
            server.networks.get(NET).appPermissions.put(CRM, new JSONObject().put("PackageName", "app:" + CRM)
                    .put("Permissions", new JSONArray()
                            .put(new JSONObject().put("Name", Manifest.permission.CAMERA).put("GrantState", 1))
                            .put(new JSONObject().put("Name", Manifest.permission.READ_CONTACTS)
                                    .put("GrantState", 2))));
        }
        push(2007, "T-perm1", CRM);
        // CRM is not installed yet, so status 4 is expected here, and 3 after the package is
        // installed below.
        assertEquals(4, reported("T-perm1"));
        PackageInfo crm = new PackageInfo();
        crm.packageName = CRM;
        crm.requestedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};
        // The installed package requests both permissions, so both grant states can be set.
        shadowOf(app.getPackageManager()).installPackage(crm);
        push(2007, "T-perm2", CRM);
        assertEquals(3, reported("T-perm2"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, CRM, Manifest.permission.CAMERA));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm.getPermissionGrantState(admin, CRM, Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void j20MoveToGroupRunsTheStepChain() throws Exception {
        server.addNetwork("NET-7730", "Warehouse", settings("NET-7730"));
        push(2009, "T-mtg", "NET-7730");
        String device = prefs.getString("com.wellavan.mdm.services.extra.DeviceId");
        // Steps of 5 seconds, up to 20000, until the move reports status 3.
        AppHost.runUntil(() -> status("T-mtg") == 3, 20000, Duration.ofSeconds(5));
        assertEquals("NET-7730", prefs.getString("com.wellavan.mdm.services.extra.NetworkId"));
        synchronized (server) {
            assertEquals("NET-7730", server.device(device).networkId);
        }
        // The AccountCleanupService work has to finish successfully as part of the move.
        assertTrue(succeeded("AccountCleanupService"));
        // ApplySettings for the new network assigns its apps, then AllSet follows after its long delay, once.
        AppHost.runUntil(() -> server.count("AllSet") == 1, 20000, Duration.ofMinutes(30));
        synchronized (server) {
            assertTrue(server.device(device).assignedApps.contains("app:" + CRM));
        }
        // After AllSetService's work has succeeded, the count is still 1, so no second AllSet was
        // sent.
        AppHost.runUntil(() -> succeeded("AllSetService"), 10000);
        assertEquals(1, server.count("AllSet"));
    }

    @Test
    public void j20MoveFromAnAccountWhoseStoredAppsHoldNoListGoesOn() throws Exception {
        // An existing account and a stored app list "{}" with no Apps array; the move must still
        // reach status 3.
        shadowOf(AccountManager.get(app)).addAccount(new Account("old@work.example", "com.google.work"));
        prefs.saveString("com.wellavan.mdm.prefs.Apps", "{}");
        server.addNetwork("NET-7730", "Warehouse", settings("NET-7730"));
        push(2009, "T-mtg", "NET-7730");
        AppHost.runUntil(() -> status("T-mtg") == 3, 30000, Duration.ofSeconds(5));
        assertTrue(succeeded("AccountCleanupService"));
    }

    @Test
    public void allSetThatTheServerRefusesIsRetried() throws Exception {
        // With NET removed, the server refuses every AllSet request.
        synchronized (server) {
            server.networks.remove(NET);
        }
        AllSetService.enqueue(app, new Task(NET, prefs.getString("com.wellavan.mdm.services.extra.DeviceId"), ""));
        // Steps of 30 minutes until five AllSet requests are counted; then the work must be queued
        // again after a run.
        AppHost.runUntil(() -> server.count("AllSet") == 5, 40000, Duration.ofMinutes(30));
        AppHost.runUntil(() -> waitsToRunAgain(work("AllSetService")), 10000);
    }

    @Test
    public void j21ResetPasscodeNeedsTheActivatedToken() throws Exception {
        // The wipe limit is set to 10 so that the reset can be seen setting it to 0.
        dpm.setMaximumFailedPasswordsForWipe(admin, 10);
        push(2010, "T-pw1", null);
        // Without an activated reset token the command reports 4.
        assertEquals(4, reported("T-pw1"));
        // MainActivity registers the token; the user's confirmation activates it.
        new DevicePolicyHelper(app).createResetPasswordIntent();
        shadowOf(dpm).activateResetToken(admin);
        push(2010, "T-pw2", null);
        assertEquals(3, reported("T-pw2"));
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(admin));
        // After the reset the device's password is "welcome".
        assertEquals("welcome", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void j22SystemUpdatePolicyIsAutomatic() throws Exception {
        push(4001, "T-sys", null);
        // This command reports 2, and the policy becomes automatic install.
        assertEquals(2, reported("T-sys"));
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());
    }

    @Test
    public void j24EnableOrUpdateAppsReportsInstalledApps() throws Exception {
        push(100, "T-apps", null);
        assertEquals(3, reported("T-apps"));
        // Command 100 enables the camera system app and sends an app list that includes the app's
        // own package.
        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.android.camera"));
        String device = prefs.getString("com.wellavan.mdm.services.extra.DeviceId");
        synchronized (server) {
            assertTrue(server.device(device).appsInfo.toString().contains("\"Identifier\":\"com.wellavan.mdm\""));
        }
    }

    @Test
    public void j23GpsCommandTracksAndSyncsTheLocationUntilTurnedOff() throws Exception {
        // ExtraData true with an empty task id starts tracking.
        push(101, "", true);
        AppHost.step();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3731);
        fix.setLongitude(4.8922);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        String device = prefs.getString("com.wellavan.mdm.services.extra.DeviceId");
        // Steps of 1 second until the server holds one location.
        AppHost.runUntil(() -> {
            synchronized (server) {
                return server.device(device).locations.size() == 1;
            }
        }, 10000, Duration.ofSeconds(1));
        synchronized (server) {
            // Element 1 of the stored location array holds the longitude set on the fix.
            assertEquals(4.8922, server.device(device).locations.get(0)[1], 1e-9);
        }
        AppHost.runUntil(() -> prefs.isLastLocationSynced(app.getResources()), 5000);
        // Three hours later, after a flight with location off, the device reports from over 2000 km away.
        Location athens = new Location(LocationManager.GPS_PROVIDER);
        athens.setLatitude(37.9838);
        athens.setLongitude(23.7275);
        athens.setAccuracy(12f);
        athens.setTime(fix.getTime() + Duration.ofHours(3).toMillis());
        // Idling the main looper for three hours moves SystemClock, and the elapsed time is read
        // after it, so the new fix is stamped at the current device time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        athens.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(athens);
        // The second fix, taken 2000 km and three hours later, must be recorded as well.
        AppHost.runUntil(() -> {
            synchronized (server) {
                return server.device(device).locations.size() == 2;
            }
        }, 10000, Duration.ofSeconds(1));
        // ExtraData false stops tracking; after one step no listener is registered.
        push(101, "", false);
        AppHost.step();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /**
     * TaskService hands a listener whose updates could not start to LocationBroadcastReceiver; the retry alarm
     * reaches the receiver the system creates (under Robolectric requestLocationUpdates never refuses, so the
     * receiver is started here as TaskService starts it).
     */
    @Test
    public void j23RetryAlarmStartsTheListenerUpdates() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        new LocationBroadcastReceiver().start(app, new GpsListener(app));
        // Right after start no listener is registered; only the retry alarm registers it.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Steps of 10 seconds until the alarm registers the listener, within 5000.
        AppHost.runUntil(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty(), 5000, Duration.ofSeconds(10));
    }

    @Test
    public void j25NewPushTokenIsRegisteredWithTheServer() throws Exception {
        // onNewToken is called directly on a newly created service.
        Robolectric.buildService(FCMMessageHandler.class).create().get().onNewToken("fcm-token-5512");
        String device = prefs.getString("com.wellavan.mdm.services.extra.DeviceId");
        // SentTokenToServer being set is the sign that registration is done.
        AppHost.runUntil(() -> prefs.getBoolean("SentTokenToServer"), 10000, Duration.ofSeconds(1));
        synchronized (server) {
            assertEquals("fcm-token-5512", server.device(device).pushToken);
            // The decimal ANDROID_ID is parsed and sent as hex, so 255 would arrive as ff.
            assertEquals(Long.toHexString(Long.parseLong(AppHost.GServices.ANDROID_ID)),
                    server.device(device).androidId);
        }
        // The RegIntentService work also has to end as succeeded.
        AppHost.runUntil(() -> succeeded("RegIntentService"), 5000);
    }

    @Test
    public void j25TokenThatFirebaseCannotGiveIsAskedForAgainAfterTheBackoff() throws Exception {
        // Offline there is no Play services token: the work waits its backoff and runs again.
        RegistrationIntentService.enqueue(app);
        // Wall-clock time is measured, apart from the stepped device clock.
        long start = System.nanoTime();
        AppHost.runUntil(() -> waitsToRunAgain(work("RegIntentService")), 10000, Duration.ofSeconds(1));
        // The whole wait must take under 4 seconds of real time (4_000_000_000 ns), so the backoff
        // has to pass through the 1-second device clock steps; the message names what a longer run
        // points to.
        assertTrue("the main thread was held", System.nanoTime() - start < 4_000_000_000L);
    }

}

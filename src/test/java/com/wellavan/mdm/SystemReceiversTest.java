package com.wellavan.mdm;

import static com.wellavan.mdm.PasswordComplianceTest.MAIL;
import static com.wellavan.mdm.PasswordComplianceTest.alarmFor;
import static com.wellavan.mdm.PasswordComplianceTest.fireAlarm;
import static com.wellavan.mdm.PasswordComplianceTest.install;
import static com.wellavan.mdm.PasswordComplianceTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.wellavan.mdm.activities.MainActivity;
import com.wellavan.mdm.activities.ProvisionSuccessActivity;
import com.wellavan.mdm.activities.UninstallDailogActivity;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.comp.DeviceOwnerService;
import com.wellavan.mdm.receivers.DelegatedAdminReceiver;
import com.wellavan.mdm.receivers.MiscTaskReceiver;
import com.wellavan.mdm.receivers.UpdateDeviceReceiver;
import com.wellavan.mdm.services.DFDeviceAdminService;
import com.wellavan.mdm.services.UpdateOrEnrollService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.devicepolicy.SettingsStore;
import server.MdmStandInServer;

/**
 * J27: the system's broadcasts reach the app's receivers (boot, connectivity, packages, provisioning, delegated
 * admin, Knox licence, the misc task, the Google services id) and each does what its code says; J28: the
 * crash handler and the server URL handling of DeepFreezeMDM.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {
    /**
     * Set afresh by setUp before every test, and shared by the helpers and tests below.
     */
    Context app;
    DevicePolicyManager dpm;
    ComponentName admin;
    SettingsStore prefs;

    @Before
    public void setUp() throws Exception {
        // Started before each test and stopped in tearDown, so every start has a matching stop.
        AppHost.startServer();
        app = AppHost.app();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = DeepFreezeAdminReceiver.getAdminComponent(app);
        prefs = new SettingsStore(app);
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /**
     * Counts log lines whose message contains text and skips entries with no message. Tests assert
     * a count of exactly 1, so a line logged twice fails them just as a missing one does.
     */
    static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(text)).count();
    }

    /** The device, owned by the app, enrolls into the server's network NET1. */
    MdmStandInServer.Network enroll(JSONObject settings) throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // Passing null settings leaves the network's default empty settings object, because
        // addNetwork only replaces settings that are non-null.
        MdmStandInServer.Network network = AppHost.server.addNetwork("NET1", "Sales", settings);
        UpdateOrEnrollService.enqueueDeviceEnroll(app, "NET1", "");
        // Waits, with a bound of 20000, until the enroll result setting has been written at all,
        // whatever its value.
        AppHost.runUntil(() -> prefs.getString("com.wellavan.mdm.services.extra.DeviceEnrollResult") != null, 20000);
        return network;
    }

    /** Enrollment, then the setup the way EnrollmentActivity hands it over. */
    void enrollAndSetUp(JSONObject settings) throws Exception {
        enroll(settings);
        PersistableBundle enrollData = new PersistableBundle();
        enrollData.putString("com.wellavan.mdm.services.extra.NetworkId", "NET1");
        enrollData.putString("com.wellavan.mdm.services.extra.TaskId", "");
        // The first key of the server's insertion-ordered device map, which is the device that
        // enroll just registered when it is the only one enrolled in this test.
        enrollData.putString("com.wellavan.mdm.services.extra.DeviceId", AppHost.server.devices.keySet().iterator().next());
        enrollData.putString("MDMServerUrl", prefs.getServerUrl());
        // 1 marks the app as device owner, which matches the ownership that enroll set.
        enrollData.putInt("is_device_owner", 1);
        Robolectric.buildActivity(ProvisionSuccessActivity.class,
                new Intent(app, ProvisionSuccessActivity.class).putExtra("EnrollData", enrollData)).setup();
        // Setup counts as done once the system-apps flag is stored, and it gets the longer bound
        // of 60000.
        AppHost.runUntil(() -> prefs.getBoolean("com.wellavan.mdm.prefs.IsSystemAppsEnabled"), 60000);
    }

    @Test
    public void bootAndConnectivityOfAnEnrolledDeviceReEnrollAndUpdateIt() throws Exception {
        enrollAndSetUp(new JSONObject().put("Passcode", PasswordComplianceTest.passcode(true)));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The baselines are taken after setup, so the assertions count only the calls caused by
        // the broadcasts below.
        int enrolls = AppHost.server.count("EnrollDevice");
        int updates = AppHost.server.count("UpdateDevice");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast schedules the update alarm, and waiting for it keeps fireAlarm from
        // running before the alarm exists.
        AppHost.runUntil(() -> alarmFor(UpdateDeviceReceiver.class) != null, 10000);
        assertNotNull("the admin receiver checks the password again at boot", notification(101));
        fireAlarm(UpdateDeviceReceiver.class);
        AppHost.runUntil(() -> AppHost.server.count("UpdateDevice") > updates, 20000);
        // Boot re-enrolls exactly once, giving one more EnrollDevice call than the baseline.
        assertEquals(enrolls + 1, AppHost.server.count("EnrollDevice"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.runUntil(() -> AppHost.server.count("UpdateDevice") > updates + 1, 20000);
        // An extra step lets pending work finish, so the equality fails on any surplus update. The
        // expected updates+2 is one update from the alarm plus one from connectivity.
        AppHost.step();
        assertEquals(updates + 2, AppHost.server.count("UpdateDevice"));
    }

    @Test
    public void profileOwnerBootReachesTheDeviceOwnerServiceAcrossUsers() throws Exception {
        // These three lines make the app a profile owner in a managed profile that may bind across
        // to user 0.
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        shadowOf(dpm).setBindDeviceAdminTargetUsers(Collections.singletonList(UserHandle.of(0)));
        // The system's part of the bind: DeviceOwnerService starts as the other user and hands back its binder.
        IBinder binder = Robolectric.buildService(DeviceOwnerService.class).create().get().onBind(null);
        // From here on, bindService for DeviceOwnerService hands the app this binder.
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeviceOwnerService.class), binder);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.step();
        assertEquals(1, logged("notifyUserIsUnlocked() called for user with serial"));
        // One unbound connection shows that the app released the binding after it used it.
        assertEquals(1, shadowOf(AppHost.app()).getUnboundServiceConnections().size());
    }

    @Test
    public void addedManagedAppGetsItsDelegatedScopeAndItsPermissions() throws Exception {
        // The server will answer GetAppPermissions for MAIL with a CAMERA grant state of 1. The
        // network comes back from enroll, which passed null settings.
        enroll(null).appPermissions.put(MAIL, new JSONObject()
                .put("PackageName", MAIL).put("Permissions", new JSONArray().put(new JSONObject()
                        .put("Name", Manifest.permission.CAMERA).put("GrantState", 1))));
        // Makes MAIL a managed app, so that its installation is acted on.
        PasswordComplianceTest.applySettings(new JSONObject().put("Apps", PasswordComplianceTest.managedApps(MAIL)));

        // A package whose name is only part of the managed one is not managed.
        install("com.example.mai", true);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.mai")));
        AppHost.step();
        assertTrue(dpm.getDelegatedScopes(admin, "com.example.mai").isEmpty());
        install(MAIL, true);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MAIL)));
        // The CAMERA grant made through the policy manager marks MAIL's addition as fully handled.
        AppHost.runUntil(() -> dpm.getPermissionGrantState(admin, MAIL, Manifest.permission.CAMERA)
                == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, 20000);
        assertEquals(Collections.singletonList(DevicePolicyManager.DELEGATION_APP_RESTRICTIONS),
                dpm.getDelegatedScopes(admin, MAIL));
        // Exactly one permissions fetch, so the unmanaged package's addition asked the server
        // nothing.
        assertEquals(1, AppHost.server.count("GetAppPermissions"));
    }

    @Test
    public void deviceAdminServiceWatchesPackagesWhileTheSystemKeepsItBound() {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MAIL));
        // The receivers already known for package additions, which is the baseline the service's
        // own registration is measured against.
        int appsOwn = shadowOf(AppHost.app()).getReceiversForIntent(added).size();
        ServiceController<DFDeviceAdminService> service = Robolectric.buildService(DFDeviceAdminService.class).create();
        // Creating the service registers one receiver at runtime and destroying it unregisters it,
        // so the watch lasts only while the service lives.
        assertEquals(appsOwn + 1, shadowOf(AppHost.app()).getReceiversForIntent(added).size());
        service.destroy();
        assertEquals(appsOwn, shadowOf(AppHost.app()).getReceiversForIntent(added).size());
    }

    @Test
    public void knoxLicenceIsRefusedAndKnoxStaysOff() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // Launches the app as a device owner and opens MainActivity, after which the licence
        // status below is logged.
        LaunchRoutingTest.launch();
        AppHost.launchNext(MainActivity.class);
        AppHost.step();
        // The licence status carries error code 201 and is logged once, and both Knox flags stay
        // false afterwards.
        assertEquals(1, logged("action:com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS, errorCode=201"));
        assertFalse(prefs.getBoolean("com.wellavan.mdm.prefs.knox_license_activated"));
        assertFalse(prefs.getBoolean("com.wellavan.mdm.prefs.knox_supported"));
    }

    @Test
    public void miscTaskRefusesThePlaceholderPasscode() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // The restriction is set before launch, so the final assertion can show that the misc task
        // left it in place.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
        LaunchRoutingTest.launch();
        Activity main = AppHost.launchNext(MainActivity.class).get();
        TextView version = main.findViewById(R.id.tvVersion);
        // Six taps on the version text lead to the broadcast to MiscTaskReceiver checked below,
        // and the text itself stays unchanged.
        for (int i = 0; i < 6; i++) version.performClick();
        AppHost.step();
        assertEquals("v1.2.32(114)", version.getText().toString());
        assertTrue(shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(b -> b.getComponent() != null
                && b.getComponent().getClassName().equals(MiscTaskReceiver.class.getName())));
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        // Still set: the misc task broadcast arrived but did not lift the restriction.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
    }

    @Test
    public void delegatedAdminLeavesTheKeyChoiceToTheUserAndSkipsAGoneLogBatch() throws Exception {
        // A uid mapped to a package, so the receiver can name the requesting package from the
        // sender uid.
        int uid = 10123;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "com.example.vpn");
        // An AtomicReference because the result receiver sets it from its callback. It and the
        // broadcast's initial data both start as "unanswered", so a null can only come from
        // DelegatedAdminReceiver.
        AtomicReference<String> chosen = new AtomicReference<>("unanswered");
        app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_CHOOSE_PRIVATE_KEY_ALIAS)
                        .setClass(app, DelegatedAdminReceiver.class)
                        .putExtra(DeviceAdminReceiver.EXTRA_CHOOSE_PRIVATE_KEY_SENDER_UID, uid),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Reads the result data the ordered broadcast carries once
                        // DelegatedAdminReceiver has run.
                        chosen.set(getResultData());
                    }
                }, null, Activity.RESULT_OK, "unanswered", null);
        AppHost.step();
        // Null result data means no alias was chosen, which leaves the choice to the user.
        assertNull(chosen.get());
        assertEquals(1, logged("choosePrivateKeyAlias requested by com.example.vpn"));

        // Token 7 with a count of 3 names a log batch that the receiver then looks up.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_NETWORK_LOGS_AVAILABLE)
                .setClass(app, DelegatedAdminReceiver.class)
                .putExtra(DeviceAdminReceiver.EXTRA_NETWORK_LOGS_TOKEN, 7L)
                .putExtra(DeviceAdminReceiver.EXTRA_NETWORK_LOGS_COUNT, 3));
        AppHost.step();
        // The system holds no batch 7 (Robolectric keeps no network logs): the delegate skips it.
        assertEquals(1, logged("Network logs batch 7 is no longer available"));
    }

    @Test
    public void madeWorkProfileHidesThePersonalLauncherUntilTheProfileIsRemoved() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        ComponentName launcher = new ComponentName(app, LaunchActivity.class);
        PackageManager pm = app.getPackageManager();

        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED).setPackage(app.getPackageName()));
        AppHost.step();
        // Takes the UninstallDailogActivity started after provisioning and launches it before the
        // launcher state is checked.
        AppHost.launchNext(UninstallDailogActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));

        app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED));
        AppHost.step();
        // Removing the profile makes the launcher activity enabled again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
    }

    @Test
    public void changedGoogleServicesIdIsStoredAndPushTokenRefreshTurnedOn() throws Exception {
        // Turned off first, so the true asserted below can only come from the app.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        AppHost.installGoogleServices();
        // The id is stored as the hex form of the decimal id, so an id of 255 would be stored as
        // ff.
        assertEquals(Long.toHexString(Long.parseLong(AppHost.GServices.ANDROID_ID)),
                prefs.getString("com.wellavan.mdm.services.extra.AndroidId"));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void knoxLicenceSecurityExceptionIsNotFatal() {
        // Calls the app's default uncaught-exception handler directly, and the test only continues
        // if the Knox licence SecurityException is not treated as fatal.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new SecurityException(
                "Permission Denial: broadcast com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS"));
        // Logged once, with the current thread's name.
        assertEquals(1, logged("CRASH-FOUND - Thread name " + Thread.currentThread().getName()));
    }

    @Test
    public void serverThatMovedRedirectsTheAppToItsNewAddress() throws Exception {
        AppHost.server.addNetwork("NET1", "Sales", null);
        // From now on every /Api/ call gets a 301 to this base plus the endpoint name.
        AppHost.server.movedTo = "https://mdm.example.net/Api/";
        UpdateOrEnrollService.enqueueDeviceEnroll(app, "NET1", "");
        AppHost.runUntil(() -> prefs.getString("com.wellavan.mdm.services.extra.DeviceEnrollResult") != null, 20000);
        // Both the in-memory server URL and the stored setting now hold the new base.
        assertEquals("https://mdm.example.net/Api/", DeepFreezeMDM.getInstance().getServerUrl());
        assertEquals("https://mdm.example.net/Api/", prefs.getServerUrl());
    }
}

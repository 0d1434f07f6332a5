/*
 * Robolectric tests for the provisioning entry points and the setup chain that follows
 * provisioning, run against the server started by AppHost. Enrollment goes through
 * EnrollmentTest's helpers. profileProvisioned plays the system's part once a work profile exists,
 * and ProvisionSuccessActivity then asks for an auth token, adds a work account, updates the
 * device, gets settings and starts MainActivity. Tests check the result through the server's call
 * counts and call order, the queue of started activities, and view visibility. When the tests read
 * or change the server's networks and calls directly, they lock the server object.
 */
package com.wellavan.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.view.View;

import com.wellavan.mdm.activities.EmmChooseModeActivity;
import com.wellavan.mdm.activities.EnrollmentActivity;
import com.wellavan.mdm.activities.FinalizeActivity;
import com.wellavan.mdm.activities.MainActivity;
import com.wellavan.mdm.activities.ProvisionSuccessActivity;
import com.wellavan.mdm.activities.ProvisioningSuccessActivity;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.notification.FCMMessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import server.MdmStandInServer;

/** J4 provisioning entry points and J5 the setup chain of ProvisionSuccessActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    /**
     * The network code is shared with EnrollmentTest, so its helpers enroll into the network that
     * setUp registers.
     */
    static final String CODE = EnrollmentTest.CODE;
    /**
     * The admin-extras keys for the network and the device, which the setup screen reads.
     */
    static final String NETWORK_ID = "com.wellavan.mdm.services.extra.NetworkId";
    static final String DEVICE_ID = "com.wellavan.mdm.services.extra.DeviceId";
    MdmStandInServer server;
    DevicePolicyManager dpm;
    ComponentName admin;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // The network's settings only turn location tracking off.
        server.addNetwork(CODE, "Sales", new JSONObject().put("TrackDeviceLocation", false));
        dpm = (DevicePolicyManager) AppHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(AppHost.app(), DeepFreezeAdminReceiver.class);
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Runs the system's part until the app starts an activity of the class (others it starts are passed over). */
    static Intent awaitStarted(Class<?> cls, long timeoutMs) throws Exception {
        // The array lets the lambda record the match. Non-matching activities are dropped from the
        // queue, and the loop stops at the first match, so later starts stay queued.
        Intent[] found = {null};
        AppHost.runUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
                // Implicit intents with no component are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }

    /** What the system does once the work profile is made: this app owns it, and its admin receiver hears of it. */
    void profileProvisioned(PersistableBundle adminExtras) {
        // Active admin, profile owner and managed profile are all set before the broadcast; the
        // last test sends the same broadcast with only an active admin and gets a failure toast.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf((UserManager) AppHost.app().getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        AppHost.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(admin).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras));
        // Idling the main looper delivers the broadcast before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enrolls by code; returns the extras the provisioning intent hands on to the new profile. */
    static PersistableBundle enrolledAdminExtras() throws Exception {
        EnrollmentTest.installProvisioningApp();
        EnrollmentActivity enrollment = EnrollmentTest.openEnrollment();
        EnrollmentTest.enrollByCode(enrollment, "111222333");
        PersistableBundle adminExtras = EnrollmentTest.awaitProvisioningIntent(enrollment)
                .getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // Clearing the queue leaves only activities started by the setup chain for awaitStarted to
        // see.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        return adminExtras;
    }

    @Test
    public void provisionedProfileRunsTheSetupChainIntoMainScreen() throws Exception {
        PersistableBundle adminExtras = enrolledAdminExtras();
        // The device id in the extras is the key the server uses for the enrolled device.
        String deviceId = adminExtras.getString(DEVICE_ID);

        profileProvisioned(adminExtras);
        // Firebase hands the app its push token when the app starts in the new profile.
        Robolectric.buildService(FCMMessageHandler.class).create().get().onNewToken("fcm-token-1");
        ActivityController<ProvisionSuccessActivity> setup = AppHost.launchNext(ProvisionSuccessActivity.class);
        Intent main = awaitStarted(MainActivity.class, 60000);
        // The chain reaches MainActivity with SetupAllDone set and finishes the setup screen.
        assertTrue(main.getBooleanExtra("SetupAllDone", false));
        assertTrue(setup.get().isFinishing());

        MdmStandInServer.Device device = server.device(deviceId);
        // Exactly one work account is added, UpdateDevice and GetSettings each run once, and the
        // device now holds an auth token.
        assertEquals(1, AccountManager.get(AppHost.app()).getAccountsByType("com.google.work").length);
        assertNotNull(device.afwToken);
        assertEquals(1, server.count("UpdateDevice"));
        assertEquals(1, server.count("GetSettings"));
        // The task service reports the apps; the registration work waits its initial delay, then sends the token.
        AppHost.runUntil(() -> {
            // Each poll advances the main looper by 2 seconds, so the delayed registration work
            // comes due within the 20-second limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            MdmStandInServer.Device now = server.device(deviceId);
            return now.appsInfo != null && "fcm-token-1".equals(now.pushToken);
        }, 20000);
    }

    @Test
    public void refusedAuthTokenOffersRetryAndTheBadgeEnablesTheProfileAndRelaunches() throws Exception {
        // The extras name a device the server never enrolled, so every auth-token request is
        // refused.
        PersistableBundle adminExtras = new PersistableBundle();
        adminExtras.putString(NETWORK_ID, CODE);
        adminExtras.putString(DEVICE_ID, "device-the-server-never-enrolled");
        adminExtras.putString("MDMServerUrl", server.baseUrl());
        profileProvisioned(adminExtras);
        ProvisionSuccessActivity setup = AppHost.launchNext(ProvisionSuccessActivity.class).get();

        AppHost.runUntil(() -> setup.findViewById(R.id.btnAddAccount).getVisibility() == View.VISIBLE, 20000);
        // The retry button appears only after five GetAfwAuthToken attempts, and the
        // enable-profile button stays gone.
        assertEquals(5, server.count("GetAfwAuthToken"));
        assertEquals(View.GONE, setup.findViewById(R.id.btnEnableProfile).getVisibility());
        assertEquals(0, AccountManager.get(AppHost.app()).getAccountsByType("com.google.work").length);

        shadowOf(AppHost.app()).clearNextStartedActivities();
        // The badge relaunches through LaunchActivity and finishes setup; UpdateDevice is never
        // called because no token was obtained.
        setup.findViewById(R.id.ivBadgeIcon).performClick();
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
        assertEquals(0, server.count("UpdateDevice"));
    }

    @Test
    public void retryAfterARefusedTokenGoesOnOnceTheServerAcceptsAgain() throws Exception {
        PersistableBundle adminExtras = enrolledAdminExtras();
        MdmStandInServer.Network network;
        synchronized (server) {
            // Removing the network makes the server refuse the enrolled device's token; the
            // network is kept so it can be put back.
            network = server.networks.remove(CODE);
        }
        profileProvisioned(adminExtras);
        ProvisionSuccessActivity setup = AppHost.launchNext(ProvisionSuccessActivity.class).get();
        AppHost.runUntil(() -> setup.findViewById(R.id.btnAddAccount).getVisibility() == View.VISIBLE, 20000);
        assertEquals(5, server.count("GetAfwAuthToken"));

        int before;
        synchronized (server) {
            server.networks.put(CODE, network);
            // The call count is read under the same lock that restores the network, so the subList
            // below holds only calls made by the retry.
            before = server.calls.size();
        }
        setup.findViewById(R.id.btnAddAccount).performClick();
        Intent main = awaitStarted(MainActivity.class, 60000);
        assertTrue(main.getBooleanExtra("SetupAllDone", false));
        synchronized (server) {
            // The retry must make exactly these three calls, in this order.
            assertEquals(Arrays.asList("GetAfwAuthToken", "UpdateDevice", "GetSettings"),
                    server.calls.subList(before, before + 3));
        }
    }

    @Test
    public void provisioningEntryPointsLeadIntoEnrollmentAndSetup() throws Exception {
        // Android's provisioning asks the app which mode it wants, through the manifest's entry.
        Intent ask = new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE).setPackage(AppHost.app().getPackageName());
        // The manifest's entry must resolve the provisioning-mode request to
        // EmmChooseModeActivity.
        ResolveInfo entry = AppHost.app().getPackageManager().resolveActivity(ask, 0);
        assertEquals(EmmChooseModeActivity.class.getName(), entry.activityInfo.name);
        EmmChooseModeActivity mode = Robolectric.buildActivity(EmmChooseModeActivity.class, ask).setup().get();
        mode.findViewById(R.id.btnContinue).performClick();
        // Continue returns RESULT_OK with the fully managed mode.
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, shadowOf(mode).getResultIntent()
                .getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        // Leaving the mode screen takes two presses of back, also when it is opened a second time.
        for (int opened = 0; opened < 2; opened++) {
            EmmChooseModeActivity again = Robolectric.buildActivity(EmmChooseModeActivity.class, ask).setup().get();
            again.onBackPressed();
            assertFalse(again.isFinishing());
            again.onBackPressed();
            assertTrue(again.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        }

        // The device is now owned; the compliance step opens enrollment, where the user types the code.
        shadowOf(dpm).setDeviceOwner(admin);
        PersistableBundle wizard = new PersistableBundle();
        wizard.putString("is_setup_wizard", "true");
        Intent compliance = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, wizard);
        // FinalizeActivity finishes at once after starting enrollment for the setup wizard.
        assertTrue(Robolectric.buildActivity(FinalizeActivity.class, compliance).setup().get().isFinishing());
        EnrollmentActivity enrollment = EnrollmentTest.confirmDisclosure(AppHost.launchNext(EnrollmentActivity.class).get());
        // The enrollment intent carries the owner flag as the string "true", while EnrollData
        // carries it as the int 1.
        assertEquals("true", enrollment.getIntent().getStringExtra("is_device_owner"));
        EnrollmentTest.enrollByCode(enrollment, "111222333");
        PersistableBundle enrollData = awaitStarted(ProvisionSuccessActivity.class, 20000).getParcelableExtra("EnrollData");
        assertEquals(1, enrollData.getInt("is_device_owner"));
        assertEquals(CODE, server.device(enrollData.getString(DEVICE_ID)).networkId);
        assertTrue(enrollment.isFinishing());

        // Provisioning may end with PROVISIONING_SUCCESSFUL instead: it opens setup with the admin extras.
        Intent successful = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, enrollData);
        // Setup is opened with the admin extras forwarded as EnrollData, so the network id
        // survives the hand-off.
        ProvisioningSuccessActivity done = Robolectric.buildActivity(ProvisioningSuccessActivity.class, successful).setup().get();
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ProvisionSuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CODE, ((PersistableBundle) next.getParcelableExtra("EnrollData")).getString(NETWORK_ID));
    }

    @Test
    public void provisioningEndWithoutOwnershipOrWithAnotherIntentOpensNothing() throws Exception {
        // Without device ownership or admin extras, the activity finishes with RESULT_CANCELED and
        // shows the failure toast.
        Intent successful = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL);
        ProvisioningSuccessActivity done = Robolectric.buildActivity(ProvisioningSuccessActivity.class, successful).setup().get();
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(done).getResultCode());
        assertEquals(AppHost.app().getString(R.string.device_admin_receiver_failure), ShadowToast.getTextOfLatestToast());

        shadowOf(dpm).setActiveAdmin(admin);
        AppHost.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        // The profile-complete broadcast with no profile owner shows a second toast, making two in
        // total.
        assertEquals(2, ShadowToast.shownToastCount());

        // An intent other than the compliance action makes FinalizeActivity finish without
        // starting anything.
        FinalizeActivity other = Robolectric.buildActivity(FinalizeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}

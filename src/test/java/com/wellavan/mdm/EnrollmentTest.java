/*
 * Drives the app's enrollment screens end to end under Robolectric, with AppHost doing the
 * system's part and an MdmStandInServer answering the app's requests. setUp gives each test a
 * freshly booted device and a server that knows one network, CODE; each test then decides whether
 * the app is pointed at that server. The static helpers chain in the order a user goes:
 * openEnrollment, then enrollByCode or scan, then answerAdminScreen, then awaitProvisioningIntent,
 * which pumps the host until the screen starts provisioning. The tests read outcomes from both
 * sides: the intents and toasts the app produced, and the requests and devices the server
 * recorded.
 */
package com.wellavan.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.common.images.Size;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellavan.mdm.activities.DevAdminPermActivity;
import com.wellavan.mdm.activities.EnrollmentActivity;
import com.wellavan.mdm.activities.ProvisionSuccessActivity;
import com.wellavan.mdm.activities.ScanQRCodeActivity;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.services.UpdateOrEnrollService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import app.devicepolicy.SettingsStore;
import camera.CameraSource;
import server.MdmStandInServer;

/** J2 enrollment by code, J3 enrollment by QR code, and the referral path, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    /**
     * Written in the dashed form the enrollment field shows; enrollByCode types it as the nine
     * bare digits.
     */
    static final String CODE = "111-222-333";
    MdmStandInServer server;

    /** A fresh device and the server; the app's server setting is left as the app has it. */
    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        // Port 0 is passed and the tests read the address only through baseUrl. The server is also
        // stored in AppHost.server so that tearDown's stopServer stops this instance.
        server = AppHost.server = new MdmStandInServer(0).start();
        // Only CODE is known to the server; the tests expect any other code, such as 999-999-999,
        // to be refused with the server's message.
        server.addNetwork(CODE, "Sales", null);
    }

    @After
    public void tearDown() {
        // Besides stopping the server this clears Firebase instances, tracked alarms and queued
        // job work, so none of it reaches the next test.
        AppHost.stopServer();
    }

    /**
     * Tests that skip this get the server's URL from an embedded URL, a QR code or another server,
     * or never reach the server at all.
     */
    void pointAppAtServer() {
        new SettingsStore(AppHost.app()).setServerUrl(server.baseUrl());
    }

    /** The system's provisioning app answers the managed-profile provisioning action. */
    static void installProvisioningApp() {
        // Registers an activity that resolves this action with CATEGORY_DEFAULT; the tests that
        // await a provisioning intent all call this first.
        IntentFilter filter = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "ProvisioningActivity");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(provisioning);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(provisioning, filter);
    }

    /** Confirms the disclosure dialog the enrollment screen opens with. */
    static EnrollmentActivity confirmDisclosure(EnrollmentActivity enrollment) {
        Dialog disclosure = null;
        // The loop keeps overwriting, so the last shown dialog holding the OK view is the one
        // confirmed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.txt_alert_ok_message) != null) disclosure = d;
        }
        assertTrue(disclosure.isShowing());
        disclosure.findViewById(R.id.txt_alert_ok_message).performClick();
        // Clicking OK must dismiss the dialog, not merely accept the click.
        assertFalse(disclosure.isShowing());
        return enrollment;
    }

    /** The launcher opens the enrollment screen; its disclosure is confirmed. */
    static EnrollmentActivity openEnrollment() {
        LaunchRoutingTest.launch();
        return confirmDisclosure(AppHost.launchNext(EnrollmentActivity.class).get());
    }

    /** The device-admin explanation opened for result 5 is answered with the given button. */
    static void answerAdminScreen(EnrollmentActivity enrollment, int button) {
        // This consumes the enrollment screen's pending start-for-result, so a later assertNull
        // sees only starts made after it.
        assertEquals(5, shadowOf(enrollment).getNextStartedActivityForResult().requestCode);
        // launchNext asserts that the app's next started activity is this screen, then creates and
        // resumes it.
        ActivityController<DevAdminPermActivity> perm = AppHost.launchNext(DevAdminPermActivity.class);
        perm.get().findViewById(button).performClick();
        assertTrue(perm.get().isFinishing());
        // The admin screen's result is handed back through receiveResult, which calls the
        // enrollment screen's onActivityResult as the system would.
        shadowOf(enrollment).receiveResult(perm.get().getIntent(), shadowOf(perm.get()).getResultCode(),
                shadowOf(perm.get()).getResultIntent());
        // Clears the app-level queue so later launchNext and getNextStartedActivity calls see only
        // what the app starts from here on.
        shadowOf(AppHost.app()).clearNextStartedActivities();
    }

    /** Types the code key by key, taps Next and confirms the device-admin explanation. */
    static void enrollByCode(EnrollmentActivity enrollment, String digits) {
        EditText code = enrollment.findViewById(R.id.etEnrollmentCode);
        // Clearing and then appending one character at a time feeds any text watcher key by key,
        // which is how the nine digits come out as 111-222-333.
        code.setText("");
        for (char c : digits.toCharArray()) code.append(String.valueOf(c));
        enrollment.findViewById(R.id.btnEnroll).performClick();
        answerAdminScreen(enrollment, R.id.btnNext);
    }

    /** Runs the system's part until the enrollment screen starts profile provisioning; returns that intent. */
    static Intent awaitProvisioningIntent(EnrollmentActivity enrollment) throws Exception {
        // peek leaves the entry in place, so the get below takes the first start and anything left
        // afterwards is a second one.
        AppHost.runUntil(() -> shadowOf(enrollment).peekNextStartedActivityForResult() != null, 20000);
        return shadowOf(enrollment).getNextStartedActivityForResult().intent;
    }

    @Test
    public void enrollByCodePostsEnrollDeviceAndStartsProfileProvisioning() throws Exception {
        pointAppAtServer();
        installProvisioningApp();
        EnrollmentActivity enrollment = openEnrollment();
        enrollByCode(enrollment, "111222333");
        assertEquals(CODE, ((EditText) enrollment.findViewById(R.id.etEnrollmentCode)).getText().toString());

        Intent prov = awaitProvisioningIntent(enrollment);
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, prov.getAction());
        PersistableBundle extras = prov.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals(CODE, extras.getString("com.wellavan.mdm.services.extra.NetworkId"));
        assertEquals(server.baseUrl(), extras.getString("MDMServerUrl"));
        MdmStandInServer.Device device = server.device(extras.getString("com.wellavan.mdm.services.extra.DeviceId"));
        assertNotNull("the server has no such device", device);
        assertEquals(CODE, device.networkId);
        // The 80 comes from boot's sticky battery broadcast: level 80 on a scale of 100.
        assertEquals(80, device.deviceInfo.getInt("BatteryLevel"));
    }

    @Test
    public void rotatedAndResumedEnrollmentScreenProvisionsOnceWithItsLogo() throws Exception {
        pointAppAtServer();
        installProvisioningApp();
        LaunchRoutingTest.launch();
        ActivityController<EnrollmentActivity> screen = AppHost.launchNext(EnrollmentActivity.class);
        confirmDisclosure(screen.get());
        // recreate destroys and rebuilds the activity the way a rotation does, so screen.get()
        // afterwards returns the new instance.
        screen.recreate();
        // A dialog over the screen pauses it and resumes it without stopping it.
        screen.pause().resume();
        EnrollmentActivity enrollment = screen.get();
        enrollByCode(enrollment, "111222333");
        Intent prov = awaitProvisioningIntent(enrollment);
        assertNotNull(prov.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_LOGO_URI));
        // One more round of system work; no second provisioning start must appear, showing that
        // the recreated and resumed screen provisioned once.
        AppHost.step();
        assertNull(shadowOf(enrollment).getNextStartedActivityForResult());
    }

    @Test
    public void embeddedUrlEnrollsOnceThoughTheScreenResumesAgain() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) AppHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With the app as device owner the test expects this path to end at
        // ProvisionSuccessActivity, not at a provisioning intent.
        shadowOf(dpm).setDeviceOwner(new ComponentName(AppHost.app(), DeepFreezeAdminReceiver.class));
        // pointAppAtServer is not called, so the server's address reaches the app only through
        // this URL, which carries CODE as its id.
        String url = "https://127.0.0.1:" + new URL(server.baseUrl()).getPort() + "/Enroll?id=" + CODE;
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage("com.wellavan.mdm");
        Robolectric.buildActivity(LaunchActivity.class, launcher.putExtra("network_embedded_url", url)).setup();
        ActivityController<EnrollmentActivity> screen = AppHost.launchNext(EnrollmentActivity.class);
        // The extra resume must not trigger a second enrollment; the count below requires exactly
        // one EnrollDevice request.
        screen.pause().resume();
        ProvisioningTest.awaitStarted(ProvisionSuccessActivity.class, 20000);
        AppHost.step();
        assertEquals(1, server.count("EnrollDevice"));
    }

    @Test
    public void deviceIdThatCouldNotBeMadeIsMadeOnTheNextEnrollment() throws Exception {
        pointAppAtServer();
        // No usable Android id, and the phone's device id needs a permission the app doesn't hold yet.
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        TelephonyManager phone = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setReadPhoneStatePermission(false);
        SettingsStore prefs = new SettingsStore(AppHost.app());
        // The first attempt must finish, since its result key gets set, yet register no device on
        // the server.
        UpdateOrEnrollService.enqueueDeviceEnroll(AppHost.app(), CODE, "");
        AppHost.runUntil(() -> prefs.getString("com.wellavan.mdm.services.extra.DeviceEnrollResult") != null, 20000);
        assertTrue(server.devices.isEmpty());

        shadowOf(phone).setReadPhoneStatePermission(true);
        shadowOf(phone).setDeviceId("356938035643809");
        // Clearing the stored result makes the next runUntil wait for the second attempt rather
        // than see the first one's result.
        prefs.saveString("com.wellavan.mdm.services.extra.DeviceEnrollResult", null);
        UpdateOrEnrollService.enqueueDeviceEnroll(AppHost.app(), CODE, "");
        AppHost.runUntil(() -> prefs.getString("com.wellavan.mdm.services.extra.DeviceEnrollResult") != null, 20000);
        assertEquals(CODE, server.devices.values().iterator().next().networkId);
    }

    @Test
    public void cancelledAdminScreenEnrollsNothingAndARefusedCodeShowsTheServersMessage() throws Exception {
        pointAppAtServer();
        EnrollmentActivity enrollment = openEnrollment();
        // With the field empty the tap only shows the scan-QR error toast.
        enrollment.findViewById(R.id.btnEnroll).performClick();
        assertEquals(AppHost.app().getString(R.string.err_scan_qr_code), ShadowToast.getTextOfLatestToast());

        ((EditText) enrollment.findViewById(R.id.etEnrollmentCode)).setText(CODE);
        enrollment.findViewById(R.id.btnEnroll).performClick();
        // Cancel on the admin screen must leave the server without any EnrollDevice request.
        answerAdminScreen(enrollment, R.id.btnCancel);
        AppHost.step();
        assertEquals(0, server.count("EnrollDevice"));

        enrollByCode(enrollment, "999999999");
        // Two toasts: the empty-code error above and the server's refusal of 999-999-999.
        AppHost.runUntil(() -> ShadowToast.shownToastCount() == 2, 20000);
        assertEquals("Unknown enrollment code 999-999-999", ShadowToast.getTextOfLatestToast());
        assertTrue(server.devices.isEmpty());
        assertNull(shadowOf(enrollment).getNextStartedActivityForResult());
    }

    /** An NV21 preview frame (Y plane white, the code's modules black, neutral chroma) showing the text as a QR code. */
    static byte[] qrFrame(String text, int width, int height, Map<EncodeHintType, ?> hints) throws Exception {
        // For a 640 by 480 preview: side 360, left 140, top 60, and the frame holds 640*480*3/2 =
        // 460800 bytes, the first 307200 of them the Y plane.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints);
        byte[] frame = new byte[width * height * 3 / 2];
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels outside the centred square stay white, which gives the code a light
                // border around its own margin.
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && m.get(x - left, y - top);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        for (int i = width * height; i < frame.length; i++) frame[i] = (byte) 128;
        return frame;
    }

    static Object field(Object owner, Class<?> cls, String name) throws Exception {
        // getDeclaredField does not search superclasses, so cls must be the class that declares
        // the field.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Opens the scanner as the enrollment screen does after the camera permission, gives it the surface and the
     * back camera, and hands the camera one preview frame showing the QR code.
     */
    static ScanQRCodeActivity scan(EnrollmentActivity enrollment, String qrText) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered as camera 0 before the scanner opens, so the scanner finds a back camera to
        // use.
        ShadowCamera.addCameraInfo(0, back);

        enrollment.findViewById(R.id.tvScanQRCode).performClick();
        // Robolectric only records the request; the test grants the permission and then calls
        // onRequestPermissionsResult itself with request code 3 and a granted result.
        assertEquals(Manifest.permission.CAMERA, shadowOf(enrollment).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        enrollment.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ScanQRCodeActivity scanner = AppHost.launchNext(ScanQRCodeActivity.class).get();
        // The scanner's preview container holds the SurfaceView as its first child.
        SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.preview_view)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // The fake holder fires no callbacks by itself, so surfaceCreated and surfaceChanged at
        // 1080 by 1920 are sent by hand.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);

        CameraSource source = (CameraSource) field(scanner, ScanQRCodeActivity.class, "barcodeProcessor");
        // Previewing confirms the camera was started once the surface existed; without it the
        // preview callback would not be driven.
        assertTrue(shadowOf(camera(scanner)).isPreviewing());
        // The frame is built at the source's preview size, so its NV21 length matches what the
        // decoder expects for that size.
        shadowOf(camera(scanner)).invokePreviewCallback(qrFrame(qrText, source.getPreviewSize().getWidth(),
                source.getPreviewSize().getHeight(), Map.of(EncodeHintType.MARGIN, 2)));
        return scanner;
    }

    /** The camera the scanner opened (the legacy android.hardware.Camera that Robolectric shadows). */
    static Camera camera(ScanQRCodeActivity scanner) throws Exception {
        // Two reflective hops: the scanner's CameraSource, then the Camera held inside it.
        return (Camera) field(field(scanner, ScanQRCodeActivity.class, "barcodeProcessor"), CameraSource.class, "camera");
    }

    @Test
    public void scannedQrCodeGivesNetworkIdAndServerUrlAndEnrolls() throws Exception {
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        installProvisioningApp();
        EnrollmentActivity enrollment = openEnrollment();
        // A refused code first, so the app has already talked to another server when the QR code names this one.
        MdmStandInServer other = new MdmStandInServer(0).start();
        new SettingsStore(AppHost.app()).setServerUrl(other.baseUrl());
        enrollByCode(enrollment, "999999999");
        AppHost.runUntil(() -> other.count("EnrollDevice") == 1, 20000);
        // Stopped before scanning, so only the QR code's URL can lead the app to the main server.
        other.stop();
        String qr = "https://127.0.0.1:" + new URL(server.baseUrl()).getPort() + "/Enroll?id=" + CODE;
        ScanQRCodeActivity scanner = scan(enrollment, qr);
        Size preview = ((CameraSource) field(scanner, ScanQRCodeActivity.class, "barcodeProcessor")).getPreviewSize();
        // The camera goes on sending frames until the scanner has read the code; ZXing misses a few codes with
        // the mask pattern its writer picks, so the later frames show the same text under each mask pattern.
        for (int n = 1; ; n++) {
            AppHost.step();
            if (scanner.isFinishing()) break;
            // Caps the wait at 200 frames, about 20 seconds of sleeps.
            assertTrue("the scanner read no code", n < 200);
            Thread.sleep(100);
            // n % 8 cycles through the eight QR mask patterns, 0 to 7.
            shadowOf(camera(scanner)).invokePreviewCallback(qrFrame(qr, preview.getWidth(), preview.getHeight(),
                    Map.of(EncodeHintType.MARGIN, 2, EncodeHintType.QR_MASK_PATTERN, n % 8)));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(CODE, result.getStringExtra("ScanResult"));
        assertEquals(server.baseUrl(), result.getStringExtra("MDMServerUrl"));

        // As with the admin screen, the scanner's result is handed to the enrollment screen by
        // hand.
        shadowOf(enrollment).receiveResult(scanner.getIntent(), Activity.RESULT_OK, result);
        answerAdminScreen(enrollment, R.id.btnNext);
        Intent prov = awaitProvisioningIntent(enrollment);
        PersistableBundle extras = prov.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // The device id from the provisioning extras must belong to a device this server
        // registered under CODE.
        assertEquals(CODE, server.device(extras.getString("com.wellavan.mdm.services.extra.DeviceId")).networkId);
    }

    @Test
    public void qrCodeWithoutEnrollmentIdKeepsScanningAndLeavingTheScannerSaysTheCodeIsInvalid() throws Exception {
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        EnrollmentActivity enrollment = openEnrollment();
        // The URL has no id parameter, so the scanner should find nothing to return.
        ScanQRCodeActivity scanner = scan(enrollment, "https://127.0.0.1/Enroll");
        // The decoder gives each frame's buffer back to the camera when it is done with it.
        AppHost.runUntil(() -> {
            try {
                // More than two returned buffers means several frames were decoded and rejected
                // while the scanner stayed open.
                return shadowOf(camera(scanner)).getAddedCallbackBuffers().size() > 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000);
        AppHost.step();
        assertFalse(scanner.isFinishing());

        // Clears earlier starts so the assertNull at the end sees only what leaving the scanner
        // started.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        // Leaving via the up button finishes the scanner with whatever result it set, which is
        // handed back below.
        scanner.onSupportNavigateUp();
        shadowOf(enrollment).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        assertEquals(AppHost.app().getString(R.string.err_invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    static void referral(String referrer) {
        // setPackage makes the broadcast explicit to the app, and idling the main looper delivers
        // it before returning.
        AppHost.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(AppHost.app().getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referralStoresTheIdOpensTheLauncherAndEnrolls() throws Exception {
        pointAppAtServer();
        // The referrer is percent-encoded; the app must decode it, accept the host and store CODE
        // as the referral id.
        referral("https%3A%2F%2Fenroll-host.example%2FEnroll%3Fid%3D" + CODE);
        Intent launch = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(CODE, new SettingsStore(AppHost.app()).getReferralNid());

        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        confirmDisclosure(AppHost.launchNext(EnrollmentActivity.class).get());
        // No code is typed: the stored referral id alone must lead to a device registered on the
        // server.
        AppHost.runUntil(() -> !server.devices.isEmpty(), 20000);
        assertEquals(CODE, server.devices.values().iterator().next().networkId);
        // Once enrolled, the app resets the referral id to an empty string.
        AppHost.runUntil(() -> "".equals(new SettingsStore(AppHost.app()).getReferralNid()), 20000);
    }

    @Test
    public void referralFromAnotherHostOrWithAMalformedIdIsIgnored() throws Exception {
        // One referral names another host and the other an id containing letters; neither may
        // start the launcher.
        referral("https://other.example/Enroll?id=" + CODE);
        referral("https://enroll-host.example/Enroll?id=111-abc-333");
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // Null, as opposed to the empty string left after use, shows no referral id was ever
        // saved.
        assertNull(new SettingsStore(AppHost.app()).getReferralNid());
    }
}

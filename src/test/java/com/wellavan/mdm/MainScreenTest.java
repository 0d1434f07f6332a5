package com.wellavan.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.wellavan.mdm.activities.DummyActivity;
import com.wellavan.mdm.activities.MainActivity;
import com.wellavan.mdm.activities.MessageBox;
import com.wellavan.mdm.activities.ProvisionSuccessActivity;
import com.wellavan.mdm.activities.SetupPasswordDailog;
import com.wellavan.mdm.activities.UninstallDailogActivity;
import com.wellavan.mdm.activities.WebClipActivity;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.receivers.MiscTaskReceiver;
import com.wellavan.mdm.services.ApplySettingsService;
import com.wellavan.mdm.services.TaskService;
import com.wellavan.mdm.services.UpdateOrEnrollService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

import app.screens.HomeFragment;
import app.screens.ManagedAppsFragment;
import app.screens.PrivacyPolicyDialogFragment;
import app.screens.WebClipListFragment;
import fragments.ConfigFragment;
import server.MdmStandInServer;

/** J6–J11: the main screen and its parts, on data the app stored from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The network id that the helpers enroll into and fetch settings for; tests call addNetwork
     * with it again to change what the app fetches next.
     */
    static final String NET = "NET-1";
    /**
     * Two clips as a JSON member to be wrapped in braces: Id 1 can be switched off by the user, Id
     * 2 cannot.
     */
    static final String CLIPS = "\"WebClips\":[{\"Id\":1,\"Label\":\"Intranet\",\"URL\":\"https://intranet.example/\",\"IsRemovable\":true},"
            + "{\"Id\":2,\"Label\":\"Wiki\",\"URL\":\"https://wiki.example/\",\"IsRemovable\":false}]";
    /**
     * Two apps as a JSON member; only Type 1 shows in Managed apps, so a list built from this
     * holds one entry, Notes.
     */
    static final String APPS = "\"Apps\":[{\"PackageName\":\"app:com.example.notes\",\"Name\":\"Notes\",\"Type\":1},"
            + "{\"PackageName\":\"app:com.example.kiosk\",\"Name\":\"Kiosk\",\"Type\":2}]";

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    // ---- the host's part shared by the tests of this area ----

    static void idle() {
        // Runs every task queued on the main looper, so posted UI work is done before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DevicePolicyManager dpm() {
        return (DevicePolicyManager) AppHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** The system made this app device owner (which is always an active admin). */
    static void deviceOwner() {
        ComponentName admin = new ComponentName(AppHost.app(), DeepFreezeAdminReceiver.class);
        shadowOf(dpm()).setActiveAdmin(admin);
        shadowOf(dpm()).setDeviceOwner(admin);
    }

    /** The stand-in server with network NET holding the given settings. */
    static MdmStandInServer server(String settings) throws Exception {
        // The server is returned so the test can later change its networks and count its requests.
        MdmStandInServer server = AppHost.startServer();
        server.addNetwork(NET, "Network One", new JSONObject(settings));
        return server;
    }

    /**
     * A device owner enrolls into NET (EnrollDevice) and runs the setup chain of ProvisionSuccessActivity with the
     * extras EnrollmentActivity gives it; the chain applies the server's settings and opens MainActivity.
     */
    static ActivityController<MainActivity> enrolledMain(MdmStandInServer server) throws Exception {
        deviceOwner();
        // Enrollment runs in the service with an empty task id; the wait ends once the server has
        // recorded a device, or fails after 20000 ms.
        UpdateOrEnrollService.enqueueDeviceEnroll(AppHost.app(), NET, "");
        AppHost.runUntil(() -> !server.devices.isEmpty(), 20000);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("com.wellavan.mdm.services.extra.NetworkId", NET);
        extras.putString("com.wellavan.mdm.services.extra.TaskId", "");
        // The device id is the first key the server recorded, which is the only one after a single
        // enrollment.
        extras.putString("com.wellavan.mdm.services.extra.DeviceId", server.devices.keySet().iterator().next());
        extras.putString("MDMServerUrl", server.baseUrl());
        extras.putInt("is_device_owner", 1);
        Robolectric.buildActivity(ProvisionSuccessActivity.class,
                new Intent(AppHost.app(), ProvisionSuccessActivity.class).putExtra("EnrollData", extras)).setup();
        // The setup chain can start several activities in turn. Any started activity that is not
        // MainActivity, including an intent with no component, is taken off the queue and the wait
        // goes on; the wait ends only when MainActivity is next in the queue, or fails after 60000
        // ms.
        AppHost.runUntil(() -> {
            Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
            if (next != null && !MainActivity.class.getName().equals(next.getComponent() == null ? null
                    : next.getComponent().getClassName())) {
                shadowOf(AppHost.app()).getNextStartedActivity();
                return false;
            }
            return next != null;
        }, 60000);
        // launchNext builds MainActivity from the intent left at the head of the queue.
        ActivityController<MainActivity> main = AppHost.launchNext(MainActivity.class);
        idle();
        return main;
    }

    /** Settings applied from the server through ApplySettingsService.start; returns once they were applied. */
    static void applySettings(MdmStandInServer server) throws Exception {
        // The request count is read before starting the service, so the wait ends on this fetch
        // and not on one made during enrollment.
        int before = server.count("GetSettings");
        ApplySettingsService.start(AppHost.app(), NET, "", -1);
        AppHost.runUntil(() -> server.count("GetSettings") > before, 20000);
    }

    static String pref(String key) {
        // Every app preference checked here lives in the file named after the package; null means
        // the key was never stored.
        return AppHost.app().getSharedPreferences("com.wellavan.mdm", Context.MODE_PRIVATE).getString(key, null);
    }

    static Fragment shown(FragmentActivity activity) {
        // The fragment now in the main content container, which the drawer entries replace.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    static String title(MainActivity activity) {
        // String.valueOf turns a missing title into the text null instead of throwing, so the
        // assertion reports it.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** A tap on a drawer entry: the NavigationView's menu dispatches it to its listener. */
    static void select(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the entry's action as a tap would; idle then lets the
        // fragment transaction and its UI work complete.
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // A RecyclerView creates holders only during layout, so it is measured and laid out at
        // 1080 by 1920 first; findViewHolderForAdapterPosition returns null for a position that
        // did not get laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled alarms whose intent matches, as the system does when their time comes. */
    static int fireAlarms(Predicate<Intent> which) {
        int fired = 0;
        // Alarms without a PendingIntent operation are skipped; each matching alarm is fired once
        // and counted, and the looper is idled after all of them so their receivers run. One
        // scheduled compliance alarm, for example, gives 1.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && which.test(shadowOf(alarm.operation).getSavedIntent())) {
                alarms().fireAlarm(alarm);
                fired++;
            }
        }
        idle();
        return fired;
    }

    static Intent nextStarted() {
        // Takes the started activity off the queue, so successive calls see successive starts.
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    // ---- J6 ----

    @Test
    public void drawerSwitchesScreensAndTitlesAndVersionLabelTogglesDebugging() throws Exception {
        // The settings hold both clips and apps so that the Web clips and Managed apps entries
        // both have content.
        MainActivity main = enrolledMain(server("{" + CLIPS + "," + APPS + "}")).get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue("Web clips entry shows while clips exist", nav.getMenu().findItem(R.id.nav_webclips).isVisible());
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("Home", title(main));

        select(main, R.id.nav_webclips);
        assertTrue(shown(main) instanceof WebClipListFragment);
        assertEquals("Web clips", title(main));
        select(main, R.id.nav_managedapps);
        assertTrue(shown(main) instanceof ManagedAppsFragment);
        assertEquals("Managed apps", title(main));
        select(main, R.id.nav_privacy);
        assertTrue(shown(main) instanceof ConfigFragment);
        // The privacy entry shows ConfigFragment, titled with the app name, with the network name
        // on it, and also opens the disclosure dialog.
        assertEquals(main.getString(R.string.app_name), title(main));
        assertEquals("Network One", findText(shown(main).requireView(), "Network One"));
        assertNotNull("privacy disclosure shown", ShadowDialog.getLatestDialog().findViewById(R.id.tvPrivacyPolicyLink));
        select(main, R.id.nav_home);
        assertTrue(shown(main) instanceof HomeFragment);

        TextView version = main.findViewById(R.id.tvVersion);
        // Six taps on the version label show the version text and send a broadcast; six more clear
        // the text.
        for (int i = 0; i < 6; i++) version.performClick();
        assertEquals("v1.2.32(114)", version.getText().toString());
        // The broadcast checked is the last one sent: it goes to MiscTaskReceiver with
        // DISALLOW_DEBUGGING_FEATURES and Enable 0.
        Intent misc = shadowOf(AppHost.app()).getBroadcastIntents().get(shadowOf(AppHost.app()).getBroadcastIntents().size() - 1);
        assertEquals(MiscTaskReceiver.class.getName(), misc.getComponent().getClassName());
        assertEquals(UserManager.DISALLOW_DEBUGGING_FEATURES, misc.getStringExtra("com.wellavan.mdm.extra.Restrictions"));
        assertEquals(0, misc.getIntExtra("com.wellavan.mdm.extra.Enable", -1));
        for (int i = 0; i < 6; i++) version.performClick();
        assertEquals("", version.getText().toString());
    }

    // ---- J7 ----

    @Test
    public void homeChecklistShowsMissingStepsAndItsButtonsFixThem() throws Exception {
        // The device is owner but not enrolled, and the screen is reached through LaunchActivity
        // with no server at all.
        deviceOwner();
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) AppHost.app().getSystemService(Context.APP_OPS_SERVICE);
        // Usage access starts at MODE_DEFAULT, so the data-usage step shows as missing.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                AppHost.app().getPackageName(), android.app.AppOpsManager.MODE_DEFAULT);
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        ActivityController<MainActivity> c = AppHost.launchNext(MainActivity.class);
        MainActivity main = c.get();
        idle();
        View home = shown(main).requireView();
        // The device-admin step is hidden because the app is already device owner.
        assertEquals(View.GONE, home.findViewById(R.id.lldeviceAdmin).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.llMobiledatausage).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.llLocationPerm).getVisibility());

        home.findViewById(R.id.btn_enable_dataUsage).performClick();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().getAction());
        // Once usage access is allowed, a pause and resume refreshes the checklist and the
        // data-usage row goes.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                        AppHost.app().getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        assertEquals(View.GONE, home.findViewById(R.id.llMobiledatausage).getVisibility());

        home.findViewById(R.id.btnGrantLocationPerm).performClick();
        // The screen asks for location with request code 7; the same code is passed back below.
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The permissions are granted on the app first, then the callback is called directly with
        // the requested permissions and granted results.
        main.onRequestPermissionsResult(7, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, home.findViewById(R.id.llLocationPerm).getVisibility());

        home.findViewById(R.id.btn_enable_locationservice).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        // J8 on a device not yet enrolled: there is nothing to sync, so no progress is left over the screen.
        select(main, R.id.nav_managedapps);
        // Either no dialog was ever shown or the latest one is already closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- J8 ----

    @Test
    public void managedAppsListsTypeOneAppsSyncsFromServerAndOpensThem() throws Exception {
        MdmStandInServer server = server("{" + APPS + "}");
        MainActivity main = enrolledMain(server).get();
        select(main, R.id.nav_managedapps);
        RecyclerView list = main.findViewById(R.id.rvApps);
        // APPS holds Notes of type 1 and Kiosk of type 2, so the list shows 1 app.
        assertEquals("only type-1 apps", 1, list.getAdapter().getItemCount());

        // NET's apps become two type-1 apps, Notes and Maps; the sync menu item must fetch them
        // with one request and store them.
        server.addNetwork(NET, "Network One", new JSONObject("{\"Apps\":[{\"PackageName\":\"app:com.example.notes\",\"Name\":\"Notes\",\"Type\":1},"
                + "{\"PackageName\":\"app:com.example.maps\",\"Name\":\"Maps\",\"Type\":1}]}"));
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        AppHost.runUntil(() -> list.getAdapter().getItemCount() == 2, 20000);
        assertEquals(1, server.count("GetManagedApps"));
        assertTrue(pref("com.wellavan.mdm.prefs.Apps").contains("com.example.maps"));

        row(list, 0).itemView.performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Notes is not installed, so its tap opens the store page for the package name that
        // follows the app: prefix.
        assertEquals("market://details?id=com.example.notes", store.getDataString());

        // Maps gets installed on the device: its tap opens the app instead of the store
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.maps", "com.example.maps.Main"));
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.maps", "com.example.maps.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        row(list, 1).itemView.performClick();
        Intent opened = nextStarted();
        assertEquals("com.example.maps", opened.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
    }

    // ---- J9 ----

    @Test
    public void deletedWebClipIsHiddenInWebClipScreenAndSurvivesRestart() throws Exception {
        MdmStandInServer server = server("{" + CLIPS + "}");
        ActivityController<MainActivity> c = enrolledMain(server);
        select(c.get(), R.id.nav_webclips);
        RecyclerView list = c.get().findViewById(R.id.rvWebClips);
        assertEquals(2, list.getAdapter().getItemCount());
        Switch intranet = findSwitch(row(list, 0).itemView);
        // A clip not yet deleted starts with its switch on.
        assertTrue(intranet.isChecked());
        intranet.performClick();
        idle();
        assertEquals("1", pref("com.wellavan.mdm.prefs.DletedWebClipsIds"));

        // restart: the screen goes away, the server's settings are applied again, the screens open anew
        c.pause().stop().destroy();
        applySettings(server);
        assertEquals("1", pref("com.wellavan.mdm.prefs.DletedWebClipsIds"));
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppHost.app(), MainActivity.class)).setup();
        idle();
        select(again.get(), R.id.nav_webclips);
        RecyclerView list2 = again.get().findViewById(R.id.rvWebClips);
        // The reopened list shows Intranet switched off.
        assertFalse(findSwitch(row(list2, 0).itemView).isChecked());

        // The launcher entry for WebClipActivity exists while clips exist; its grid hides the
        // deleted Intranet and keeps only Wiki.
        Intent launcher = launcherFor(WebClipActivity.class);
        assertNotNull("web clip launcher entry is enabled", launcher);
        WebClipActivity clips = Robolectric.buildActivity(WebClipActivity.class, launcher).setup().get();
        idle();
        RecyclerView grid = findGrid(clips.getWindow().getDecorView());
        assertEquals(1, grid.getAdapter().getItemCount());
        RecyclerView.ViewHolder cell = row(grid, 0);
        assertEquals("Wiki", findText(cell.itemView));
        cell.itemView.performClick();
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Tapping the Wiki cell starts a view of Wiki's URL.
        assertEquals("https://wiki.example/", opened.getDataString());
    }

    static Intent launcherFor(Class<?> cls) {
        // Only this package's launcher activities are queried, and a disabled component is not
        // returned, so null means the entry is off; the intent built targets the component found.
        List<android.content.pm.ResolveInfo> found = AppHost.app().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.app().getPackageName()), 0);
        for (android.content.pm.ResolveInfo info : found) {
            if (info.activityInfo.name.equals(cls.getName())) {
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        return null;
    }

    static Switch findSwitch(View view) {
        // Depth-first in child order; the first Switch found wins.
        if (view instanceof Switch) return (Switch) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Switch s = findSwitch(group.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    static String findText(View view) {
        // Returns the first TextView's text even when empty, which ends the search, so callers get
        // the first label in the tree.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String s = findText(group.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /** The text of the first TextView under view whose text is wanted, or null. */
    static String findText(View view, String wanted) {
        // contentEquals compares the text without converting it to a String; a TextView whose text
        // differs returns null so the search continues in the next child.
        if (view instanceof TextView) return wanted.contentEquals(((TextView) view).getText()) ? wanted : null;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String s = findText(group.getChildAt(i), wanted);
                if (s != null) return s;
            }
        }
        return null;
    }

    static RecyclerView findGrid(View view) {
        // Only a RecyclerView using WebClipAdapter2 counts, so other lists in the tree are passed
        // over.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof app.webclip.WebClipAdapter2) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView r = findGrid(group.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    // ---- J10 ----

    @Test
    public void privacyPolicySheetLoadsThePolicyAndCloses() throws Exception {
        MainActivity main = enrolledMain(server("{}")).get();
        select(main, R.id.nav_privacy);
        Dialog disclosure = ShadowDialog.getLatestDialog();
        disclosure.findViewById(R.id.tvPrivacyPolicyLink).performClick();
        idle();
        // The policy sheet is found by its tag PrivacyPolicy after the link in the disclosure is
        // tapped.
        PrivacyPolicyDialogFragment sheet = (PrivacyPolicyDialogFragment) main.getSupportFragmentManager().findFragmentByTag("PrivacyPolicy");
        assertTrue(sheet.getDialog().isShowing());
        WebView web = sheet.requireView().findViewById(R.id.webview);
        assertEquals("https://product.example/ProductDataAndPrivacy.html#android", shadowOf(web).getLastLoadedUrl());

        sheet.requireView().findViewById(R.id.closeOk).performClick();
        idle();
        // closeOk removes the sheet fragment; the disclosure stays until its own OK is tapped.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PrivacyPolicy"));
        disclosure.findViewById(R.id.txt_alert_ok_message).performClick();
        assertFalse(disclosure.isShowing());
    }

    // ---- J11 ----

    static final String PASSCODE = "{\"Passcode\":{\"RequirePasscode\":true,\"AllowSimple\":true,\"MinLength\":6,\"GracePeriod\":10}}";

    /** A required passcode from the server and a device password that does not meet it. */
    static MdmStandInServer passcodePolicyApplied() throws Exception {
        MdmStandInServer server = server(PASSCODE);
        // The app is made owner before the settings are applied, so the passcode policy is applied
        // on an owner device.
        deviceOwner();
        applySettings(server);
        return server;
    }

    static boolean isComplianceTimeout(Intent intent) {
        // Matches an intent aimed at a class whose name ends with CompilanceEnforcementReceiver;
        // an intent without a component never matches.
        return intent.getComponent() != null && intent.getComponent().getClassName().endsWith("CompilanceEnforcementReceiver");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void passwordPopupThenMessageBoxShowsAndOkRestartsTaskService() throws Exception {
        passcodePolicyApplied();
        ActivityController<SetupPasswordDailog> popup = AppHost.launchNext(SetupPasswordDailog.class);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.app().getString(R.string.device_password_not_compliant_title), shadowOf(ask).getTitle());
        // The positive button starts ACTION_SET_NEW_PASSWORD and finishes the popup.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextStarted().getAction());
        assertTrue(popup.get().isFinishing());

        // Exactly one compliance timeout alarm is scheduled; firing it leads, within 20000 ms, to
        // a started activity, the MessageBox.
        assertEquals(1, fireAlarms(MainScreenTest::isComplianceTimeout));
        AppHost.runUntil(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 20000);
        MessageBox box = AppHost.launchNext(MessageBox.class).get();
        assertEquals(AppHost.app().getString(R.string.password_hit_compliance), ((TextView) box.findViewById(R.id.tvTitle)).getText().toString());
        TextView desc = box.findViewById(R.id.tvDesc);
        assertEquals(AppHost.app().getString(R.string.password_hit_compliance_desc), desc.getText().toString());
        idle();
        View ok = box.findViewById(R.id.btnOk);
        // OK must get a size above zero, and the description's text layout must fit inside its
        // view.
        assertTrue("OK laid out", ok.getWidth() > 0 && ok.getHeight() > 0);
        assertTrue("description shows whole", desc.getLayout().getHeight() <= desc.getHeight());
        // Each getNextStartedService call removes one entry, so the empty loop drains the queue.
        while (shadowOf(AppHost.app()).getNextStartedService() != null) {
            // services started earlier are not what OK starts
        }
        ok.performClick();
        // The first service started after the drain is TaskService, and the box finishes.
        assertEquals(TaskService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(box.isFinishing());
    }

    @Test
    public void messageBoxClosesItselfOnceThePasswordComplies() throws Exception {
        passcodePolicyApplied();
        AppHost.launchNext(SetupPasswordDailog.class);
        fireAlarms(MainScreenTest::isComplianceTimeout);
        AppHost.runUntil(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 20000);
        ActivityController<MessageBox> c = AppHost.launchNext(MessageBox.class);
        MessageBox box = c.get();
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 13 is posted while the box shows and must be gone once the password
        // complies.
        assertNotNull(shadowOf(notifications).getNotification(13));

        Predicate<Intent> check = i -> "password_compliance_check_action".equals(i.getAction());
        // The check alarm is scheduled while the box shows; firing it once finds the password
        // still short, so the box stays.
        assertEquals("check scheduled while shown", 1, fireAlarms(check));
        assertFalse("still not compliant", box.isFinishing());

        // the user leaves for the password settings and sets a long enough password, which the system
        // reports to the admin receiver; then the user comes back to the message box
        c.pause();
        // The shadow reports a sufficient password and a secure device, and
        // ACTION_PASSWORD_CHANGED is sent to the admin receiver as the system would.
        shadowOf(dpm()).setActivePasswordSufficient(true);
        shadowOf(AppHost.app().getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        AppHost.app().sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PASSWORD_CHANGED)
                .setComponent(new ComponentName(AppHost.app(), DeepFreezeAdminReceiver.class)));
        while (AppHost.step()) { }
        c.resume();
        // After resume exactly one check alarm is scheduled again; firing it finishes the box and
        // removes notification 13.
        assertEquals(1, fireAlarms(check));
        assertTrue(box.isFinishing());
        assertNull(shadowOf(notifications).getNotification(13));
    }

    @Test
    public void uninstallDialogAfterWorkProfileIsMade() throws Exception {
        AppHost.boot();
        ComponentName admin = new ComponentName(AppHost.app(), DeepFreezeAdminReceiver.class);
        shadowOf(dpm()).setActiveAdmin(admin);
        shadowOf(dpm()).setProfileOwner(admin);
        // With this app as profile owner, the provisioning broadcast must disable LaunchActivity
        // and open the uninstall dialog.
        AppHost.app().sendBroadcast(new Intent("android.app.action.MANAGED_PROFILE_PROVISIONED"));
        idle();
        ActivityController<UninstallDailogActivity> c = AppHost.launchNext(UninstallDailogActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, AppHost.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(AppHost.app(), LaunchActivity.class)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.app().getString(R.string.uninstall_personal_app_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent delete = nextStarted();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The positive button starts a delete of the app's own package and finishes the dialog
        // activity.
        assertEquals("package:com.wellavan.mdm", delete.getDataString());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void dummyActivityRestartsTaskServiceWhenItsTaskIsRemoved() throws Exception {
        AppHost.boot();
        ServiceController<TaskService> service = Robolectric.buildService(TaskService.class).create();
        // Removing the service's task starts DummyActivity, which starts TaskService again and
        // finishes itself.
        service.get().onTaskRemoved(new Intent());
        DummyActivity dummy = AppHost.launchNext(DummyActivity.class).get();
        assertEquals(TaskService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(dummy.isFinishing());
    }
}

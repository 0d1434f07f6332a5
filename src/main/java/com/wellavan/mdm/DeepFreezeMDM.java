/*
 * Application subclass that starts the device-management client. onCreate stores a static
 * instance, resets the in-memory initialized and enrolled flags, installs a process-wide crash
 * handler and registers the runtime broadcast receivers, then watches the Google services settings
 * provider for Android ID changes. Receivers for system broadcasts are registered plainly, while
 * those for the app's own actions go through registerAppReceiver. The server base URL is cached in
 * a static field and mirrored in SettingsStore, so getServerUrl and setServerUrl share one value.
 */
package com.wellavan.mdm;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.wellavan.mdm.activities.UninstallDailogActivity;
import com.wellavan.mdm.knox.KnoxLicenseReceiver;
import com.wellavan.mdm.receivers.ApplySettingsReceiver;
import com.wellavan.mdm.receivers.BootBroadcastReceiver;
import com.wellavan.mdm.receivers.CompilanceEnforcementReceiver;
import com.wellavan.mdm.receivers.MoveToGroupTaskReceiver;
import com.wellavan.mdm.receivers.PackageStateReceiver;
import com.wellavan.mdm.receivers.RobustCompilianceCheckReceiver;
import com.wellavan.mdm.receivers.UpdateDeviceReceiver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.devicepolicy.SettingsStore;
import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.ProfileUtils;
import app.devicepolicy.MdmHelper;

import java.net.URL;

public class DeepFreezeMDM extends Application {
    /**
     * Set in onCreate; getInstance returns null until the application object has been created.
     */
    private static DeepFreezeMDM instance;
    /**
     * Shared cache of the normalized base URL ending in /Api/; while empty, getServerUrl reloads
     * it from SettingsStore.
     */
    private static String serverUrl = "";
    /**
     * In-memory flags only: onCreate resets both to false and nothing here persists them, so every
     * new process starts with both false.
     */
    private boolean initialized = false;
    private boolean enrolled = false;
    /**
     * Each receiver field keeps the registered instance so unregisterReceivers can hand the same
     * object back; a null field is skipped there.
     */
    private ProvisioningStateReceiver provisioningReceiver = null;
    private ApplySettingsReceiver applySettingsReceiver = null;
    private UpdateDeviceReceiver updateDeviceReceiver = null;
    private CompilanceEnforcementReceiver complianceEnforcementReceiver = null;
    private RobustCompilianceCheckReceiver robustComplianceCheckReceiver = null;
    private MoveToGroupTaskReceiver moveToGroupTaskReceiver = null;
    private PackageStateReceiver packageStateReceiver = null;
    private BootBroadcastReceiver bootBroadcastReceiver = null;
    private KnoxLicenseReceiver knoxLicenseReceiver = null;

    /**
     * Default handler for uncaught exceptions on any thread: logs the thread name and stack trace,
     * reports to Crashlytics, writes a log file, sleeps 3000 ms to give those writes time, then
     * ends the process with exit status 2. An exception inside the handler is swallowed so the
     * exit still happens.
     */
    private static void handleCrash(Thread thread, Throwable ex) {
        try {
            String logMsg = String.format("CRASH-FOUND - Thread name %s, ex - %s", thread.getName(), Log.getStackTraceString(ex));
            MdmHelper.logMessage("DFMDM", logMsg);
            // Security exceptions from Knox license broadcasts are neither reported nor fatal
            if (logMsg.contains("java.lang.SecurityException")
                    && logMsg.contains("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                return;
            }
            FirebaseCrashlytics.getInstance().recordException(ex);
            MdmHelper.writeLogFile(logMsg);
            Thread.sleep(3000L);
        } catch (Exception e) {
            // ignore
        }
        // Reached after the sleep or after any failure while logging, but not in the filtered Knox
        // case, which returns earlier.
        System.exit(2);
    }

    /**
     * Creates and registers the receivers in a fixed order, assigning each field just before its
     * registration; an exception part-way leaves the later fields null and is caught in onCreate.
     */
    private void registerReceivers() {
        provisioningReceiver = new ProvisioningStateReceiver();
        IntentFilter provisioningIntentFilter = new IntentFilter();
        // API 23 and later filter on MANAGED_PROFILE_PROVISIONED, older levels on the
        // profile-added action; ProvisioningStateReceiver accepts either, and removal is filtered
        // on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            provisioningIntentFilter.addAction("android.app.action.MANAGED_PROFILE_PROVISIONED");
        } else {
            provisioningIntentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        }
        provisioningIntentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        // System broadcasts, so this and the next receiver are registered without a not-exported
        // flag.
        getApplicationContext().registerReceiver(provisioningReceiver, provisioningIntentFilter);

        packageStateReceiver = new PackageStateReceiver();
        IntentFilter packageStateIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageStateIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageStateIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageStateIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so the filter only matches with this scheme.
        packageStateIntentFilter.addDataScheme("package");
        getApplicationContext().registerReceiver(packageStateReceiver, packageStateIntentFilter);

        // One filter feeds BootBroadcastReceiver with user-present, boot-completed, phone-state
        // and connectivity actions plus the app's REGISTER action.
        bootBroadcastReceiver = new BootBroadcastReceiver();
        IntentFilter userPresent = new IntentFilter(Intent.ACTION_USER_PRESENT);
        userPresent.addAction(Intent.ACTION_BOOT_COMPLETED);
        userPresent.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        userPresent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        userPresent.addAction("com.wellavan.mdm.action.REGISTER");
        // The app's own REGISTER action needs the not-exported flag; system broadcasts still arrive.
        registerAppReceiver(bootBroadcastReceiver, userPresent);

        applySettingsReceiver = new ApplySettingsReceiver();
        registerAppReceiver(applySettingsReceiver, new IntentFilter("com.wellavan.mdm.services.action.ApplySettings"));

        updateDeviceReceiver = new UpdateDeviceReceiver();
        registerAppReceiver(updateDeviceReceiver, new IntentFilter("com.wellavan.mdm.services.action.ReEnroll"));

        complianceEnforcementReceiver = new CompilanceEnforcementReceiver();
        IntentFilter complianceIntentFilter = new IntentFilter("com.wellavan.mdm.receivers.ACTION_PASSWORD_CONSTRAINTS_FAILED");
        complianceIntentFilter.addAction("com.wellavan.mdm.receivers.ACTION_PASSWORD_CONSTRAINTS_SUCCESS");
        registerAppReceiver(complianceEnforcementReceiver, complianceIntentFilter);

        robustComplianceCheckReceiver = new RobustCompilianceCheckReceiver();
        registerAppReceiver(robustComplianceCheckReceiver, new IntentFilter("robust_compliance_check_action"));

        moveToGroupTaskReceiver = new MoveToGroupTaskReceiver();
        registerAppReceiver(moveToGroupTaskReceiver, new IntentFilter("com.wellavan.mdm.services.action.MoveToGrp"));

        knoxLicenseReceiver = new KnoxLicenseReceiver();
        registerKnoxLicenseReceiver();
    }

    /**
     * On API 33 (TIRAMISU) and above registers with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps do not reach the receiver; older levels lack that flag and use the two-argument
     * form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceivers() {
        if(provisioningReceiver != null) {
            getApplicationContext().unregisterReceiver(provisioningReceiver);
        }
        if(packageStateReceiver != null) {
            getApplicationContext().unregisterReceiver(packageStateReceiver);
        }
        if(bootBroadcastReceiver != null) {
            getApplicationContext().unregisterReceiver(bootBroadcastReceiver);
        }
        if(applySettingsReceiver != null) {
            getApplicationContext().unregisterReceiver(applySettingsReceiver);
        }
        if(robustComplianceCheckReceiver != null) {
            getApplicationContext().unregisterReceiver(robustComplianceCheckReceiver);
        }
        if(complianceEnforcementReceiver != null) {
            getApplicationContext().unregisterReceiver(complianceEnforcementReceiver);
        }
        if(moveToGroupTaskReceiver != null) {
            getApplicationContext().unregisterReceiver(moveToGroupTaskReceiver);
        }
        if(updateDeviceReceiver != null) {
            getApplicationContext().unregisterReceiver(updateDeviceReceiver);
        }
        unregisterKnoxLicenseReceiver();
    }

    /**
     * Loads the URL from SettingsStore only while the cache is empty; if the store also returns an
     * empty value, the read repeats on every call.
     */
    public String getServerUrl() {
        if(TextUtils.isEmpty(serverUrl)) {
            SettingsStore settingsStore = new SettingsStore(getApplicationContext());
            serverUrl = settingsStore.getServerUrl();
        }
        return serverUrl;
    }

    /**
     * Registers on the Application itself for both Knox license status actions, with no export
     * flag.
     */
    public void registerKnoxLicenseReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        intentFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        registerReceiver(knoxLicenseReceiver, intentFilter);
    }

    public void unregisterKnoxLicenseReceiver() {
        if (knoxLicenseReceiver != null) {
            unregisterReceiver(knoxLicenseReceiver);
        }
    }

    public void setServerUrl(String url) {
        if(!TextUtils.isEmpty(url)) {
            try {
                URL mdmServerURL = new URL(url);
                String mdmServerDomain = mdmServerURL.getAuthority();
                String protocol = mdmServerURL.getProtocol();
                serverUrl = String.format("%s://%s/Api/", protocol, mdmServerDomain);
                SettingsStore settingsStore = new SettingsStore(getApplicationContext());
                settingsStore.setServerUrl(serverUrl);
                Log.i("DFMDM", "New MDM Server url: " + serverUrl);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The crash handler is installed before the receivers, so later uncaught exceptions on any
     * thread go through handleCrash; errors during registration are caught and logged instead.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            instance = this;
            this.initialized = false;
            this.enrolled = false;
            instance.installCrashHandler();
            registerReceivers();
        } catch(Exception ex) {
            MdmHelper.logError("DFMDM","AppMain: ", ex);
        }
        // Outside the try, so the Android ID observer is registered even if the setup above
        // failed; new Handler() binds to the looper of the thread running onCreate, which delivers
        // onChange.
        getContentResolver().registerContentObserver(Uri.parse("content://com.google.android.gsf.gservices"), false, new AndroidIdObserver(new Handler()));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceivers();
    }

    public static DeepFreezeMDM getInstance() {
        return instance;
    }

    private void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handleCrash(thread, ex));
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isEnrolled() {
        return enrolled;
    }


    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    /**
     * Inner (non-static) receiver, so getApplicationContext and getPackageManager go to the
     * enclosing Application. Actions are compared case-insensitively, and an intent with a null
     * action matches neither branch.
     */
    public class ProvisioningStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                MdmHelper.logMessage("DFMDM","ProvisioningStateReceiver:onReceive1 intent.getAction(): " + intent.getAction());
                if(("android.app.action.MANAGED_PROFILE_PROVISIONED".equalsIgnoreCase(intent.getAction())) || (Intent.ACTION_MANAGED_PROFILE_ADDED.equalsIgnoreCase(intent.getAction()))) {
                    // handleProvisionedManagedProfile.
                    MdmHelper.logMessage("DFMDM","ProvisioningStateReceiver:onReceive1ccc");
                    // The uninstall dialog opens only when this app is the profile owner; NEW_TASK
                    // is required to start an activity from a receiver context, and CLEAR_TASK
                    // clears any existing task first.
                    if(DevicePolicyUtils.isProfileOwner(getApplicationContext())) {
                        Intent uninstallActivity = new Intent(context.getApplicationContext(), UninstallDailogActivity.class);
                        uninstallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(uninstallActivity);
                    }
                } else if(Intent.ACTION_MANAGED_PROFILE_REMOVED.equalsIgnoreCase(intent.getAction())) {
                    // handleProfileRemoved
                    try {
                        ComponentName componentName = new ComponentName(context.getApplicationContext(), LaunchActivity.class);
                        // Any state other than ENABLED, including DEFAULT, is replaced by an
                        // explicit ENABLED; DONT_KILL_APP keeps the running process alive during
                        // the change.
                        if (getPackageManager().getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                            getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        }
                    } catch (Exception ex) {
                        MdmHelper.logError("DFMDM","ProvisioningStateReceiver:onReceive1" , ex);
                    }
                }
            } catch(Exception ex) {
                MdmHelper.logError("DFMDM","ProvisioningStateReceiver:onReceive" , ex);
            }

        }
    }

    /**
     * Notified for changes at the root of the Google services settings URI only (descendants
     * excluded); it re-reads the Android ID instead of using the change details.
     */
    private class AndroidIdObserver extends ContentObserver {
        AndroidIdObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String android_id = ProfileUtils.getAndroidId(getApplicationContext());
            // An empty ID stores nothing and leaves the push-token path untouched.
            if(!TextUtils.isEmpty(android_id)) {
                SettingsStore settingsStore = new SettingsStore(getApplicationContext());
                settingsStore.saveString("com.wellavan.mdm.services.extra.AndroidId", android_id);
                MdmHelper.logInfo("DFMDM","AndroidId:" + android_id);
                boolean isTokenSent = settingsStore.getBoolean("SentTokenToServer");
                // Skipped once SentTokenToServer is true; auto-init is switched on only when it is
                // off.
                if (!isTokenSent) {
                    MdmHelper.logInfo("DFMDM","Going to update push token via AndroidIdObserver");
                    FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                    if(!firebaseMessaging.isAutoInitEnabled()) {
                        firebaseMessaging.setAutoInitEnabled(true);
                    }
                }
            }
        }
    }
}

/*
 * Runs the main screen: a toolbar and navigation drawer whose items swap fragments into one
 * container, plus device-admin setup, web-clip bookkeeping, self-update and a wipe flow. onCreate
 * builds the drawer and shows the home fragment, and each onResume reruns initAppState to recheck
 * admin and KnoxPolicyHelper state, sync the web-clips menu item with the stored count and, once
 * setup is flagged done, ask for a reset-password token. Download events arrive as Handler
 * messages in handleMessage. Persistent state lives in SettingsStore, rebuilt from the application
 * context wherever it is needed.
 */
package com.wellavan.mdm.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.devicepolicy.DevicePolicyHelper;
import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.PermissionUtils;
import app.devicepolicy.SelfUpdateHelper;
import app.devicepolicy.SettingsStore;
import app.policy.KnoxPolicyHelper;
import app.policy2.DeviceInfo;
import app.policy2.DeviceInfoHelper;
import app.policy2.WebClip;
import app.policy2.WebClips;
import fragments.ConfigFragment;
import app.screens.HomeFragment;
import app.screens.ManagedAppsFragment;
import app.screens.PrivacyPolicyDialogFragment;
import app.screens.WebClipListFragment;
import com.wellavan.mdm.R;
import com.wellavan.mdm.model.Task;
import com.google.android.material.navigation.NavigationView;

import app.webclip.AppAdapter;
import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;
import tasks.AsyncTask;
import app.base.ActionBarHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseDialogActivity
        implements ActionBarHost, NavigationView.OnNavigationItemSelectedListener, AppAdapter.OnWebClipDeletedListener, Handler.Callback {

    /**
     * Created lazily in activateAdminAndKnox and reused on later resumes, so the helper is built
     * once per activity instance.
     */
    private KnoxPolicyHelper adminHelper;
    /**
     * Bound to this activity as its Callback, so every message sent through it is routed to
     * handleMessage on the main thread.
     */
    private Handler handler = null;
    /**
     * Holds the last successfully downloaded update file; set only in handleMessage.
     */
    private File downloadedFile = null;
    /**
     * Static, so it is shared by all instances; it is reset in onCreate and in every onResume, so
     * the six taps must all fall within one resumed period.
     */
    static public int tapCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        final TextView versionView = findViewById(R.id.tvVersion);
        versionView.setText("");

        // The "HomeFragment" tag matters: onRequestPermissionsResult looks the fragment up by this
        // tag.
        showFragment(HomeFragment.newInstance(), "HomeFragment");

        handler = new Handler(this);

        // six taps on the version label toggle the debugging features
        tapCount = 0;
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tapCount++;
                    if (tapCount == 6) {
                        // The label text doubles as the on/off state: empty means the features are
                        // off, so the sixth tap turns them on and sets the text; a non-empty label
                        // turns them off and clears it.
                        String tag = versionView.getText().toString();
                        if(TextUtils.isEmpty(tag)) {
                            MdmHelper.broadcastMiscTask(getApplicationContext(), UserManager.DISALLOW_DEBUGGING_FEATURES,0);
                            versionView.setText(String.format("v%s(%s)", "1.2.32", 114));
                            MdmHelper.enabled = true;
                        } else {
                            MdmHelper.broadcastMiscTask(getApplicationContext(), UserManager.DISALLOW_DEBUGGING_FEATURES,1);
                            versionView.setText("");
                            MdmHelper.enabled = false;
                        }

                        // Resetting here means each toggle needs another full six taps; for
                        // example taps one to five do nothing and tap six toggles.
                        tapCount = 0;
                    }
                } catch (Exception ex) {

                }
            }
        });

        // Persists the setup-done flag once when the launching intent carries it as true;
        // requestResetPasscodeToken later reads the stored value, not the intent.
        if(getIntent() != null && getIntent().hasExtra("SetupAllDone") &&
                getIntent().getBooleanExtra("SetupAllDone", false)) {
            SettingsStore settingsStore = new SettingsStore(getApplicationContext());
            if(settingsStore.getBooleanOrDefault("SetupAllDone", false) == false) {
                settingsStore.saveBoolean("SetupAllDone", true);
            }
        }

        // In admin mode without the needed permission, the request is started here; the outcome is
        // not checked in this method.
        if(DevicePolicyUtils.isAdminMode(getApplicationContext()) &&
                PermissionUtils.hasPermission(getApplicationContext()) == false) {
            DevicePolicyUtils.requestPermission(getApplicationContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 7 the fragment is told and device info refreshed only on API 29 or
        // later with the first result granted and the home fragment found; if any check fails
        // nothing happens. Request code 8 refreshes device info whatever the result.
        if (7 == requestCode) {
            if (grantResults.length > 0 && Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.Q) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("HomeFragment");
                    if (fragment != null) {
                        ((HomeFragment) fragment).onStoragePermissionGranted();
                        DeviceInfoHelper.requestUpdate(getApplicationContext(), 1);
                    }
                }
            }
        }
        else if (8 == requestCode) {
            DeviceInfoHelper.requestUpdate(getApplicationContext(), 1);
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every return to the foreground, so admin, web-clip menu and token state are
        // rechecked each time.
        initAppState();
        tapCount=0;
    }

    @Override
    public void setActionBarTitle(final String title) {
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // An open drawer consumes the back press and is just closed.
        if (drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        } else {
            // When the app is device owner, back launches the home screen instead of finishing
            // this activity; otherwise a toast is shown and the default handling finishes it.
            if (DevicePolicyUtils.isDeviceOwner(getApplicationContext()))
            {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
            else {
                Toast.makeText(this, "on back pressed", Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        String tag;
        Fragment fragment;

        // Each branch pairs a fragment with the tag later used to find it through the fragment
        // manager.
        switch (id) {
            case R.id.nav_home:
                fragment = HomeFragment.newInstance();
                tag = "HomeFragment";
                break;

            case R.id.nav_webclips:
                fragment = WebClipListFragment.newInstance();
                tag = WebClipListFragment.TAG;
                break;

            case R.id.nav_managedapps:
                fragment = ManagedAppsFragment.newInstance();
                tag = "ManagedAppsFragment";
                break;

            case R.id.nav_privacy:
                showPrivacyDialog();
            default:
                fragment = ConfigFragment.newInstance();
                tag = "ConfigFragment";
                break;

        }
        // Whatever was chosen replaces the container contents and the drawer closes; returning
        // true marks the item as selected.
        showFragment(fragment, tag);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is tested before the request code, so 563 shows its toast for any
        // request. Request code 1 matches the reset-password request started in
        // requestResetPasscodeToken.
        if(resultCode == 563){//admin enabled
            Toast.makeText(getApplicationContext(),"Admin Enabled",Toast.LENGTH_LONG).show();
        }
        else if(requestCode == 1 && resultCode == RESULT_OK){
            Toast.makeText(getApplicationContext(),"Passsword Token Enabled",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * replace removes any fragment already in container_body, so only one screen fragment is shown
     * at a time; commit schedules the change rather than applying it at once.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_body, fragment, tag);
        transaction.commit();
    }


    private void initAppState() {
        final SettingsStore settings = new SettingsStore(getApplicationContext());
        activateAdminAndKnox(settings);
        updateWebClipsMenu(settings);
        requestResetPasscodeToken();
    }

    /**
     * Keeps the web-clips drawer item in step with the stored count. Example: count 0 with the
     * item visible hides it and switches to the home fragment, so no web-clip screen is left open;
     * count 3 with the item hidden just shows it. A negative count is treated like zero.
     */
    private void updateWebClipsMenu(SettingsStore settings) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {

            int webClipCount = settings.getInt("com.wellavan.mdm.extra.WebClipsCount", 0);
            if (webClipCount <= 0) {

                if (navigationView.getMenu().findItem(R.id.nav_webclips).isVisible()) {
                    navigationView.getMenu().findItem(R.id.nav_webclips).setVisible(false);
                    showFragment(HomeFragment.newInstance(), "HomeFragment");
                }
            } else {
                if (navigationView.getMenu().findItem(R.id.nav_webclips).isVisible() == false) {
                    navigationView.getMenu().findItem(R.id.nav_webclips).setVisible(true);
                }
            }
        }
    }

    /**
     * Builds a full-screen dialog that back cannot close; only tapping the message text dismisses
     * it, while the link text opens the privacy policy as a separate dialog fragment on top.
     */
    private void showPrivacyDialog() {

        final Dialog dialog;
        dialog = new android.app.Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

        dialog.setContentView(R.layout.disclosure_dailog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txt_alert_ok_message);

        final PrivacyPolicyDialogFragment fragment = new PrivacyPolicyDialogFragment();

        TextView privacyPolicyLink = (TextView)dialog.findViewById(R.id.tvPrivacyPolicyLink);

        txtMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        fragment.setCancelable(true);
        fragment.setCloseListener(new PrivacyPolicyDialogFragment.OnCloseListener() {
            @Override
            public void onClose(PrivacyPolicyDialogFragment dialog) {
                dialog.dismiss();
            }
        });

        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.show(getSupportFragmentManager(), "PrivacyPolicy");
            }
        });

        dialog.show();
    }

    /**
     * Needs API 26 or later and the stored setup-done flag. A null intent means there is nothing
     * to request; otherwise the result arrives in onActivityResult with request code 1. Since
     * initAppState calls this on each resume, the request repeats while these conditions hold.
     * Failures are logged, not thrown.
     */
    private void requestResetPasscodeToken() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && new SettingsStore(getApplicationContext()).getBooleanOrDefault("SetupAllDone", false)) {
            try {
                Intent intent = new DevicePolicyHelper(getApplicationContext()).createResetPasswordIntent();
                if (intent != null) {
                    startActivityForResult(intent, 1);
                }
            } catch (Exception ex) {
                MdmHelper.logError("DFMDM", "setResetPasscodeToken", ex);
            }
        }
    }

    /**
     * Outside admin mode this does nothing. Otherwise it requests admin if inactive, rechecks it,
     * tries to activate KnoxPolicyHelper if admin is active, and only when both report active
     * stores knox_supported as true; the flag is never set back to false here.
     * NoClassDefFoundError is an Error, not an Exception, so its own catch is needed, and the
     * final Throwable catch keeps any other failure from escaping onResume.
     */
    public void activateAdminAndKnox(SettingsStore settings) {
        try{
            if (!DevicePolicyUtils.isAdminMode(getApplicationContext())) {
                return;
            }

            if(adminHelper==null){
                adminHelper = new KnoxPolicyHelper(this);
            }
            // Admin state is read again below instead of reusing this result.
            if(!adminHelper.isAdminActive()){ // if not, request enabling
                MdmHelper.logDebug("DFMDM", "Admin is not active. Request enabling - 1");
                adminHelper.requestAdmin(this);
            }

            if (adminHelper.isAdminActive()) {
                MdmHelper.logDebug("DFMDM", "Admin already enabled");
                MdmHelper.logDebug("DFMDM", "Checking Samsung KNOX SDK");
                if (!adminHelper.isKnoxActive()) {
                    MdmHelper.logDebug("DFMDM", "Knox is not enabled. Request enabling.");
                    try {
                        adminHelper.activateKnox();
                    } catch (Exception e) {
                        MdmHelper.logMessage("DFMDM", "Failed to activate admin"+e.getMessage());
                    }
                }
                if (adminHelper.isKnoxActive()) {
                    MdmHelper.logInfo("DFMDM", "Everything okay, admin and knox enabled - 1");
                }
            }
            if (adminHelper.isAdminActive() && adminHelper.isKnoxActive()) {
                MdmHelper.logInfo("DFMDM", "Everything okay, admin and knox enabled - 2");
                settings.saveBoolean("com.wellavan.mdm.prefs.knox_supported", true);
            }
        } catch (NoClassDefFoundError e) {
            MdmHelper.logMessage("DFMDM", "NoClassDefFoundError KNOX SDK NOT SUPPORTED");
        } catch (Exception ex) {
            MdmHelper.logMessage("DFMDM", "Exception KNOX SDK NOT SUPPORTED");
        } catch (Throwable ex) {
            MdmHelper.logMessage("DFMDM", "Throwable KNOX SDK NOT SUPPORTED");
        }
    }

    /**
     * Message 1003 carries a SelfUpdateHelper.FileUpdateResult: the status dialog is cleared, a
     * success with a file is stored and, on API 29 or later when the self-updated flag is still
     * false, prepared and installed by file name; a failure shows its error. Both paths, and a
     * null result, return true. Message 1002 only shows a progress dialog and still returns false,
     * as do unknown codes and any caught Throwable.
     */
    @Override
    public boolean handleMessage(Message message) {
        try {

            if (message.what == 1003) {
                clearStatusDialog();
                SelfUpdateHelper.FileUpdateResult result = (SelfUpdateHelper.FileUpdateResult) message.obj;
                if (result != null) {
                    if (result.success && result.downloadedFile != null) {
                        downloadedFile = result.downloadedFile;
                        Context context = getApplicationContext();
                        MdmHelper.logDebug("DFMDM", "File downloaded successfully: " + downloadedFile.getAbsolutePath());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            SettingsStore settings = new SettingsStore(context);
                            if (settings.getBoolean("IsDfmdmSelfUpdated") == false) {
                                // not updated yet
                                DevicePolicyUtils.prepareSelfUpdate(context);
                                SelfUpdateHelper.installUpdate(context, result.downloadedFile.getName());
                            }
                        }


                        return true;
                    }
                    showStatusDialog("Error", result.getErrorMessage(), R.string.btn_ok, null);
                }
                return true;
            } else if (message.what == 1002) {
                showProgressDialog("Download", "Updating Deep Freeze MDM app...");
            }
        }
        catch (Throwable ex) {
            MdmHelper.logError("DFMDM", ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Keeps a CSV of deleted web-clip ids in settings. Example: stored "a,b" with id "c" deleted
     * gives "a,b,c"; then id "a" restored gives "b,c"; deleting "b" again changes nothing, so
     * nothing is saved. The contains check keeps ids from being added twice.
     */
    @Override
    public void onWebClipDeletedChanged(final ArrayList<WebClip> webClips,  String webClipId, boolean deleted) {
        final Context context = getApplicationContext();
        final SettingsStore settings = new SettingsStore(context);
        List<String> deletedIds = MdmHelper.splitCsv(settings.getString("com.wellavan.mdm.prefs.DletedWebClipsIds"));

        List<String> newDeletedIds = new ArrayList<String>();
        if (deletedIds != null) {
            newDeletedIds.addAll(deletedIds);
        }
        boolean included = newDeletedIds.contains(webClipId);

        boolean updated = false;
        if (!included && deleted) {
            newDeletedIds.add(webClipId);
            updated = true;
        } else if (included && !deleted) {
            newDeletedIds.remove(webClipId);
            updated = true;
        }
        if (updated) {
            String updatedWebClipsCsv = TextUtils.join(",", newDeletedIds);
            // The JSON is saved wrapped in a WebClips object key, next to the updated CSV.
            final WebClips updatedWebClips = new WebClips(webClips, updatedWebClipsCsv);
            settings.saveString("com.wellavan.mdm.prefs.DletedWebClipsIds", updatedWebClipsCsv);
            settings.saveString("com.wellavan.mdm.prefs.WebClips", "{\"WebClips\":" + updatedWebClips.getJson() + "}");

            // Handler() binds to the calling thread's Looper, so the enable step runs later on
            // that thread; it is enabled only when the list passed in is non-empty.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    final boolean enable = updatedWebClips.getWebClips().size() > 0;
                    MdmHelper.setWebClipEnabled(context, enable);
                }
            });
        }
    }


    /**
     * 1005 is the only id FullWipeTask acts on; any other value would skip both the server post
     * and the wipe.
     */
    public void runFullWipeTask() {
        try {
            FullWipeTask fullWipe = new FullWipeTask();
            Integer[] params = new Integer[1];
            params[0] = 1005;
            fullWipe.execute(params);
        } catch (Exception ex) {
            MdmHelper.logError("DFMDM", "removeProfileOrFatoryReset", ex);
        }
    }


    /**
     * Runs in three stages: a wait dialog on the main thread, a device-info post to the server in
     * the background, then hiding the dialog and wiping on the main thread. The background stage
     * logs any failure and still returns the id, so the wipe runs even if the post fails.
     */
    @SuppressLint("StaticFieldLeak")
    private class FullWipeTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity.this.showWaitDialog();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            Integer id = params[0];

            try {

                if (id == 1005) {
                    Context context = getApplicationContext();
                    SettingsStore settings = new SettingsStore(context);

                    // The task is built from the network and device ids stored in settings.
                    Task task = new Task(
                            settings.getString("com.wellavan.mdm.services.extra.NetworkId"),
                            settings.getString("com.wellavan.mdm.services.extra.DeviceId"),
                            "");

                    DeviceInfo deviceInfo = new DeviceInfo(context, true);

                    ConnectionHelper.ServerResponse serverResponse = RequestBuilder.postUpdateDevice(task, deviceInfo);

                    String strResp = serverResponse.body;
                    // With no response body, the exception's message is logged in its place.
                    if (strResp == null) {
                        strResp = serverResponse.exception.getMessage();
                    }
                    MdmHelper.logInfo("DFMDM", "BackGroundTask Response: " + strResp);
                }
            }
            catch (Exception ex) {
                MdmHelper.logError("DFMDM", "doInBackground: ", ex);
            }
            return id;
        }

        @Override
        protected void onPostExecute(Integer id) {
            super.onPostExecute(id);
            MainActivity.this.hideWaitDialog();
            // The id returned by doInBackground is unchanged input, so this matches the id passed
            // to execute.
            if (id == 1005) {
                // Full Wipe
                try {
                    Context context = getApplicationContext();
                    DevicePolicyHelper dpm = new DevicePolicyHelper(context);
                    dpm.wipeDevice(false);
                }
                catch (Exception ex) {
                    MdmHelper.logError("DFMDM", "BackGroundTask: onPostExecute: eFullWipe", ex);
                }
            }
        }

        @Override
        protected void onCancelled(Exception ex) {
        }
    }



}

/*
 * Runs the setup screen shown after provisioning. It stores the enrollment ids from the launching
 * intent and makes sure the Android work environment exists. It then fetches a work-account auth
 * token from the server, adds the account, and runs a device update followed by a policy apply
 * before opening MainActivity. Control moves through callbacks and tasks in a fixed chain:
 * ensureWorkingEnvironment, startAccountSetup on a worker thread, setWorkAccount on the UI thread,
 * workSetupCallback, completeAccountSetup, UpdateDeviceTask, applyPolicySettings,
 * ApplySettingsTask and finishAndOpenMain. Each step reads the ids that onCreate saved in
 * SettingsStore. Both tasks start a service and then poll a SettingsStore result key until it is
 * set or they time out.
 */
package com.wellavan.mdm.activities;

import android.accounts.Account;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.wellavan.mdm.LaunchActivity;
import com.wellavan.mdm.R;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.model.Task;
import com.wellavan.mdm.services.ApplySettingsService;
import com.wellavan.mdm.services.RegistrationIntentService;
import com.wellavan.mdm.services.TaskService;
import com.wellavan.mdm.services.UpdateOrEnrollService;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import app.policy2.JsonHelper;
import mdm.network.ConnectionHelper;
import mdm.network.ConnectivityCheckTask;
import mdm.network.RequestBuilder;
import tasks.AsyncTask;
import app.devicepolicy.SettingsStore;
import app.devicepolicy.ProfileUtils;
import app.devicepolicy.MdmHelper;

import java.net.HttpURLConnection;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Listens for clicks on the badge icon and the two buttons, and receives the result of the
 * connectivity check that the retry button starts.
 */
public class ProvisionSuccessActivity extends BaseDialogActivity implements View.OnClickListener, ConnectivityCheckTask.ConnectivityListener {

    /**
     * SettingsStore over the application context. The two nested tasks build their own
     * SettingsStore on the same context, so they read the same keys this activity writes.
     */
    private SettingsStore prefs;
    /**
     * Set only when the launching intent carries "EnrollData". Its values are copied into prefs in
     * onCreate, and every later step reads them from prefs.
     */
    private PersistableBundle enrollData;
    private AndroidForWorkAccountSupport workSetupManager;
    /**
     * One instance of each task is built in onCreate and reused. completeAccountSetup executes the
     * update task, and applyPolicySettings executes the apply task.
     */
    private UpdateDeviceTask updateDeviceTask;
    private ApplySettingsTask applySettingsTask;
    /**
     * Counts failed account-add attempts in updateAddAccountButtons. Attempts 1 and 2 show the
     * retry button. From the third attempt on, retry is hidden and only the enable or OK button
     * stays.
     */
    private int addAccountAttempts = 0;
    /**
     * Non-null only while a connectivity check is outstanding. It is reset in onResult
     * so a later tap creates a fresh check.
     */
    private ConnectivityCheckTask accountHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);

        findViewById(R.id.ivBadgeIcon).setOnClickListener(this);
        findViewById(R.id.btnEnableProfile).setOnClickListener(this);
        findViewById(R.id.btnAddAccount).setOnClickListener(this);

        prefs = new SettingsStore(getApplicationContext());
        updateDeviceTask = new UpdateDeviceTask(this);
        applySettingsTask = new ApplySettingsTask(this);
        accountHelper = null;

        // Copies the network, device and task ids, the server URL and the owner mode into prefs.
        // The token request and both tasks later look these up by the same keys.
        if (getIntent() != null && getIntent().hasExtra("EnrollData")) {
            enrollData = getIntent().getParcelableExtra("EnrollData");
            if (enrollData != null) {
                prefs.saveString("com.wellavan.mdm.services.extra.NetworkId", enrollData.getString("com.wellavan.mdm.services.extra.NetworkId"));
                prefs.saveString("com.wellavan.mdm.services.extra.DeviceId", enrollData.getString("com.wellavan.mdm.services.extra.DeviceId"));
                prefs.saveString("com.wellavan.mdm.services.extra.TaskId", enrollData.getString("com.wellavan.mdm.services.extra.TaskId"));
                prefs.setServerUrl(enrollData.getString("MDMServerUrl"));
                DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
                boolean isDeviceOwner = dpm.isDeviceOwnerApp(getPackageName());
                prefs.saveBoolean("is_device_owner", isDeviceOwner);
                prefs.saveBoolean("com.wellavan.mdm.prefs.IsEnrolled", true);
                // The explanation string is filled with the device-owner or profile-owner wording,
                // chosen by the owner check above.
                String newTitle = String.format(getString(R.string.all_done_explanation), getString(isDeviceOwner ? R.string.device_owner : R.string.profile_owner));
                // The retry button starts hidden. updateAddAccountButtons shows it only after a
                // failed account add.
                findViewById(R.id.btnAddAccount).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tvTitle)).setText(newTitle);
                ((TextView) findViewById(R.id.tvSetupTitle)).setText(isDeviceOwner ? R.string.provision_success_do : R.string.provision_success_po);
                // The extra description shows only for a profile owner.
                findViewById(R.id.lltvSetupDescExtra).setVisibility(isDeviceOwner ? View.GONE : View.VISIBLE);
                // setProfileName is called only as device owner, with the admin receiver component
                // as the admin.
                if (isDeviceOwner) {
                    ComponentName cn = DeepFreezeAdminReceiver.getAdminComponent(getApplicationContext());
                    dpm.setProfileName(cn, getString(R.string.app_name));
                }
            }
        }

        // Setup runs only on a fresh start. After recreation only workSetupManager is made again,
        // so a retry can still add the account.
        if( savedInstanceState == null) {
            // Managed configurations are enabled on the same admin component before the work
            // environment check begins.
            ComponentName adminReceiver = DeepFreezeAdminReceiver.getAdminComponent(getApplicationContext());
            new ManagedConfigurationsSupport(getApplicationContext(), adminReceiver).enableManagedConfigurations();
            // This dialog stays up until one of the environment callbacks clears it or replaces
            // it.
            showProgressDialog(getString(R.string.setup_status_title), getString(R.string.setup_wrk_environ));
            workSetupManager = new AndroidForWorkAccountSupport(this, adminReceiver);
            // workEnvironmentCallback.onSuccess() continues with startAccountSetup. onFailure(error)
            // stops the chain and shows the error name.
            workSetupManager.ensureWorkingEnvironment(workEnvironmentCallback);
        } else {
            workSetupManager = new AndroidForWorkAccountSupport(this, DeepFreezeAdminReceiver.getAdminComponent(getApplicationContext()));
        }
    }

    /**
     * While the SetupAllDone pref is false or absent, Back does nothing, so the user cannot leave
     * partway through setup.
     */
    @Override
    public void onBackPressed() {
        if (prefs.getBooleanOrDefault("SetupAllDone", false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The retry button goes through a connectivity check. The enable button and the badge icon
        // both go to enableProfileAndClose, and any other id is ignored.
        int id = v.getId();
        if (id != R.id.btnAddAccount) {
            if (id == R.id.btnEnableProfile || id == R.id.ivBadgeIcon) {
                enableProfileAndClose();
            }
        } else {
            clearStatusDialog();
            showProgressDialog(getString(R.string.setup_status_title), getString(R.string.setup_send_identity));
            // A check is built only when none is pending. A second tap before onResult arrives
            // reuses the same instance.
            if (accountHelper == null) {
                accountHelper = new ConnectivityCheckTask(this, this);
            }
            accountHelper.startIfIdle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings back any status dialog, then closes the whole task if setup is already marked
        // done. Any exception here is swallowed, so resume always completes.
        try {
            restoreStatusDialog();
            if (prefs.getBooleanOrDefault("SetupAllDone", false)) {
                clearStatusDialog();
                finishAndRemoveTask();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResult(boolean hasNetwork) {
        // Without network, the account step is skipped and only a toast is shown. The user can tap
        // retry again, and that builds a fresh check.
        accountHelper = null;
        if(hasNetwork) {
            startAccountSetup();
        } else {
            clearStatusDialog();
            Toast.makeText(getApplicationContext(), getString(R.string.no_network_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts from workEnvironmentCallback.onSuccess or from a successful connectivity check. The
     * ids and context are read on the calling thread before the worker thread starts.
     */
    void startAccountSetup() {
        clearStatusDialog();
        showProgressDialog(getString(R.string.setup_status_title), getString(R.string.setup_send_identity));
        final String networkId = prefs.getString("com.wellavan.mdm.services.extra.NetworkId");
        final String deviceId = prefs.getString("com.wellavan.mdm.services.extra.DeviceId");
        final Context appContext = getApplicationContext();
        new Thread() {
            public void run() {
                try {
                    // Asks for the token up to 5 times and stops at the first non-empty reply. For
                    // example, if two replies parse to "" and the third gives a token, three
                    // requests are sent. If all five fail, "" is still passed on.
                    int NUM_OF_RETRIES = 5;
                    String tokenJson = "";
                    while ((TextUtils.isEmpty(tokenJson)) && (NUM_OF_RETRIES > 0)) {
                        tokenJson = parseNetworkResponse(RequestBuilder.postAfwAuthToken(networkId, deviceId));
                        NUM_OF_RETRIES--;
                    }
                    // Hands the token to setWorkAccount, which moves to the UI thread before
                    // touching the dialog or the work-account support.
                    setWorkAccount(appContext, tokenJson);
                } catch (Exception ex) {
                    // An exception from the request loop ends the chain here. It is logged, and
                    // the user can still retry from the screen.
                    clearStatusDialog();
                    MdmHelper.logError("DFMDM", "doAddAccount", ex);
                }
            }
        }.start();
    }

    /**
     * Both branches post to the UI thread because what follows changes dialogs and views.
     */
    private final WorkAccountAddedCallback workSetupCallback = new WorkAccountAddedCallback() {
        @Override
        public void onAccountReady(Account account, String accountType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completeAccountSetup();
                }
            });
        }

        @Override
        public void onFailure(WorkAccountAddedCallback.Error error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed add counts as one attempt and decides which buttons show.
                    updateAddAccountButtons();
                }
            });
        }
    };

    /**
     * Reports on ensureWorkingEnvironment from onCreate. Success moves straight on to fetching the
     * token.
     */
    private final WorkingEnvironmentCallback workEnvironmentCallback = new WorkingEnvironmentCallback() {
        @Override
        public void onSuccess() {
            startAccountSetup();
        }

        @Override
        public void onFailure(WorkingEnvironmentCallback.Error error) {
            clearStatusDialog();
            // The toast shows the failure text followed by the error enum's name. Setup does not
            // go on after this.
            Toast.makeText(getApplicationContext(), getString(R.string.err_failed_to_ensure_wrk_environ) + error.name(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Profile setup runs only when not device owner. The device is then registered and the
     * account-added and profile-enabled flags are stored. Last, the update task starts with the
     * stored network id. An exception is only logged and stops the chain.
     */
    private void completeAccountSetup () {
        try {
            if (!prefs.getBoolean("is_device_owner")) {
                ProfileUtils.setupProfile(getApplicationContext());
            }
            RegistrationIntentService.enqueue(getApplicationContext());
            clearStatusDialog();
            prefs.saveBoolean("com.wellavan.mdm.prefs.isaccountadded", true);
            prefs.saveBoolean("IsProfileEnabled", true);
            // The enable time is saved twice: as epoch milliseconds and as a formatted text, using
            // month name, day, year, 12-hour time and AM/PM.
            prefs.saveLong("ProfileEnabledTimeLong", System.currentTimeMillis());
            prefs.saveString("ProfileEnabledTime", DateFormat.format("MMMM d, yyyy h:mm aa", Calendar.getInstance()).toString());
            showProgressDialog(getString(R.string.setup_status_title), getString(R.string.setup_update_device));
            updateDeviceTask.execute(prefs.getString("com.wellavan.mdm.services.extra.NetworkId"));
        } catch (Exception ex) {
            MdmHelper.logError("DFMDM", "doPostAccountAddedTask", ex);
        }
    }

    /**
     * Marks the profile enabled with the same two timestamps as completeAccountSetup. It then
     * opens LaunchActivity, runs profile setup only for a profile owner, and closes this screen.
     */
    private void enableProfileAndClose() {
        try {
            prefs.saveBoolean("IsProfileEnabled", true);
            prefs.saveLong("ProfileEnabledTimeLong", System.currentTimeMillis());
            prefs.saveString("ProfileEnabledTime", DateFormat.format("MMMM d, yyyy h:mm aa", Calendar.getInstance()).toString());
            startActivity(new Intent(this, LaunchActivity.class));
            if (!prefs.getBoolean("is_device_owner")) {
                ProfileUtils.setupProfile(getApplicationContext());
            }
            finish();
        } catch (Exception ex) {
            MdmHelper.logError("DFMDM", "doPreActivityCloseTask", ex);
        }
    }

    /**
     * Returns the JSON "Message" only when the response exists, succeeded, has HTTP 200 and a
     * body, and its "Result" is not "Failed" in any case. Every other path, including a JSON
     * error, returns "", which the retry loop in startAccountSetup treats as no token.
     */
    private String parseNetworkResponse(ConnectionHelper.ServerResponse serverResponse) {
        if (serverResponse != null && serverResponse.success && serverResponse.httpCode == HttpURLConnection.HTTP_OK && serverResponse.body != null) {
            try {
                MdmHelper.logInfo("DFMDM", "Auth token response received");
                JSONObject orig = new JSONObject(serverResponse.body);
                String result = JsonHelper.getString(orig,"Result");
                String message = JsonHelper.getString(orig,"Message");
                if(!result.equalsIgnoreCase("Failed")) {
                    return message;
                }
            } catch (Exception ex) {
                MdmHelper.logError("DFMDM", "Exception", ex);
            }
        }
        return "";
    }

    /**
     * Runs on the UI thread for every failed account add. The counter goes up before the check, so
     * the third failure hides retry and shows the enable button. That button reads OK for a device
     * owner and enable profile for a profile owner.
     */
    private void updateAddAccountButtons() {
        try {
            addAccountAttempts++;
            clearStatusDialog();
            if (addAccountAttempts < 3) {
                findViewById(R.id.btnAddAccount).setVisibility(View.VISIBLE);
                findViewById(R.id.btnEnableProfile).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btnAddAccount).setVisibility(View.GONE);
                if (prefs.getBoolean("is_device_owner")) {
                    ((TextView) findViewById(R.id.btnEnableProfile)).setText(R.string.btn_ok);
                } else {
                    ((TextView) findViewById(R.id.btnEnableProfile)).setText(R.string.enable_profile);
                }
                findViewById(R.id.btnEnableProfile).setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            MdmHelper.logError("DFMDM", "doPostAccountAddedTask", ex);
        }
    }

    /**
     * Posts to the UI thread. authData may be "" when every token request failed, and it is still
     * handed to addAndroidForWorkAccount.
     */
    private void setWorkAccount(final Context context, final String authData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearStatusDialog();
                // A null workSetupManager counts as a failed attempt without calling addAndroidForWorkAccount().
                if (workSetupManager != null) {
                    showProgressDialog(getString(R.string.setup_status_title), getString(R.string.setup_set_wrk_account));
                    workSetupManager.addAndroidForWorkAccount(authData, workSetupCallback);
                } else {
                    Toast.makeText(context, R.string.failed_to_obtain_auth_token, Toast.LENGTH_SHORT).show();
                    updateAddAccountButtons();
                }
            }
        });
    }

    /**
     * Sends the enable-or-update-apps command, then opens MainActivity in a new, cleared task with
     * the SetupAllDone extra. It then finishes this activity's task, so Back cannot return here.
     */
    void finishAndOpenMain() {
        TaskService.sendEnableOrUpdateAppsCommand(ProvisionSuccessActivity.this);
        Intent intent = new Intent(ProvisionSuccessActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("SetupAllDone", true);
        startActivity(intent);
        clearStatusDialog();
        ProvisionSuccessActivity.this.finishAndRemoveTask();
    }

    /**
     * Last step of the chain. It starts ApplySettingsService for the network id, then polls the
     * ApplySettingsResult key on the worker thread and hands the JSON to onPostExecute.
     */
    static class ApplySettingsTask extends AsyncTask<String, Void, String> {

        private ProvisionSuccessActivity activity;
        private SettingsStore prefs;
        /**
         * Kept as a field so onPostExecute can add the number of polls to its fallback message.
         */
        int pollCount = 0;

        ApplySettingsTask(ProvisionSuccessActivity activity) {
            this.activity = activity;
            this.prefs = new SettingsStore(activity.getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            String networkId = params[0];
            ApplySettingsService.start(activity, networkId, "", 1);
            boolean continuePolling = true;
            pollCount = 0;
            String applySettingsResult = null;
            // Poll for the stored result; give up after 15 attempts with a neutral result
            do {
                // Sleeps 2 s before each read. If nothing appears, the 16th poll (pollCount 16 >
                // 15), about 32 s in, builds a fallback JSON instead.
                pollCount++;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                applySettingsResult = prefs.getString("com.wellavan.mdm.services.extra.ApplySettingsResult");
                if(applySettingsResult != null) {
                    continuePolling = false;
                }
                // The fallback has result 0. That differs from Activity.RESULT_OK (-1), so
                // onPostExecute takes the failure branch for a timeout.
                if(pollCount > 15 && applySettingsResult == null) {
                    JSONObject orig = new JSONObject();
                    try {
                        orig.put("result", 0);
                        orig.put("message", "");
                        orig.put("networkId", networkId);
                    } catch (Exception ex) {
                    }
                    applySettingsResult = orig.toString();
                    continuePolling = false;
                }
            } while (continuePolling);
            return applySettingsResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                activity.clearStatusDialog();
                JSONObject orig = new JSONObject(result);
                int resultCode = orig.getInt("result");
                // RESULT_OK means success: no toast and no rescheduled apply. Either way the flow
                // finishes into MainActivity.
                if (resultCode != RESULT_OK) {
                    String message = orig.getString("message");
                    if (TextUtils.isEmpty(message)) {
                        message = activity.getString(R.string.btn_ok) + "(" + pollCount + ")";
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    // Reschedules the apply for the result's network id and the stored device id,
                    // with a delay argument of 1000 * 60 = 60000.
                    Task task = new Task(orig.getString("networkId"), prefs.getString("com.wellavan.mdm.services.extra.DeviceId"), "");
                    ApplySettingsService.scheduleApplySettingsTask(activity.getApplicationContext(), task, 1000 * 60, 1, false);
                }
                // Reached for both outcomes. An exception earlier in this block, such as a result
                // that is not JSON, skips it and is only printed.
                activity.finishAndOpenMain();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onException(Exception ex) {

        }
    }

    /**
     * Middle step of the chain. It enqueues a device update for the network id and polls the
     * UpdateDeviceResult key, then passes the network id on to applyPolicySettings.
     */
    static class UpdateDeviceTask extends AsyncTask<String, Void, String> {

        private ProvisionSuccessActivity activity;
        private SettingsStore prefs;

        UpdateDeviceTask(ProvisionSuccessActivity activity) {
            this.activity = activity;
            this.prefs = new SettingsStore(activity.getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params) {
            String networkId = params[0];
            UpdateOrEnrollService.enqueueDeviceUpdate(activity, networkId, "");
            boolean continuePolling = true;
            int pollCount = 0;
            String updateDeviceResult = null;
            do {
                // Polls every 1200 ms. With no result, the 16th poll, about 19 s in, gives up with
                // a fallback whose result is 0, so the failure branch runs. Its network id is the
                // one this task was given.
                pollCount++;
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                updateDeviceResult = prefs.getString("com.wellavan.mdm.services.extra.UpdateDeviceResult");
                if(updateDeviceResult != null)
                    continuePolling = false;
                if(pollCount > 15 && updateDeviceResult == null) {
                    JSONObject orig = new JSONObject();
                    try {
                        orig.put("result", 0);
                        orig.put("message", "");
                        orig.put("networkId", params[0]);
                    } catch (Exception ex) {
                    }
                    updateDeviceResult = orig.toString();
                    continuePolling = false;
                }
            } while (continuePolling);
            return updateDeviceResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                activity.clearStatusDialog();
                JSONObject orig = new JSONObject(result);
                int resultCode = orig.getInt("result");
                // On success (RESULT_OK) no toast is shown; an empty network id falls back to the stored one.
                // The apply step below runs either way.
                if (resultCode == RESULT_OK) {
                    // A successful result with an empty network id gets the stored NetworkId, so
                    // the apply step never starts with an empty id.
                    if (TextUtils.isEmpty(orig.getString("networkId"))) {
                        orig.put("networkId", prefs.getString("com.wellavan.mdm.services.extra.NetworkId"));
                    }
                } else {
                    String message = orig.getString("message");
                    if (TextUtils.isEmpty(message)) {
                        message = activity.getString(R.string.btn_ok);
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                // Chains into the apply step for both outcomes.
                activity.applyPolicySettings(orig.getString("networkId"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onException(Exception ex) {

        }
    }

    /**
     * Replaces the status text with the policy-state message, then runs the apply task for the
     * given network id.
     */
    void applyPolicySettings(String networkId) {
        showProgressDialog(getString(R.string.setup_status_title), getString(R.string.setup_policy_state));
        applySettingsTask.execute(networkId);
    }
}

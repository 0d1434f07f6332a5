/*
 * Queues and runs one background upload of the device's app list to the server.
 * enqueueUpdateWithSync packs the task ids and a mode number into WorkManager input data under a
 * single unique work name, so requests run one after another. startWork then starts an
 * UpdateAssignedAppsTask that reads the mode, builds either the stored delete list or the
 * auto-install list from saved settings, and posts it with retries. The task's succeeded flag
 * carries the outcome to onPostExecute, which completes resultFuture.
 */
package com.wellavan.mdm.services;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.wellavan.mdm.model.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.ProfileUtils;
import app.devicepolicy.SettingsStore;

import app.policy2.AppInfo2;
import app.policy2.DeviceSettings;

import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import tasks.AsyncTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * WorkManager worker that sends the list of apps to remove or install to the server, then usually
 * queues AllSetService. The work runs on an AsyncTask, and the future returned by startWork is
 * completed in onPostExecute.
 */
public class UpdateAssignedAppsService extends ListenableWorker {

    /**
     * Created fresh in each startWork and completed only from onPostExecute. WorkManager treats
     * the run as finished when it is set.
     */
    private SettableFuture<ListenableWorker.Result> resultFuture;
    /**
     * Kept so that onStopped can cancel the running task.
     */
    private UpdateAssignedAppsTask updateTask;

    /**
     * An updateAssignedApps of -1 enqueues nothing. The value 2 selects deletion in
     * doInBackground, and any other value selects installation. Modes 3 and 4 also skip queueing
     * AllSetService afterwards.
     */
    public static void enqueueUpdateWithSync(Context context, Task task,
            int updateAssignedApps, boolean syncAppsBeforeUpdate) {
        if (updateAssignedApps != -1) {

            MdmHelper.logDebug("DFMDM", String.format(Locale.ENGLISH, "updateAssignedApps %d",
                    updateAssignedApps));

            Data data = new Data.Builder()
                    .putString("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId())
                    .putString("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId())
                    .putString("com.wellavan.mdm.services.extra.TaskId", task.getTaskId())
                    .putInt("com.wellavan.mdm.services.extra.UpdateAssignedApps", updateAssignedApps)
                    .putBoolean("com.wellavan.mdm.extra.syncAppsBeforeUpdate", syncAppsBeforeUpdate)
                    .build();

            Constraints constraints;
            // setTriggerContentMaxDelay exists only from API 24, so older devices get a
            // network-only constraint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                        .setTriggerContentMaxDelay(1350000L, TimeUnit.SECONDS).build();
            } else {
                constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build();
            }

            // The worker waits at least 10 seconds after enqueue and runs only on a connected
            // network. If the work is retried, the linear backoff adds 50 seconds per attempt.
            OneTimeWorkRequest updateWorkerRequest =
                    new OneTimeWorkRequest.Builder(UpdateAssignedAppsService.class)
                            .setInputData(data)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 50, TimeUnit.SECONDS)
                            .setInitialDelay(10, TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .build();
            // With APPEND_OR_REPLACE, a new request runs after any pending one under the same
            // name, or replaces that chain if it failed or was cancelled. Two uploads therefore
            // never run at once.
            WorkManager.getInstance(context).enqueueUniqueWork(UpdateAssignedAppsService.class.getSimpleName(),
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    updateWorkerRequest);
        }
    }

    /**
     * Same as enqueueUpdateWithSync with the sync flag set to false.
     */
    public static void enqueueUpdate(Context context, Task task, int updateAssignedApps) {
        enqueueUpdateWithSync(context, task, updateAssignedApps, false);

    }

    @Override
    public void onStopped() {
        MdmHelper.logInfo("DFMDM", "UpdateAssignedAppsService: onStopJob");
        // cancel(true) allows interruption, and the sleep loops below treat an
        // InterruptedException as the end of their retries.
        if (updateTask != null)
            updateTask.cancel(true);
        super.onStopped();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        MdmHelper.logInfo("DFMDM", "UpdateAssignedAppsService: onStartJob");
        // A new future is returned before any work is done, and the AsyncTask completes it later.
        resultFuture = SettableFuture.create();
        Data data = getInputData();
        updateTask = new UpdateAssignedAppsTask();
        updateTask.execute(data);
        return resultFuture;
    }


    /**
     * WorkManager creates the worker through this two-argument constructor, so its signature must
     * stay as it is.
     */
    public UpdateAssignedAppsService(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    class UpdateAssignedAppsTask extends AsyncTask<Data, Void, Data> {

        /**
         * Defaults to true, so a run that never leaves a failed retry pending reports success,
         * including one with null input.
         */
        private Boolean succeeded = true;

        /**
         * Returns the stored Android id at once if present. Otherwise it polls every 10 seconds,
         * re-reading preferences and then ProfileUtils and saving any id it finds, for at most 30
         * tries, about 300 seconds; an interrupt stops it early. The result may still be empty,
         * and the caller posts with it anyway.
         */
        private String getAndroidId(SettingsStore preferences) {
            String androidId = preferences.getString("com.wellavan.mdm.services.extra.AndroidId");
            int maxRetryCount = 30;
            while (TextUtils.isEmpty(androidId)) {
                try {
                    Thread.sleep(10000);
                    MdmHelper.logMessage("DFMDM", "getAndroidId: Empty Android Id: maxRetryCount: "
                            + maxRetryCount);
                    androidId = preferences.getString("com.wellavan.mdm.services.extra.AndroidId");
                    if (TextUtils.isEmpty(androidId)) {
                        androidId = ProfileUtils.getAndroidId(UpdateAssignedAppsService.this.getApplicationContext());
                        if (!TextUtils.isEmpty(androidId)) {
                            preferences.saveString("com.wellavan.mdm.services.extra.AndroidId", androidId);
                        } else {
                            // A null or empty value from ProfileUtils is normalized to an empty
                            // string.
                            androidId = "";
                        }
                    }
                    maxRetryCount--;
                } catch (InterruptedException e) {
                    MdmHelper.logError("DFMDM", "getAndroidId: ", e);
                    // Zeroing the count makes the check below break out of the loop.
                    maxRetryCount = 0;
                }
                if (maxRetryCount == 0) {
                    break;
                }
            }
            return androidId;
        }

        /**
         * Lists only apps whose install and autoInstall are both 1, each prefixed with "app:", so
         * a package named org.example.notes becomes "app:org.example.notes". Empty settings, a
         * missing apps section or a null list give an empty list.
         */
        private ArrayList<String> getAppsToInstall(Context context, String appSettingsString) {
            MdmHelper.logVerbose("DFMDM", "getAppsToInstall");
            ArrayList<String> appsToInstall = new ArrayList<String>();
            if (!TextUtils.isEmpty(appSettingsString)) {
                DeviceSettings settings = new DeviceSettings();
                settings.parseJson(appSettingsString);
                if (settings.getApps() != null) {
                    ArrayList<AppInfo2> apps = settings.getApps().getApps();
                    if (apps != null) {
                        MdmHelper.logVerbose("DFMDM", "getAppsToInstall found apps");
                        for (AppInfo2 info : apps) {
                            String appToInstall = info.getPackageName();
                            MdmHelper.logVerbose("DFMDM", String.format(Locale.ENGLISH,
                                    "Apps To Install: app:%s, isInstallAllowedFromEMM: %d and autoInstall: %d",
                                    appToInstall, info.getInstall(), info.getAutoInstall()));
                            if (info.getInstall() == 1 && info.getAutoInstall() == 1) {
                                appsToInstall.add("app:" + appToInstall);
                                MdmHelper.logVerbose("DFMDM", String.format(
                                        "Apps To Install: app:%s", appToInstall));
                            }
                        }
                    }
                }
            }
            return appsToInstall;
        }

        /**
         * Posts until the server accepts or maxRetries attempts have failed, sleeping 20 seconds
         * after each failure and re-reading the Android id before the next attempt. With
         * maxRetries 5, the fifth failure brings retryCount to 5 and ends the loop after about 100
         * seconds of sleep. succeeded is false between failed attempts, but it is set back to true
         * when retries run out or are interrupted, so the worker then reports success.
         */
        private void retryUpdateAssignedApps(Task task, SettingsStore preferences, JSONArray array,
                String actionType, int maxRetries) {
            String androidId = getAndroidId(preferences);
            int retryCount = 0;
            while (!handleUpdateAssignedApps(task, androidId, array, actionType)) {
                retryCount++;
                try {
                    MdmHelper.logInfo("DFMDM", String.format(Locale.ENGLISH,
                            "handleUpdateAssignedApps retry: %d actionType: %s", retryCount, actionType));
                    Thread.sleep(20000);
                    succeeded = false;
                } catch (InterruptedException e) {
                    MdmHelper.logError("DFMDM", "handleUpdateAssignedApps: ", e);
                    retryCount = maxRetries;
                }
                if (retryCount >= maxRetries) {
                    succeeded = true;
                    break;
                }
                androidId = getAndroidId(preferences);
            }
        }

        /**
         * Returns true only for a successful response with HTTP 200 and a body equal to "OK",
         * ignoring case. A 200 with any other body returns false but sets succeeded to true. A
         * null response or another code leaves succeeded unchanged.
         */
        private boolean handleUpdateAssignedApps(Task task, String androidId,
                JSONArray jsonArray, String actionType) {
            MdmHelper.logInfo("DFMDM", "UpdateAssignedAppsService: handleUpdateAssignedApps");
            ConnectionHelper.ServerResponse response = RequestBuilder.postUpdateAssignedApps(task, androidId, jsonArray, actionType);
            if (response != null && response.success && (response.httpCode == HttpURLConnection.HTTP_OK)) {
                if (response.body != null && response.body.equalsIgnoreCase("OK")) {
                    succeeded = true;
                    MdmHelper.logInfo("DFMDM", "UpdateAssignedAppsService: Success");
                    return true;
                } else {
                    succeeded = true;
                    MdmHelper.logMessage("DFMDM", "Failed to update push assigned apps -- 0" + response.exception);
                }
            } else {
                MdmHelper.logMessage("DFMDM", "Failed to update push assigned apps -- null respeonse or invalid http code");
            }
            return false;
        }

        @Override
        protected Data doInBackground(Data... params) {
            MdmHelper.logInfo("DFMDM", "UpdateAssignedAppsTask: doInBackground");
            // A null input returns at once, with succeeded still true.
            if (params[0] == null) {
                return params[0];
            }
            try {
                // The -1 default falls into the install branch below, although
                // enqueueUpdateWithSync never stores -1.
                int updateAssignedApps = params[0].getInt("com.wellavan.mdm.services.extra.UpdateAssignedApps", -1);
                String networkId = params[0].getString("com.wellavan.mdm.services.extra.NetworkId");
                String deviceId = params[0].getString("com.wellavan.mdm.services.extra.DeviceId");
                String taskId = params[0].getString("com.wellavan.mdm.services.extra.TaskId");

                Task task = new Task(networkId, deviceId, taskId);

                Context context = UpdateAssignedAppsService.this.getApplicationContext();
                SettingsStore preferences = new SettingsStore(context);

                    if (updateAssignedApps == 2) {
                        MdmHelper.logInfo("DFMDM", "Going to delete app");
                        String appsToDelete = preferences.getString("com.wellavan.mdm.prefs.FilteredAppsToDelete");
                        if (!TextUtils.isEmpty(appsToDelete)) {
                            MdmHelper.logInfo("DFMDM", "JSON obtained to delete apps:"
                                    + appsToDelete);
                            // Cleared only when it is set, and before the server is told to remove
                            // apps. This method does not set it again afterwards.
                            if (MdmHelper.hasNoUninstallRestriction(context)) {
                                MdmHelper.clearNoUninstallRestriction(context);
                            }
                            // The stored string must be a JSON array. A parse failure goes to the
                            // outer catch and skips both the upload and AllSetService.
                            JSONArray array = new JSONArray(appsToDelete);
                            // action type "0" removes the listed apps
                            retryUpdateAssignedApps(task, preferences, array, "0", 5);
                    }
                    } else {
                        MdmHelper.logInfo("DFMDM", "Going to install apps");
                        String appSettingsString = preferences.getString("com.wellavan.mdm.prefs.Apps");
                        ArrayList<String> appsToInstall = getAppsToInstall(context, appSettingsString);
                        // Nothing is posted when no app qualifies, and the install restriction is
                        // then left as it is.
                        if (appsToInstall.size() > 0) {
                            if (MdmHelper.hasNoInstallRestriction(context)) {
                                MdmHelper.clearNoInstallRestriction(context);
                            }
                            JSONArray array = new JSONArray(appsToInstall);
                            // action type "1" installs the listed apps
                            retryUpdateAssignedApps(task, preferences, array, "1", 5);
                        }
                    }

                // Queued after either branch even when every attempt failed, except for modes 3
                // and 4.
                if (!(updateAssignedApps == 3 || updateAssignedApps == 4)) {
                    AllSetService.enqueue(context, task);
                }
            } catch (Exception e) {
                // Exceptions are logged and do not change succeeded, so such a run can still
                // report success.
                MdmHelper.logError("DFMDM", "Failed to update push assigned apps -- 1", e);
            }

            // Returns the input unchanged; onPostExecute reads only succeeded.
            return params[0];
        }

        @Override
        protected void onCancelled(Exception exception) {
        }

        @Override
        protected void onPostExecute(Data result) {
            super.onPostExecute(result);
            resultFuture.set(succeeded
                    ? ListenableWorker.Result.success() : ListenableWorker.Result.failure());
        }
    }
}

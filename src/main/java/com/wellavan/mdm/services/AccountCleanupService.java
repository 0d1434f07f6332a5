/*
 * Runs as a WorkManager job that cleans up after a managed account is dropped. It works out which
 * managed apps to uninstall and, when the input asks for it, removes the matching account of type
 * "com.google.work". enqueue copies the Bundle extras into work input data and queues one unique,
 * network-bound request named after the class, appending to or replacing any pending one.
 * startWork reads the last account name and app lists from SettingsStore, saves a filtered package
 * list and queues UpdateAssignedAppsService, then either finishes at once or hands off to
 * RemoveAccountTask. The shared resultFuture is completed by whichever of these paths ends the
 * work, and onStopped cancels a running task.
 */
package com.wellavan.mdm.services;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.wellavan.mdm.model.Task;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;
import app.policy2.AppInfo2;
import app.policy2.DeviceSettings;

import tasks.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AccountCleanupService extends ListenableWorker {

    public AccountCleanupService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Kept so onStopped can cancel it; it is set only when account removal starts and stays null
     * otherwise.
     */
    private RemoveAccountTask cleanupTask;
    /**
     * Created in startWork and returned to WorkManager; it is set directly in startWork on the
     * early and no-removal paths, to failure if startWork throws, or to success by
     * RemoveAccountTask.onPostExecute.
     */
    private SettableFuture<ListenableWorker.Result> resultFuture;

    public static void enqueue(Context appContext, Bundle bundle) {
        MdmHelper.logDebug("DFMDM", "Starting cleanUp service ...");

        // A missing or null string extra becomes "", a missing status becomes -1 and a missing
        // remove flag false, so the worker reads defined values for every key.
        Data data = new Data.Builder()
                .putString("com.wellavan.mdm.services.extra.NetworkId", bundle.getString("com.wellavan.mdm.services.extra.NetworkId", ""))
                .putString("com.wellavan.mdm.services.extra.DeviceId", bundle.getString("com.wellavan.mdm.services.extra.DeviceId", ""))
                .putString("com.wellavan.mdm.services.extra.TaskId", bundle.getString("com.wellavan.mdm.services.extra.TaskId", ""))
                .putString("com.wellavan.mdm.services.extra.NewNetworkId", bundle.getString("com.wellavan.mdm.services.extra.NewNetworkId", ""))
                .putInt("com.wellavan.mdm.services.extra.TaskStatus", bundle.getInt("com.wellavan.mdm.services.extra.TaskStatus", -1))
                .putBoolean("com.wellavan.mdm.services.extra.RemoveAcccount", bundle.getBoolean("com.wellavan.mdm.services.extra.RemoveAcccount", false))
                .build();

        Constraints constraints;
        // setTriggerContentMaxDelay needs API 24, so older devices get the connection constraint
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setTriggerContentMaxDelay(3, TimeUnit.SECONDS)
                    .build();
        } else
            constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AccountCleanupService.class)
                                .addTag(AccountCleanupService.class.getSimpleName())
                                .setInputData(data)
                                .setInitialDelay(1, TimeUnit.SECONDS)
                                .setConstraints(constraints)
                                .build();
        // APPEND_OR_REPLACE chains this request after any pending work with the same unique name;
        // if that earlier work failed or was cancelled, a new chain is started instead.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
                AccountCleanupService.class.getSimpleName(),
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
        );
    }

    /**
     * Returns "app:"-prefixed package names for apps marked install == 1 in appsToDelete that are
     * not also marked install == 1 in existingApps (names compared ignoring case), are not this
     * agent's own package and are installed now. Example: to-delete [A, B] and existing [B] keeps
     * B and returns ["app:A"] only if A is installed. A to-delete JSON with no apps section gives
     * an empty list, never null.
     */
    private ArrayList<String> getAppsToDelete(Context context, String existingApps, String appsToDelete) {
        MdmHelper.logDebug("DFMDM", "getAppsAssociatedToLastAccount: ");
        ArrayList<String> filteredApps = new ArrayList<>();
        boolean found = false;
        ArrayList<AppInfo2> existingAppsList = null;
        ArrayList<AppInfo2> appsToDeleteList = getManagedApps(appsToDelete);
        if (appsToDeleteList == null) return filteredApps;
        // With no existing list, every installed to-delete app except the agent itself qualifies.
        if (!TextUtils.isEmpty(existingApps)) {
            existingAppsList = getManagedApps(existingApps);
        }
        for (AppInfo2 appToDelete : appsToDeleteList) {
            found = false;
            if (appToDelete.getInstall() == 1) {
                if (existingAppsList != null) {
                    for (AppInfo2 existingApp : existingAppsList) {
                        if (existingApp.getInstall() == 1) {
                            if (appToDelete.getPackageName().equalsIgnoreCase(existingApp.getPackageName())) {
                                found = true;
                                MdmHelper.logWarning("DFMDM", "$$$###Don't delete app already exist:" + appToDelete.getPackageName());
                                break;
                            }
                        }
                    }
                }
                if (!appToDelete.getPackageName().equalsIgnoreCase("com.wellavan.mdm") && !found) {
                    if (MdmHelper.isPackageInstalled(context, appToDelete.getPackageName())) {
                        MdmHelper.logWarning("DFMDM", "$$$###Found app to delete:" + appToDelete.getPackageName());
                        filteredApps.add("app:" + appToDelete.getPackageName());
                    }
                }
            }
        }
        return filteredApps;
    }

    /**
     * Parses a settings JSON with DeviceSettings and returns its app list, or null for empty input
     * or when no apps section is present, so callers must check for null.
     */
    private ArrayList<AppInfo2> getManagedApps(String appJson) {
        ArrayList<AppInfo2> list = null;
        if (!TextUtils.isEmpty(appJson)) {
            DeviceSettings settings = new DeviceSettings();
            settings.parseJson(appJson);
            if (settings.getApps() != null) {
                list = settings.getApps().getApps();
                MdmHelper.logWarning("DFMDM", "getManagedAppsFromJson found apps");
            }
        }
        return list;
    }

    /**
     * Removes the named account after a pause; the input Data passes through unchanged so
     * onPostExecute can rebuild the task from it.
     */
    class RemoveAccountTask extends AsyncTask<Data, Void, Data> {
        private String accountName;

        RemoveAccountTask(String accountName) {
            this.accountName = accountName;
        }

        @Override
        protected Data doInBackground(Data... params) {
            try {
                // Waits 10 s before looking up accounts; an interrupt lands in the outer catch,
                // which skips removal but still returns the input.
                Thread.sleep(10000);
                Context context = getApplicationContext();
                AccountManager accountManager = AccountManager.get(context);
                Account accounts[] = accountManager.getAccountsByType("com.google.work");
                if (accounts != null) {
                    for (Account account : accounts) {
                        try {
                            // Names are compared ignoring case, and only the first match is
                            // removed because the loop breaks after it. An error for one account
                            // is logged and the loop moves on to the next.
                            if (accountName.equalsIgnoreCase(account.name)) {
                                MdmHelper.logDebug("DFMDM", "GoogleAuthUtil.removeAccount called ");
                                GoogleAuthUtil.removeAccount(context, account);
                                break;
                            }
                        } catch (GoogleAuthException e) {
                            MdmHelper.logError("DFMDM", "GoogleAuthException::handleAccountCleanup: ", e);
                        } catch (IOException ie) {
                            MdmHelper.logError("DFMDM", "IOException::handleAccountCleanup: ", ie);
                        } catch (Exception e) {
                            MdmHelper.logError("DFMDM", "handleAccountCleanup: ", e);
                        }
                    }
                }
            } catch (final Exception e) {
                MdmHelper.logError("DFMDM", "AccountCleanupTask:doInBackground", e);
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(Data data){
            super.onPostExecute(data);
            // Schedules MoveToGroupTaskService step 1 for 30000 ms later and reports success
            // whether or not an account was removed.
            Task task = MoveToGroupTaskService.taskFromWorkData(data);
            MoveToGroupTaskService.scheduleTaskStep(getApplicationContext(), task, 1, 30000L);
            resultFuture.set(ListenableWorker.Result.success());
        }

        @Override
        protected void onError(Exception e) {
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        if(cleanupTask != null) {
            cleanupTask.cancel(true);
        }
    }

    /**
     * Without a stored last account name nothing is done and the work succeeds. Otherwise a
     * pending AppsToDelete list is filtered against the current Apps list, and account removal
     * runs only if the input flag is set, in which case the task completes the future later.
     */
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        MdmHelper.logDebug("DFMDM", "AccountCleanupTask onStartJob...");
        resultFuture = SettableFuture.create();
        Context context = getApplicationContext();
        try {
            String lastAccountName;
            SettingsStore store = new SettingsStore(context);
            lastAccountName = store.getString("com.wellavan.mdm.prefs.LastAccountName");
            if (TextUtils.isEmpty(lastAccountName)) {
                resultFuture.set(ListenableWorker.Result.success());
                return resultFuture;
            }


            String appsToDelete = store.getString("com.wellavan.mdm.prefs.AppsToDelete");
            // Only when there are apps pending deletion
            if (!TextUtils.isEmpty(appsToDelete)) {
                String networkId = store.getString("com.wellavan.mdm.services.extra.NetworkId");
                String deviceId = store.getString("com.wellavan.mdm.services.extra.DeviceId");
                // The task gets an empty task id.
                Task task = new Task(networkId, deviceId, "");
                String existingApps = store.getString("com.wellavan.mdm.prefs.Apps");
                ArrayList<String> filteredAppsList = getAppsToDelete(context, existingApps, appsToDelete);
                // Nothing is saved or queued when no candidate qualifies, and any earlier
                // FilteredAppsToDelete value then stays in the store.
                if (filteredAppsList.size() > 0) {
                    // Stored as a JSON array of strings, for example
                    // ["app:com.example.a","app:com.example.b"].
                    JSONArray filteredAppsToDeleteArray = new JSONArray(filteredAppsList);
                    store.saveString("com.wellavan.mdm.prefs.FilteredAppsToDelete", filteredAppsToDeleteArray.toString());
                    UpdateAssignedAppsService.enqueueUpdate(context, task, 2);
                }
            }
            Data data = getInputData();
            if (shouldRemoveAccount(data)) {
                startAccountRemoval(lastAccountName, data);
            } else {
                resultFuture.set(ListenableWorker.Result.success());
            }

        } catch (final Exception e) {
            MdmHelper.logError("DFMDM", "Exception::onHandleIntent: ", e);
            // Any exception from reading, filtering or queueing fails the work instead of retrying
            // it.
            resultFuture.set(ListenableWorker.Result.failure());
        }
        return resultFuture;
    }

    /**
     * Reads the RemoveAcccount flag; null input data counts as false.
     */
    public boolean shouldRemoveAccount(Data data) {
        return data != null && data.getBoolean("com.wellavan.mdm.services.extra.RemoveAcccount", false);
    }

    private void startAccountRemoval(String accountName, Data data) {
        cleanupTask = new RemoveAccountTask(accountName);
        cleanupTask.execute(data);
    }
}

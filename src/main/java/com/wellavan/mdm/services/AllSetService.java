/*
 * Reports to the server, as a WorkManager job, that the device is all set. enqueue puts the task's
 * network and device ids into input data and queues a unique request named "AllSetService" that
 * needs a connection, starts after a fixed delay and backs off linearly. APPEND_OR_REPLACE chains
 * it after any pending request of that name. startWork hands the input to AllSetTask, which posts
 * the device identifiers up to five times. It then sets the failed flag, which onPostExecute reads
 * to complete resultFuture with success or retry.
 */
package com.wellavan.mdm.services;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.wellavan.mdm.model.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import app.devicepolicy.MdmHelper;
import app.policy2.DeviceInfoHelper;
import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import tasks.AsyncTask;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public class AllSetService extends ListenableWorker {

    public AllSetService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Kept so onStopped can cancel the running post loop.
     */
    private AllSetTask allSetTask;
    private SettableFuture<ListenableWorker.Result> resultFuture;

    public static void enqueue(Context appContext, Task task) {
        MdmHelper.logDebug("DFMDM", "AllSetService: start");
        Data data = new Data.Builder()
                .putString("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId())
                .putString("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId())
                .build();

        Constraints constraints;
        // setTriggerContentMaxDelay needs API 24, so older devices get the connection constraint
        // alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setTriggerContentMaxDelay(180000, TimeUnit.SECONDS)
                .build();
        }else{
            constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        }

        // With linear backoff, the wait before the next run grows as 50 s times the run attempt
        // count: 50, 100, 150 s and so on. The initial delay of 10000 s is about 2 h 47 min.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AllSetService.class)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR ,50, TimeUnit.SECONDS)
                .setInitialDelay(10000, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(appContext).enqueueUniqueWork(
                "AllSetService",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
        );
    }

    class AllSetTask extends AsyncTask<Data, Void, Data> {
        // Set when every post failed or posting threw, so the work is retried with its backoff.
        private boolean failed;

        @Override
        protected Data doInBackground(Data... params) {
            // A null input skips the posts and leaves failed false, so the work ends in success.
            if (params[0] != null) {
                MdmHelper.logDebug("DFMDM", "AllSetService: doInBackground");
                String networkId = params[0].getString("com.wellavan.mdm.services.extra.NetworkId");
                String deviceId = params[0].getString("com.wellavan.mdm.services.extra.DeviceId");
                Context context = getApplicationContext();
                String imei = DeviceInfoHelper.getImei(context);
                String wifiMac = DeviceInfoHelper.getWifiMacAddress(context);
                // The identifiers are read once and reused for every attempt.
                String androidId = MdmHelper.getAndroidId(context, 30);

                // At most five posts are made, with a 5 s pause after each one that does not end
                // the loop. A success ends the loop without sleeping.
                int attempt = 5;
                try {
                    boolean success;
                    do {
                        success = true;
                        MdmHelper.logDebug("DFMDM", String.format("AllSetService: networkId = %s; deviceId = %s; androidId = %s", networkId, deviceId, androidId));
                        MdmHelper.logDebug("DFMDM", String.format("AllSetService: imei = %s; wifiMac = %s;", imei, wifiMac));
                        ConnectionHelper.ServerResponse response = RequestBuilder.postAllSet(networkId, deviceId, androidId, imei, wifiMac);
                        // An attempt succeeds only with a non-null response flagged success, HTTP
                        // 200 and a body equal to "OK" ignoring case. For example, a 200 response
                        // with body "ERROR" logs the body and counts as a failed attempt.
                        if ((response != null) && response.success && response.httpCode == HttpURLConnection.HTTP_OK) {
                            if ((response.body != null) && response.body.equalsIgnoreCase("OK")) {
                                MdmHelper.logDebug("DFMDM", "AllSetService: Success");
                            } else {
                                if (response.body != null) {
                                    MdmHelper.logDebug("DFMDM", "AllSetService: Failed" + response.body);
                                } else {
                                    MdmHelper.logError("DFMDM", "AllSetService:Exception", response.exception);
                                }
                                success = false;
                            }
                        } else {
                            MdmHelper.logMessage("DFMDM", "Failed to AllSetService -- null respeonse or invalid http code");
                            success = false;
                        }
                        // Trace for five failures: attempt goes 4, 3, 2, 1, 0, and a 5 s sleep
                        // follows each failure, the last one included, so a fully failed run takes
                        // about 25 s plus request time.
                        --attempt;
                        if (success)
                            break;

                        Thread.sleep(5000);// Sleep for 5 seconds
                    } while (attempt > 0);
                    failed = !success;
                } catch (Exception e) {
                    failed = true;
                    MdmHelper.logError("DFMDM", "AllSetService: ", e);
                }
            }
            return params[0];
        }
        @Override
        protected void onPostExecute(Data data){
            super.onPostExecute(data);
            // retry makes WorkManager run the request again after the linear backoff set in
            // enqueue.
            resultFuture.set(failed ? ListenableWorker.Result.retry() : ListenableWorker.Result.success());
        }

        @Override
        protected void onError(Exception e) {
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        MdmHelper.logDebug("DFMDM", "AllSetService: onStopJob");
        if(allSetTask != null) {
            allSetTask.cancel(true);
        }
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        MdmHelper.logDebug("DFMDM", "AllSetService: onStartJob");
        resultFuture = SettableFuture.create();
        // A new task is created for each run, so failed starts false every time.
        allSetTask = new AllSetTask();
        allSetTask.execute(getInputData());
        return resultFuture;
    }
}

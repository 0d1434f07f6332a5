/*
 * Sends the stored location to the server as WorkManager work that needs a network connection.
 * schedule enqueues one named request, and doWork skips the send when the store says the last
 * location is already synced. After an OK reply doWork marks the location synced, so later runs
 * end early until something clears that mark.
 */
package com.wellavan.mdm.services;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.wellavan.mdm.model.Task;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

import app.policy2.JsonHelper;
import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSyncWorker extends Worker {
    public LocationSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void schedule(Context context)
    {
        Constraints workRequirements = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Linear backoff adds one minute per attempt, so retries wait 1, 2, 3 minutes and so on,
        // and the first run starts after one second.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocationSyncWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.MINUTES)
                .setInitialDelay(1L, TimeUnit.SECONDS)
                .setConstraints(workRequirements).build();
        WorkManager workManager = WorkManager.getInstance(context);
        // KEEP leaves any pending or running LocationSyncWorker in place, so repeated schedule
        // calls do not stack up requests.
        workManager.enqueueUniqueWork("LocationSyncWorker", ExistingWorkPolicy.KEEP,request);

    }


    @Override
    public Result doWork() {
        try
        {
            Result result = Result.success();
            Resources res = getApplicationContext().getResources();
            SettingsStore store = new SettingsStore(getApplicationContext());
            // Nothing is sent when the last location is already marked synced, and the result
            // stays success.
            if (! store.isLastLocationSynced(res) ) {
                    String deviceId = store.getString("com.wellavan.mdm.services.extra.DeviceId");
                    String networkId = store.getString("com.wellavan.mdm.services.extra.NetworkId");
                    String lat = store.getLatitude(res);
                    String longi = store.getLongitude(res);
                    // A missing id, or a latitude or longitude of exactly "0.0", skips the send
                    // and ends with success, so the work is not retried.
                    if (!TextUtils.isEmpty(deviceId)
                            && !TextUtils.isEmpty(networkId)
                            && !TextUtils.isEmpty(lat)
                            && !lat.equalsIgnoreCase("0.0")
                            && !TextUtils.isEmpty(longi)
                            && !longi.equalsIgnoreCase("0.0")) {

                        Task task = new Task(networkId, deviceId, "");
                        ConnectionHelper.ServerResponse serverResponse = RequestBuilder.postUpdateLocation(task, lat, longi);
                        // A null response also ends with success, leaving the location unsynced
                        // until the next schedule call.
                        if (serverResponse != null) {
                            if (serverResponse.success && serverResponse.httpCode == HttpURLConnection.HTTP_OK) {
                                String serverResp = serverResponse.body;
                                if (serverResp != null) {
                                    if (serverResp != null && serverResp.equalsIgnoreCase("OK")) {
                                        MdmHelper.logDebug("DFMDM", "Update Location Success");
                                        // Marking the location synced makes the next run return
                                        // early at the check above.
                                        store.setLastLocationSynced(res, true);
                                        result = Result.success();
                                    } else {

                                        try {
                                            JSONObject jObj = new JSONObject(serverResponse.body);
                                            String serverResult = JsonHelper.getString(jObj, "Result");
                                            String message = JsonHelper.getString(jObj, "Message");
                                            MdmHelper.logDebug("UpdateLocation Response", "Message==>" + message + "Result ==>" + serverResult);
                                            // A non-OK reply that parses as JSON is final and not
                                            // retried, while one that fails to parse is retried.
                                            result = Result.failure();

                                        } catch (JSONException e) {
                                            MdmHelper.logError("DFMDM", "updateLocation", e);
                                            result = Result.retry();
                                        }

                                    }
                                }
                            } else {

                                MdmHelper.logError("DFMDM", "updateLocation", serverResponse.exception);
                                // A transport error or a non-200 code retries under the linear
                                // one-minute backoff set in schedule.
                                result = Result.retry();

                            }


                        }
                    }



            }
            else
                result = Result.success();
            return result;
        }
        catch (Exception ex)
        {
            MdmHelper.logError("DFMDM", "LocationSyncWorker", ex);
        }
        // Only reached after an exception: the location is still unsent, so the work is retried.
        return Result.retry();
    }
}

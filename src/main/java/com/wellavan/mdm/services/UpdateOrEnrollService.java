/*
 * Enrolls, updates or re-enrolls this device with the server on a background work queue. The
 * enqueue helpers put the network id, the task id and an Update mode of -1, 0 or 1 into an intent
 * under one job id. onHandleIntent reads them, and enrollOrUpdateDevice posts the device info,
 * saves the network on success, and reports the outcome. With a task id it reports a task status;
 * without one it saves a JSON result and sends a local broadcast. A separate alarm path schedules
 * a ReEnroll broadcast to UpdateDeviceReceiver.
 */
package com.wellavan.mdm.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellavan.mdm.model.Task;
import com.wellavan.mdm.receivers.UpdateDeviceReceiver;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

import app.policy2.DeviceInfo;
import app.policy2.JsonHelper;

import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOrEnrollService extends BaseIntentService {

    private static final String TAG = UpdateOrEnrollService.class.getSimpleName();

    /**
     * Update -1 sends an enroll request and then also restarts registration, settings and a device
     * update. All three enqueue helpers share job id 6007.
     */
    public static void enqueueDeviceRemoval(Context context, String networkId, String taskId) {
        Intent intent = new Intent(context, UpdateOrEnrollService.class);
        intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", networkId);
        intent.putExtra("com.wellavan.mdm.services.extra.TaskId", taskId);
        intent.putExtra("com.wellavan.mdm.services.extra.Update", -1);
        enqueueWork(context, UpdateOrEnrollService.class, 6007, intent);
    }

    /**
     * The alarm targets a receiver, not this service. PendingIntent matching ignores extras, so
     * every call maps to the same PendingIntent. Cancelling it first, together with
     * FLAG_UPDATE_CURRENT, leaves only the latest task and time; millis 60000 fires one minute
     * after now by the wall clock.
     */
    public static void scheduleReEnrollDeviceTask(Context context, Task task, long millis) {
        MdmHelper.logVerbose("DFMDM", "Inside scheduleReEnrollDeviceTask... ");
        try {
            Intent intent = buildReEnrollIntent(context, task);
            // FLAG_IMMUTABLE exists from API 23, so older devices use update-current alone.
            int alarmFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, alarmFlags);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // RTC_WAKEUP wakes the device, and from API 23 the while-idle variant also fires
                // during Doze.
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + millis, pendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + millis, pendingIntent);
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "Exception at scheduleMTGTask: ", e);
        }
    }

    private static Intent buildReEnrollIntent(Context context, Task task) {
        Intent intent = new Intent(context, UpdateDeviceReceiver.class);
        intent.setAction("com.wellavan.mdm.services.action.ReEnroll");
        intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
        intent.putExtra("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
        intent.putExtra("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
        return intent;
    }

    /**
     * Update 0, also the default in onHandleIntent, means enrollment.
     */
    public static void enqueueDeviceEnroll(Context context, String networkId, String taskId) {
        Intent intent = new Intent(context, UpdateOrEnrollService.class);
        intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", networkId);
        intent.putExtra("com.wellavan.mdm.services.extra.TaskId", taskId);
        intent.putExtra("com.wellavan.mdm.services.extra.Update", 0);
        enqueueWork(context, UpdateOrEnrollService.class, 6007, intent);
    }

    /**
     * Update 1 is the only mode that uses postUpdateDevice. The removal path queues it with an
     * empty task id, so its outcome is saved rather than sent as a task status.
     */
    public static void enqueueDeviceUpdate(Context context, String networkId, String taskId) {
        Intent intent = new Intent(context, UpdateOrEnrollService.class);
        intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", networkId);
        intent.putExtra("com.wellavan.mdm.services.extra.TaskId", taskId);
        intent.putExtra("com.wellavan.mdm.services.extra.Update", 1);
        enqueueWork(context, UpdateOrEnrollService.class, 6007, intent);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process. The action is
     * the same preference key used for the saved result, so a live listener and a later reader use
     * one name.
     */
    private void broadcastResult(String action, int result, String message, Task task) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("com.wellavan.mdm.services.extra.Result", result);
        broadcastIntent.putExtra("com.wellavan.mdm.services.extra.Message", message);
        if (task != null) {
            broadcastIntent.putExtra("com.wellavan.mdm.services.extra.Task", task);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Network id and task id come from the caller, while the device id comes from preferences when
     * present.
     */
    private void enrollOrUpdateDevice(Context context, String networkId, String taskId, int update) {

        String message = "";
        String networkName = "";
        // status reported for the task: 3 on success, 4 on failure
        int taskResult = 4;
        // result stored and broadcast when there is no task: RESULT_OK (-1) on success, 0 on failure
        int resultCode = 0;
        Task task = null;
        try {

            SettingsStore preferences = new SettingsStore(context);
            String deviceId = preferences.getString("com.wellavan.mdm.services.extra.DeviceId");
            if (TextUtils.isEmpty(deviceId)) {
                task = new Task(context, networkId, taskId);
            } else {
                task = new Task(networkId, deviceId, taskId);
            }

            DeviceInfo deviceInfo = new DeviceInfo(context);
            ConnectionHelper.ServerResponse response;
            // Only a positive update posts an update; 0 and -1 both post an enrollment.
            if (update > 0) {
                response = RequestBuilder.postUpdateDevice(task, deviceInfo);
            } else {
                response = RequestBuilder.postEnrollDevice(task, deviceInfo);
            }
            // A null response leaves the message empty and both results at failure.
            if (response == null) {

            } else if (response.success && (response.httpCode == HttpURLConnection.HTTP_OK)) {
                if (response.body != null) {
                    try {
                        MdmHelper.logInfo("DFMDM", "" + response.body);
                        JSONObject joResponse = new JSONObject(response.body);
                        String result = JsonHelper.getField(joResponse, "Result");
                        message = JsonHelper.getField(joResponse, "Message");
                        // The network id saved is the one passed in, not one from the response;
                        // the name comes from ExtraData.
                        if (result.equalsIgnoreCase("OK")) {
                            networkName = JsonHelper.getField(joResponse, "ExtraData");
                            preferences.saveString("com.wellavan.mdm.services.extra.NetworkId", networkId);
                            preferences.saveString("com.wellavan.mdm.services.extra.NetworkName", networkName);
                            taskResult = 3;
                            resultCode = Activity.RESULT_OK;
                        } else {
                            taskResult = 4;
                            message = JsonHelper.getField(joResponse, "Message");
                        }
                        MdmHelper.logInfo("DFMDM", String.format("Device Enrollment - Result = %s and Message = %s", result, message));
                    } catch (JSONException jex) {
                        // A malformed body keeps the failure results and reports the parse
                        // message.
                        message = jex.getMessage();
                    }

                }
            } else {
                message = "Device Enrollment Error";
                MdmHelper.logMessage("DFMDM", "" + response.exception);
            }

        } catch (Exception ex) {
            // Any exception, including one while building the task, leaves failure results and
            // reports its message.
            message = ex.getMessage();
        }

        // After a removal request, whatever its outcome, registration is queued and settings are
        // applied after 60000 ms, one minute. A device update is also queued with an empty task
        // id, and the DeviceRemoved flag is cleared.
        if (update == -1) {
            RegistrationIntentService.enqueue(context);
            ApplySettingsService.scheduleApplySettings(context, task, 60000);
            enqueueDeviceUpdate(context, task.getNetworkId(), "");
            new SettingsStore(context).saveBoolean("DeviceRemoved", false);
        }

        // A non-empty task id means the server tracks this run, so only the status goes back.
        // Otherwise the result is stored under UpdateDeviceResult or DeviceEnrollResult and
        // broadcast with that key as action. After a successful enrollment it is stored as
        // {"result":-1,"message":"...","networkId":"..."}.
        if (task != null && !TextUtils.isEmpty(task.getTaskId())) {
            task.setStatus(taskResult);
            UpdateTaskStatusService.enqueue(context, task);
        } else {
            String key = (update > 0) ? "com.wellavan.mdm.services.extra.UpdateDeviceResult"
                    : "com.wellavan.mdm.services.extra.DeviceEnrollResult";
            JSONObject joStatus = new JSONObject();
            try {
                joStatus.put("result", resultCode);
                joStatus.put("message", (message != null) ? message : "");
                joStatus.put("networkId", (task != null) ? task.getNetworkId() : "");

                SettingsStore preferences = new SettingsStore(context);
                preferences.saveString(key, joStatus.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            broadcastResult(key, resultCode, message, task);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and a missing Update extra defaults to 0, which means
        // enrollment.
        if (intent != null) {
            String networkId = intent.getStringExtra("com.wellavan.mdm.services.extra.NetworkId");
            String taskId = intent.getStringExtra("com.wellavan.mdm.services.extra.TaskId");
            int update = intent.getIntExtra("com.wellavan.mdm.services.extra.Update", 0);

            enrollOrUpdateDevice(getApplicationContext(), networkId, taskId, update);
        }
    }
}

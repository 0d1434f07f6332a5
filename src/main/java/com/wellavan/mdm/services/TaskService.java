/*
 * Runs device-management commands inside a foreground service. The static send and start helpers
 * wrap a command number, a task id and an optional extra value in a JSON object under a "data"
 * key, and pass it as the "task" extra of a start intent. onStartCommand first promotes the
 * service to the foreground, then parses that string and hands it to handlePayload. handlePayload
 * either shows a message notification, toggles GPS tracking or passes the task to TaskHandler. The
 * GPS listener is held in a static field, so every instance of the service in the process shares
 * one listener, and it outlives any single start.
 */
package com.wellavan.mdm.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.wellavan.mdm.R;
import com.wellavan.mdm.activities.DummyActivity;
import com.wellavan.mdm.activities.MainActivity;
import com.wellavan.mdm.model.Task;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.NotificationHelper;
import app.devicepolicy.PermissionUtils;
import app.devicepolicy.SettingsStore;
import app.devicepolicy.TaskHandler;

import app.location.GpsListener;
import app.location.LocationBroadcastReceiver;

import notification.NotificationSender;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskService extends Service {

    private static final String TAG = TaskService.class.getSimpleName();
    /**
     * Shared by all service instances in the process. Null means no listener has been created yet,
     * which onCreate uses to decide whether to register one.
     */
    private static GpsListener gpsListener;

    /**
     * Sends command 2007 with the device id as a string ExtraData and an empty task id. A JSON
     * failure is only logged, so the caller gets no signal.
     */
    public static void sendAppPermissionsCommand(Context context, String deviceId) {
        try {
            String json = buildCommandPayload(2007, "", deviceId);
            startTaskService(context, json);
        } catch (JSONException jex) {
            MdmHelper.logMessage(TAG, "Exception: applyAppPermissions - " + jex.getMessage());
        }
    }

    /**
     * Command 101 carries the Boolean as ExtraData, and handlePayload handles it in this service
     * rather than in TaskHandler. A null enable leaves ExtraData out, so the later getBoolean
     * throws and is only logged.
     */
    public static void sendEnableGpsCommand(Context context, Boolean enable) {
        try {
            String json = buildCommandPayload(101, "", enable);
            startTaskService(context, json);
        } catch (JSONException jex) {
            MdmHelper.logMessage(TAG, "Exception: enableGPS - " + jex.getMessage());
        }
    }

    /**
     * Command 100 is sent with no ExtraData, so handlePayload gives TaskHandler a task with no
     * result set.
     */
    public static void sendEnableOrUpdateAppsCommand(Context context) {
        try {
            String json = buildCommandPayload(100, "", null);
            startTaskService(context, json);
        } catch (JSONException jex) {
            MdmHelper.logMessage(TAG, "Exception: enableOrUpdateAppsService - " + jex.getMessage());
        }
    }


    /**
     * A null context is ignored. An empty or null taskData still starts the service, which then
     * only posts its foreground notification and handles no command.
     */
    public static void startTaskService(Context context, String taskData) {

        if (context == null) {
            return;
        }

        try {

            // The application context keeps the start independent of a short-lived caller such as
            // an activity.
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, TaskService.class);
            if (!TextUtils.isEmpty(taskData))
                intent.putExtra("task", taskData);


            // From API 26 a background app must use startForegroundService, and the service must
            // then call startForeground promptly. onStartCommand does that through
            // startForegroundNotification before any payload work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }

        } catch (Exception e) {
            // The platform can refuse the start with an exception. It is logged here and the
            // command is dropped.
            MdmHelper.logError("DFMDM", "TaskService: start refused", e);
        }
    }

    /**
     * Sends any command number with an empty-string ExtraData. For commands other than 1000 and
     * 101, handlePayload then sets that empty string as the task result.
     */
    public static void sendCommand(Context context, int cmd) {

        try {
            String json = buildCommandPayload(cmd, "", "");
            startTaskService(context, json);
        } catch (JSONException jex) {
            MdmHelper.logMessage(TAG, "Exception: applyAppPermissions - " + jex.getMessage());
        }
    }

    /**
     * Wraps the command under "data" as Cmd and TaskId, and adds ExtraData only when extraData is
     * a Boolean or String; null and other types are left out. For example, (101, "", true) yields
     * {"data":{"Cmd":101,"TaskId":"","ExtraData":true}}, with key order left to JSONObject.
     */
    public static String buildCommandPayload(int command, String taskId, Object extraData) throws JSONException {
        JSONObject cobject = new JSONObject();
        cobject.put("Cmd", command);
        cobject.put("TaskId", taskId);
        if (extraData != null && extraData instanceof Boolean) {
            cobject.put("ExtraData", ((Boolean) extraData).booleanValue());
        } else if (extraData != null && extraData instanceof String) {
            cobject.put("ExtraData", extraData);
        }
        JSONObject obpush = new JSONObject();
        obpush.put("data", cobject);
        return obpush.toString();
    }

    /**
     * Dispatches on Cmd. 1000 with ExtraData shows the message and reports the task done without
     * running it. 101 toggles GPS locally. Every other command, including 1000 without ExtraData,
     * becomes a Task run by TaskHandler. Device and network ids come from SettingsStore, not from
     * the payload.
     */
    private void handlePayload(JSONObject payload) {
        MdmHelper.logInfo(TAG, "push json: " + payload.toString());
        try {
            JSONObject jdata = payload.getJSONObject("data");
            Context context = getApplicationContext();
            int cmd = jdata.getInt("Cmd");
            SettingsStore settings = new SettingsStore(context);
            String deviceId = settings.getString("com.wellavan.mdm.services.extra.DeviceId");
            String networkId = settings.getString("com.wellavan.mdm.services.extra.NetworkId");

            if (jdata.has("ExtraData") && cmd == 1000) {
                String taskId = jdata.getString("TaskId");
                String message = jdata.getString("ExtraData");
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("Message", message);
                showNotification(getApplicationContext(), "Deep Freeze MDM", message, intent);
                // Status 3 is queued right after the notification is sent, so the task counts as
                // handled once the message is shown, not once the user opens it.
                Task task = new Task(networkId, deviceId, taskId, cmd);
                task.setStatus(3);
                UpdateTaskStatusService.enqueue(context, task);
            } else if (cmd == 101) {
                // Throws if ExtraData is absent or not a boolean. The catch below logs it and GPS
                // stays as it was.
                boolean enable = jdata.getBoolean("ExtraData");
                setGpsEnabled(enable);
            } else {
                // TaskId is required here. buildCommandPayload always adds it, but a payload
                // without it ends in the JSONException log and nothing runs.
                String taskId = jdata.getString("TaskId");
                Task task = new Task(networkId, deviceId, taskId, cmd);
                // When present, ExtraData reaches TaskHandler as the task's result string.
                if (jdata.has("ExtraData")) {
                    task.setResult(jdata.getString("ExtraData"));
                }
                new TaskHandler(getApplicationContext()).executeTask(task);
            }
        } catch (JSONException jex) {
            MdmHelper.logMessage(TAG, "Json Exception: " + jex.getMessage());
        } catch (Exception e) {
            MdmHelper.logMessage(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * A listener is created only when both isOwnerApp and hasLocationFeature hold, once per process,
     * so that unregisterGpsObserver stops the one that runs. If startUpdates returns false, a
     * LocationBroadcastReceiver is started with the same listener.
     */
    private void registerGpsObserver() {
        try {
            Context ctx = getApplicationContext();
            if (DevicePolicyUtils.isOwnerApp(ctx)) {
                if (PermissionUtils.hasLocationFeature(ctx)) {
                    if (gpsListener == null) gpsListener = new GpsListener(ctx);
                    // On a repeated enable the existing listener is asked to start again. Each
                    // call where that fails creates a fresh receiver.
                    if(!gpsListener.startUpdates())
                    {
                        LocationBroadcastReceiver lastLocation = new LocationBroadcastReceiver();
                        lastLocation.start(ctx, gpsListener);
                    }
                    MdmHelper.logInfo("DFMDM", "GPSListener Registered!!!");
                }
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "Exception in TaskService:registerGPSObserver", e);
        }
    }

    private void showNotification(Context context, String title, String message, Intent intent) {
        NotificationSender sender = new NotificationSender(context);
        // setFlags overwrites any flags the caller set. With CLEAR_TASK, launching this intent
        // clears the existing task before MainActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        sender.send(title, message, intent);
    }

    /**
     * Start-only service. Binding returns no interface, so all commands arrive through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Any exception from registering or unregistering is logged and swallowed, so callers cannot
     * tell whether GPS tracking changed.
     */
    public void setGpsEnabled(boolean enable) {
        try {
            if (enable) {
                registerGpsObserver();
            } else {
                unregisterGpsObserver();
            }

        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "GPSListener Registeration Failed!!!", e);
        }
    }

    /**
     * Stops updates but keeps the static listener. onCreate will therefore not register again
     * later, and only an explicit enable restarts updates.
     */
    private void unregisterGpsObserver() {
        if (gpsListener != null) {
            gpsListener.stopUpdates();
            MdmHelper.logInfo("DFMDM", "GPSListener UnRegistered!!!");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, but because the listener is static only the first
        // creation in the process registers. Later instances skip registration even if updates
        // were stopped.
        if(gpsListener == null)
        {
            registerGpsObserver();
        }
    }

    @TargetApi(26)
    private void startForegroundNotification() {
        try {
            String fgChannel = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fgChannel = "background-svc-channel";
                // The color resource switches at API 28: colorPrimary above O_MR1,
                // notification_bg_color otherwise.
                Notification notification =
                        NotificationHelper.buildNotification(this, fgChannel, getString(R.string.background_service))
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.background_service))
                                .setSmallIcon(R.drawable.ic_notif_small)
                                .setColor(ContextCompat.getColor(getApplicationContext(),
                                        (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) ? R.color.colorPrimary : R.color.notification_bg_color))
                                .setChannelId(fgChannel)
                                .build();
                // A fixed id, so every start reuses the same notification rather than adding
                // another.
                int notificationId = 10;
                startForeground(notificationId, notification);
            }
        } catch (Throwable e) {
            // Throwable is caught so that a notification or resource failure cannot crash the
            // start.
            MdmHelper.logMessage(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the notification posted by startForegroundNotification.
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // onStartCommand runs on the main thread, so this raises that thread's priority, and
            // the payload below is handled synchronously on it.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            // Called on every start and before parsing, so the startForegroundService requirement
            // is met even when the intent carries no task.
            startForegroundNotification();

            if (intent != null && intent.hasExtra("task")) {
                String dataPayload = intent.getStringExtra("task");

                if (!TextUtils.isEmpty(dataPayload)) {
                    MdmHelper.logInfo(TAG, "Data Payload: " + dataPayload);
                    try {
                        JSONObject pushObject = new JSONObject(dataPayload);
                        handlePayload(pushObject);
                    } catch (Exception e) {
                        // A malformed payload is logged at info level and the service keeps
                        // running.
                        MdmHelper.logInfo(TAG, "Exception: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            MdmHelper.logMessage(TAG, "Exception: " + e.getMessage());
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service with a null intent, so a lost command is not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the app from recents, DummyActivity is launched. NEW_TASK is
        // required to start an activity from a service context.
        Intent restartIntent = new Intent(this, DummyActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartIntent);
    }

}

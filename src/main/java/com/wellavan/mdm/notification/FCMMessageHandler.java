/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token goes to the registration service
 * only when this app is the device owner. The "data" entry of each data message is parsed as JSON,
 * wrapped under a "data" key and passed to the task service as a string. Errors while parsing or
 * forwarding a message are logged, not thrown.
 */
package com.wellavan.mdm.notification;

import android.util.Log;

import com.wellavan.mdm.services.RegistrationIntentService;
import com.wellavan.mdm.services.TaskService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;

public class FCMMessageHandler extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("DFMDM", "Token: " + token);
        // Apps that are not the device owner log the token but never enqueue a registration.
        if (DevicePolicyUtils.isOwnerApp(getApplicationContext())) {
            RegistrationIntentService.enqueueWithToken(getApplicationContext(), token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return;
        try {
            // Message LOG
            String from = remoteMessage.getFrom();
            MdmHelper.logInfo("DFMDM", "From: " + from);

            // A message with an empty data map is logged by sender and then ignored. A malformed
            // "data" value throws a JSONException, which the catch below logs.
            if (remoteMessage.getData().size() > 0) {
                // The map's "data" entry holds the command JSON; TaskService expects it wrapped as
                // {"data":{...}}.
                handleTask(new JSONObject().put("data", new JSONObject(remoteMessage.getData().get("data"))).toString());
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "onMessageReceived: ", e);
        }
    }

    /**
     * Logs the whole task payload at warning level, then starts the task service with the same
     * string.
     */
    private void handleTask(String task) {
        MdmHelper.logWarning("DFMDM", "task: " + task);
        TaskService.startTaskService(getApplicationContext(), task);
    }
}

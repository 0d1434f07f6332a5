/*
 * Fetches device settings from the server, applies them as device policy and reports the outcome.
 * start queues an intent with job id 6004 through BaseIntentService. scheduleApplySettingsTask
 * instead sets an exact alarm that later broadcasts to ApplySettingsReceiver. onHandleIntent picks
 * the network id, fetches settings with getSettings and, on success, applies them. It then reports
 * through UpdateTaskStatusService when a task id is present or through sendResult otherwise, and
 * queues UpdateAssignedAppsService. On failure it reports the error and, if the server is
 * unreachable, reapplies the settings last saved to file.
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
import com.wellavan.mdm.receivers.ApplySettingsReceiver;

import app.devicepolicy.DevicePolicyHelper;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;
import app.policy2.DeviceSettings;
import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplySettingsService extends BaseIntentService {
	/**
	 * Puts no DeviceId extra, so onHandleIntent takes the device id from the store, and skips
	 * network id checks.
	 */
	public static void start(Context context, String networkId, 
							 String taskId, int updateAssignedApps) {
		start(context, networkId, taskId, updateAssignedApps, false);
	}

	/**
	 * verifyNetworkId makes onHandleIntent prefer the stored network id over the one passed here.
	 */
	public static void start(Context context, String networkId,
							 String taskId, int updateAssignedApps, boolean verifyNetworkId) {
		final Intent intent = new Intent(context, ApplySettingsService.class);
		intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", networkId);
		intent.putExtra("com.wellavan.mdm.services.extra.TaskId", taskId);
		intent.putExtra("com.wellavan.mdm.services.extra.UpdateAssignedApps", updateAssignedApps);
		intent.putExtra("com.wellavan.mdm.extra.VerifyNtwrkId", verifyNetworkId);

		BaseIntentService.enqueueWork(context, ApplySettingsService.class, 6004, intent);
	}
	
	/**
	 * The result is also stored as JSON, e.g. {"result":-1,"message":"Success","networkId":"..."}.
	 * A null message is stored as "".
	 */
	private void sendResult(Context context, int result, String message, String networkId) {
		// The stored copy outlives the local broadcast, which reaches only receivers registered
		// when it is sent.
		Intent intent = new Intent("com.wellavan.mdm.services.extra.ApplySettingsResult");
		intent.putExtra("com.wellavan.mdm.services.extra.Result", result);
		intent.putExtra("com.wellavan.mdm.services.extra.Message", message);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", result);
			jsonObject.put("message", message == null ? "" : message);
			jsonObject.put("networkId", networkId == null ? "" : networkId);
			SettingsStore settingsStore = new SettingsStore(context);
			settingsStore.saveString("com.wellavan.mdm.services.extra.ApplySettingsResult", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Builds the alarm's broadcast intent with the same extras start uses, plus the task's device
	 * id.
	 */
	private static Intent createIntent(Context context, Task task,
										int updateAssignedApps, boolean verifyNetworkId) {
		final Intent intent = new Intent(context, ApplySettingsReceiver.class);
		intent.setAction("com.wellavan.mdm.services.action.ApplySettings");
		intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
		intent.putExtra("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
		intent.putExtra("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
		intent.putExtra("com.wellavan.mdm.services.extra.UpdateAssignedApps", updateAssignedApps);
		intent.putExtra("com.wellavan.mdm.extra.VerifyNtwrkId", verifyNetworkId);
		return intent;
	}

	/**
	 * Always returns a settings object and records failures in its result and message instead of
	 * throwing. A 200 body is parsed and also saved to file, and onHandleIntent reloads that file
	 * when the server cannot be reached.
	 */
	private DeviceSettings getSettings(Context context, String networkId, String taskId, String webClipsData) {
		DeviceSettings settings = new DeviceSettings();
		try {
			ConnectionHelper.ServerResponse response = RequestBuilder.postGetSettings(networkId, taskId);
			settings.setWebClipsData(webClipsData);
			if (response != null) {
				if (response.success && (response.httpCode == HttpURLConnection.HTTP_OK)) {
					if (response.body != null) {
						settings.parseJson(response.body);
						settings.saveToFile(context, response.body);
					}
				} else {
					settings.setResult("Failed");
					settings.setMessage(response.exception.toString());
				}
			} else {
				settings.setResult("Failed");
			}
		} catch (Exception e) {
			settings.setResult("Failed");
			settings.setMessage(e.toString());
		}
		return settings;
	}

	/**
	 * Errors are logged, not rethrown, so a policy failure does not stop the status and app
	 * updates that follow in onHandleIntent.
	 */
	private void applyPolicy(Context context, DeviceSettings settings) {
		try {
			DevicePolicyHelper policyHelper = new DevicePolicyHelper(context);
			policyHelper.applyPolicy(settings);
		} catch (Exception e){
			MdmHelper.logError("MDM", "handleApplySettings: ", e);
		}
	}

	/**
	 * Passes -1 for updateAssignedApps, the same default onHandleIntent reads when the extra is
	 * missing, and turns off the network id check.
	 */
	public static void scheduleApplySettings(Context context, Task task, long waitMillis) {
		scheduleApplySettingsTask( context,  task,  waitMillis, -1,  false);
	}

	public static void scheduleApplySettingsTask(Context context, Task task, long waitMillis,
												  int updateAssignedApps, boolean verifyNetworkId) {
		try {
			MdmHelper.logDebug("DFMDM", "scheduleApplySettingsTask delay: " + waitMillis);
			Intent intent = createIntent(context, task, updateAssignedApps, verifyNetworkId);
			// FLAG_IMMUTABLE is added from API 23. Request code 0 with the same action and
			// receiver makes every schedule reuse one PendingIntent, so the cancel below drops any
			// pending alarm and FLAG_UPDATE_CURRENT keeps only the latest extras.
			int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE: PendingIntent.FLAG_UPDATE_CURRENT;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flag);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// setExactAndAllowWhileIdle also fires while the device is idle in Doze but needs
				// API 23; older versions use setExact. Example: waitMillis 30000 fires about 30 s
				// from now in wall-clock time.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + waitMillis,
						pendingIntent);
			} else {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + waitMillis,
						pendingIntent);
			}
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "Exception at scheduleMTGTask: ", e);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null){
			return;
		}
		
		Context context = getApplicationContext();
		SettingsStore settingsStore = new SettingsStore(context);
		String networkId = intent.getStringExtra("com.wellavan.mdm.services.extra.NetworkId");
		boolean verifyNetworkId = intent.getBooleanExtra("com.wellavan.mdm.extra.VerifyNtwrkId", false);
		if (verifyNetworkId) {
			String prefNetworkId = settingsStore.getString("com.wellavan.mdm.services.extra.NetworkId");
			if (!TextUtils.isEmpty(prefNetworkId)) {
				// The stored id replaces the passed one when they differ, ignoring case; this call
				// needs a non-null NetworkId extra.
				if (!networkId.equalsIgnoreCase(prefNetworkId)) {
					networkId = prefNetworkId;
				}
			}
		}
		String taskId = intent.getStringExtra("com.wellavan.mdm.services.extra.TaskId");
		int updateAssignedApps = intent.getIntExtra("com.wellavan.mdm.services.extra.UpdateAssignedApps", -1);
		String deletedWebClipsIds = settingsStore.getString("com.wellavan.mdm.prefs.DletedWebClipsIds");
		DeviceSettings settings = getSettings(context, networkId, taskId, deletedWebClipsIds);
		// No response, a non-200 response, a body that is not JSON or an exception marks the
		// result "Failed".
		if (!"Failed".equalsIgnoreCase(settings.getResult())) {
			applyPolicy(context, settings);
			// The device id always comes from the store, even when the alarm intent carried one.
			String deviceId = settingsStore.getString("com.wellavan.mdm.services.extra.DeviceId");
			Task task = new Task(networkId, deviceId, taskId);
			// With a task id, status 3 is queued through UpdateTaskStatusService; without one,
			// sendResult reports RESULT_OK (-1) and "Success".
			if (!TextUtils.isEmpty(taskId)) {
				task.setStatus(3);
				UpdateTaskStatusService.enqueue(context, task);
			} else {
				sendResult(context, Activity.RESULT_OK, "Success", networkId);
			}
			// Runs after either branch, using the mode from the intent or -1 when it is absent.
			UpdateAssignedAppsService.enqueueUpdate(context, task, updateAssignedApps);
		} else {
			// A failure reports 0 with the recorded error text, which is null when no response
			// came back.
			sendResult(context, 0, settings.getMessage(), networkId);
			// The settings last saved to file are reapplied only when the server cannot be
			// reached; a reachable server that failed leaves the current policy unchanged.
			if (!ConnectionHelper.isServerReachable(context)) {
				if (settings.loadFromFile(context)) {
					applyPolicy(context, settings);
				}
			}
		}
	}
}

/*
 * Moves a device to a new network as a chain of numbered steps. Each step runs when the service is
 * started with that step number in its intent. Every intent carries the task fields, so
 * handleIntent rebuilds the Task from the extras each time instead of keeping it in the service.
 * On success the steps run 0, 1, 4, 2, 3, 6, 5, 7, 9: set up the work environment, get an auth
 * token, add the work account, update the device, clean up old apps, apply settings, report status
 * and stop. A step moves on at once through startTaskService, or later through an exact alarm from
 * scheduleTaskStep; environment, account or token failures jump to step 7.
 */
package com.wellavan.mdm.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.work.Data;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.NotificationHelper;
import app.devicepolicy.SettingsStore;
import app.policy2.JsonHelper;

import com.wellavan.mdm.R;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.model.Task;
import com.wellavan.mdm.receivers.MoveToGroupTaskReceiver;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the move-to-group task as a chain of numbered steps. Each step starts the next one, either
 * at once through startTaskService or later through scheduleTaskStep. Task fields are carried in
 * extras: the network id is the old one, and the result is the new one.
 */
public class MoveToGroupTaskService extends Service {

	private static final String TAG = "DFMDM";

	/**
	 * Created in onCreate and again lazily where it is used. Its callbacks are what continue the
	 * chain after environment setup and after account adding.
	 */
	private AndroidForWorkAccountSupport dpcSupport;

	/**
	 * Builds the broadcast used for delayed steps. It carries the same extras as
	 * createServiceIntent, including the step under MTGTaskID, so both the step and the task
	 * survive the wait.
	 */
	private static Intent createReceiverIntent(Context context, int stepToRun, final Task task) {
		Intent intent = new Intent(context, MoveToGroupTaskReceiver.class);
		intent.setAction("com.wellavan.mdm.services.action.MoveToGrp");
		intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
		intent.putExtra("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
		intent.putExtra("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
		intent.putExtra("com.wellavan.mdm.services.extra.NewNetworkId", task.getResult());
		intent.putExtra("com.wellavan.mdm.services.extra.TaskStatus", task.getStatus());
		intent.putExtra("com.wellavan.mdm.services.extra.MTGTaskID", stepToRun);
		return intent;
	}

	/**
	 * Packs the task for AccountCleanupService. Unlike the intents it holds no step number.
	 * RemoveAcccount is true in step 0, where old accounts are deleted, and false in step 6, where
	 * only apps are cleaned and the account is kept.
	 */
	public static Bundle createTaskBundle(Task task, boolean removeAccount){
		Bundle bundle = new Bundle();
		bundle.putString("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
		bundle.putString("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
		bundle.putString("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
		bundle.putString("com.wellavan.mdm.services.extra.NewNetworkId", task.getResult());
		bundle.putInt("com.wellavan.mdm.services.extra.TaskStatus", task.getStatus());
		bundle.putBoolean("com.wellavan.mdm.services.extra.RemoveAcccount", removeAccount);

		return bundle;
	}

	/**
	 * The action must be the move-to-group action or handleIntent ignores the intent. The old
	 * network id goes under NetworkId, and the target id, held in the task result, goes under
	 * NewNetworkId.
	 */
	public static Intent createServiceIntent(Context context, int stepToRun, final Task task) {
		Intent intent = new Intent(context, MoveToGroupTaskService.class);
		intent.setAction("com.wellavan.mdm.services.action.MoveToGrp");
		intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
		intent.putExtra("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
		intent.putExtra("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
		intent.putExtra("com.wellavan.mdm.services.extra.NewNetworkId", task.getResult());
		intent.putExtra("com.wellavan.mdm.services.extra.TaskStatus", task.getStatus());
		intent.putExtra("com.wellavan.mdm.services.extra.MTGTaskID", stepToRun);
		return intent;
	}

	/**
	 * Enqueues a report of the task's current status, then marks it 4, so whatever the callbacks
	 * pass on carries status 4. Success continues at nextStep; failure takes the revert path.
	 */
	private void ensureWorkingEnvironment(final Context context, final Task task, final int nextStep) {
		UpdateTaskStatusService.enqueue(context, task);
		task.setStatus(4);

		if (dpcSupport == null) {
			dpcSupport = new AndroidForWorkAccountSupport(this, DeepFreezeAdminReceiver.getAdminComponent(context));
		}
		WorkingEnvironmentCallback workingEnvCallback = new WorkingEnvironmentCallback() {
			@Override
			public void onSuccess() {
				MdmHelper.logInfo(TAG, "Going to add account ...");
				startTaskService(context, task, nextStep);
			}
			@Override
			public void onFailure(WorkingEnvironmentCallback.Error error) {
				handleWorkingEnvironmentFailure(context, task, error.name());
			}
		};
		// The outcome arrives later through the callback, and nothing after this call waits for
		// it.
		dpcSupport.ensureWorkingEnvironment(workingEnvCallback);
	}

	/**
	 * The token request runs on its own thread because this method is reached from onStartCommand
	 * on the main thread, where Android forbids network access.
	 */
	private void getAfwAuthToken(final Context context, final Task task, final int nextStep) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ConnectionHelper.ServerResponse serverResponse = RequestBuilder.postAfwAuthToken(task.getResult(), task.getDeviceId());
					String token = "";
					// Defaults to step 7, the status report. A null response, an HTTP error, a
					// missing body or bad JSON therefore ends the task without adding an account;
					// for example, a 500 reply keeps step 7 and an empty token.
					int step = 7;
					if(serverResponse != null) {
						if(serverResponse.success && serverResponse.httpCode == HttpURLConnection.HTTP_OK) {
							if(serverResponse.body != null) {
								try {
									JSONObject result = new JSONObject(serverResponse.body);
									String status = JsonHelper.getField(result, "Result");
									token = JsonHelper.getField(result, "Message");
									// Only a Result other than "Failed" moves on to nextStep.
									if(!status.equalsIgnoreCase("Failed")){
										step = nextStep;
									}
									MdmHelper.logMessage(TAG, "Token: " + (TextUtils.isEmpty(token) ? "<empty>" : "<redacted>"));
								}
								catch(JSONException e){
									MdmHelper.logError(TAG, "JSONException: Failed to obtain AfwAuthToken.", e);
								}
							}
						} else{
							MdmHelper.logError(TAG, "Failed to obtain AfwAuthToken.", serverResponse.exception);
						}
					}
					// Goes back through the service instead of calling runTaskStep from this
					// thread, so the next step runs in onStartCommand like the others. An
					// exception before this point is only logged, and no further step starts.
					startTaskServiceWithToken(context, task, step, token);
				} catch (Exception e) {
					MdmHelper.logError(TAG, "Exception: Failed to obtain AfwAuthToken.", e);
				}
			}
		});

		t.start();
	}

	/**
	 * Reads the same keys that createTaskBundle writes, for work input data. A missing status
	 * reads as 4, and missing strings come back null.
	 */
	public static Task taskFromWorkData(Data workData){
		String networkId = workData.getString("com.wellavan.mdm.services.extra.NetworkId");
		String deviceId = workData.getString("com.wellavan.mdm.services.extra.DeviceId");
		String taskId = workData.getString("com.wellavan.mdm.services.extra.TaskId");
		String newNetworkId = workData.getString("com.wellavan.mdm.services.extra.NewNetworkId");
		Task task = new Task(networkId, deviceId, taskId);
		task.setResult(newNetworkId);

		int taskStatus = workData.getInt("com.wellavan.mdm.services.extra.TaskStatus", 4);
		task.setStatus(taskStatus);

		return task;
	}

	/**
	 * A missing status defaults to 4, the same value ensureWorkingEnvironment sets; the target
	 * network id is restored into the task result.
	 */
	public static Task taskFromIntent(Intent data){
		String networkId = data.getStringExtra("com.wellavan.mdm.services.extra.NetworkId");
		String deviceId = data.getStringExtra("com.wellavan.mdm.services.extra.DeviceId");
		String taskId = data.getStringExtra("com.wellavan.mdm.services.extra.TaskId");
		String newNetworkId = data.getStringExtra("com.wellavan.mdm.services.extra.NewNetworkId");
		Task task = new Task(networkId, deviceId, taskId);
		task.setResult(newNetworkId);

		int taskStatus = data.getIntExtra("com.wellavan.mdm.services.extra.TaskStatus", 4);
		task.setStatus(taskStatus);

		return task;
	}

	private void runTaskStep(final Context context, final int stepToRun, final Task task, String token) {

		// Step numbers that match no case fall to default and do nothing, which ends the chain.
		switch (stepToRun) {
			default:
				break;

			case 7:{
				MdmHelper.logInfo(TAG, "MTG_Task.UPDATE_TASK_STATUS ...");
				UpdateTaskStatusService.enqueue(context, task);
				//Update device information only if the task succeeded...
				if(task.getStatus() == 3) {
					UpdateOrEnrollService.enqueueDeviceUpdate(context, task.getResult(), "");
				}

				// Failure paths also arrive here with status still 4, so only a completed task
				// sends the extra device update. Step 9 then stops the service 3 seconds later.
				scheduleTaskStep(context, task, 9, 3000L);
				break;
			}

			case 1: {
				MdmHelper.logInfo(TAG, "MTG_Task.ENSURE_WORKING_ENVIRONMENT ...");
				MdmHelper.clearRestrictions(context);

				//Ensure working environment...
				ensureWorkingEnvironment(context, task, 4);
				break;
			}

			case 4:{
				MdmHelper.logInfo(TAG, "MTG_Task.GET_AFW_AUTHTOKEN ...");
				//Get afw AfwAuthToken from AfW
				getAfwAuthToken(context, task, 2);
				break;
			}


			case 2: {
				MdmHelper.logInfo(TAG, "MTG_Task.ADD_ACCOUNT ...");

				MdmHelper.clearRestrictions(context);

				// The token comes from the AfwAuthToken extra added by step 4; without that extra,
				// handleIntent passes an empty string.
				addAccount(context, task, 3, token);
				break;
			}

			case 3: {
				MdmHelper.logInfo(TAG, "Going to update device information ...");
				//Update device information ... with new network id...
				UpdateOrEnrollService.enqueueDeviceUpdate(context, task.getResult(), "");
				// Steps 3 and 6 each wait 25 seconds, so settings are applied about 50 seconds
				// after this device update.
				long delayBeforeNext = 25000L;
				scheduleTaskStep(context, task, 6, delayBeforeNext);
				break;
			}

			case 6:{
				MdmHelper.logInfo(TAG, "Going to cleanup account - apps only ...");

				//Clean up apps allowed in the old account, keeping the account ...
				AccountCleanupService.enqueue(getApplicationContext(), createTaskBundle(task, false));
				scheduleTaskStep(context, task, 5,
						25000L);
				break;
			}

			case 5: {
				MdmHelper.logInfo(TAG, "MTG_Task.GET_SETTINGS ...");

				//Apply settings for the new network...
				ApplySettingsService.start(context, task.getResult(), "", 1);
				MdmHelper.logInfo(TAG, "Updating task status ...");

				//Final status of this operation...
				task.setStatus(3);
				// The task is marked done before the 5 second wait, so the status carried in the
				// alarm's extras is 3.
				scheduleTaskStep(context, task, 7, 5000L);
				break;
			}

			case 0: {
				MdmHelper.logInfo(TAG, "MTG_Task.SCHEDULE_MTG_TASK ...");

				// Status 2 is set before either branch, so both the cleanup bundle and the step 1
				// alarm carry it.
				task.setStatus(2);
				//Check if the account already exists ...
				Account[] accounts = AccountManager.get(context).getAccountsByType("com.google.work");
				if (accounts.length > 0) {
					// Only the first work account is recorded. In this branch runTaskStep
					// schedules no next step.
					storeAccountName(context, accounts[0]);

					//Now delete all existing accounts and apps allowed in old account ...
					AccountCleanupService.enqueue(context, createTaskBundle(task, true));

				} else {
					// Without a work account, the chain goes to environment setup after 45
					// seconds.
					long delayBeforeNext = 45000L;
					scheduleTaskStep(context, task, 1, delayBeforeNext);
				}

				MdmHelper.clearRestrictions(context);
				break;
			}

			case 9: {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// From Android O on, the foreground state and its notification are dropped
					// before the service stops.
					stopForeground(true);
					stopSelf();
				} else {
					stopSelf();
				}
				break;
			}
		}
	}

	/**
	 * Copies the current Apps value into AppsToDelete alongside the old account name.
	 */
	private void storeAccountName(Context context, final Account account) {
		final SettingsStore appSettings = new SettingsStore(context);
		appSettings.saveString("com.wellavan.mdm.prefs.LastAccountName", account.name);
		appSettings.saveString("com.wellavan.mdm.prefs.AppsToDelete", appSettings.getString("com.wellavan.mdm.prefs.Apps"));
	}

	/**
	 * Uses request code 0, and Intent equality ignores extras, so every step shares one
	 * PendingIntent. Cancelling and re-arming therefore replaces any alarm still pending for an
	 * earlier step. FLAG_UPDATE_CURRENT swaps in the new extras.
	 */
	public static void scheduleTaskStep(Context context, final Task task, int stepToRun, long interval) {
		try {
			Intent intent = createReceiverIntent(context, stepToRun, task);

			PendingIntent pendingMTGIntent = PendingIntent.getBroadcast(context, 0,
					intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE  : PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingMTGIntent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The alarm is exact and allowed during Doze, so delays such as 25000 ms fire
				// close to on time. The trigger time is wall-clock now plus interval.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingMTGIntent);
			} else {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingMTGIntent);
			}
		} catch (Exception e) {
			// Errors are only logged; the step is then not scheduled, and this call does not
			// continue the chain.
			MdmHelper.logError(TAG,"Exception at scheduleMTGTask: ", e);
		}
	}

	/**
	 * Needed because startTaskService uses startForegroundService on Android O and later, which
	 * requires the service to call startForeground soon after it starts. Notification id 10 is
	 * reused for every step.
	 */
	@TargetApi(26)
	private void startForegroundNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = NotificationHelper.buildNotification(this, "background-svc-channel", getString(R.string.background_service))
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.background_service))
					.setSmallIcon(R.drawable.ic_notif_small)
					.setColor(ContextCompat.getColor(getApplicationContext(), Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ? R.color.colorPrimary : R.color.notification_bg_color))
					.setChannelId("background-svc-channel")
					.build();

			startForeground(10, notification);
		}
	}

	/**
	 * Starts the next step at once. If the service is already running, onStartCommand is simply
	 * called again with the new intent.
	 */
	public static void startTaskService(Context context, final Task task, int nextTask) {
		MdmHelper.logInfo(TAG, "Starting Move to group service for task:  " + nextTask);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(createServiceIntent(context, nextTask, task));
		} else {
			context.startService(createServiceIntent(context, nextTask, task));
		}
	}

	/**
	 * Same as startTaskService, but adds the token that step 2 reads; an empty token is still
	 * added.
	 */
	public static void startTaskServiceWithToken(Context context, final Task task, int nextTask, String token) {
		MdmHelper.logInfo(TAG, "Starting Move to group service for task:  " + nextTask);
		Intent intent = createServiceIntent(context, nextTask, task);
		intent.putExtra("AfwAuthToken", token);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Shared by environment and account failures. It reverts the device record to the old network
	 * id and reports at step 7 in 5 seconds, with status still 4, so step 7 sends no update for
	 * the new network.
	 */
	private void handleWorkingEnvironmentFailure(Context context, Task task, String errorMessage) {
		long delayBeforeNext;
		MdmHelper.logInfo(TAG, "Updating device info to previous networkId ...");
		//Update to previous network id ...
		UpdateOrEnrollService.enqueueDeviceUpdate(getApplicationContext(), task.getNetworkId(), "");
		MdmHelper.logInfo(TAG, getString(R.string.err_failed_to_ensure_wrk_environ) + errorMessage);
		//Delay next step
		delayBeforeNext = 5000L;
		scheduleTaskStep(context, task, 7, delayBeforeNext);
	}

	/**
	 * On success, the new network id becomes the stored NetworkId that RegistrationIntentService
	 * reads before sending its push token, and the chain continues at stepToRun.
	 */
	void addAccount(final Context context, final Task task, final int stepToRun, String token) {
		if (dpcSupport == null) {
			dpcSupport = new AndroidForWorkAccountSupport(this, DeepFreezeAdminReceiver.getAdminComponent(context));
		}
		WorkAccountAddedCallback accountCallback = new WorkAccountAddedCallback() {
			@Override
			public void onAccountReady(Account account, String tokenValue) {
				SettingsStore appSettings = new SettingsStore(context);
				appSettings.saveString("com.wellavan.mdm.services.extra.NetworkId", task.getResult());
				MdmHelper.logInfo(TAG, "Account Added successfully ...");

				//Set account added flag to true...
				appSettings.saveBoolean("com.wellavan.mdm.prefs.isaccountadded", true);
				MdmHelper.logInfo(TAG, "Starting registration intent service ...");
				//Request Token...
				RegistrationIntentService.enqueue(context);

				//Now start the remaining task steps...
				MdmHelper.logInfo(TAG, "Going to apply settings ...");
				startTaskService(context, task, stepToRun);
			}

			@Override
			public void onFailure(WorkAccountAddedCallback.Error accountError) {
				handleWorkingEnvironmentFailure(context, task, accountError.name());
			}

		};
		dpcSupport.addAndroidForWorkAccount(token, accountCallback);
	}


	/**
	 * The step defaults to 0, so an intent without MTGTaskID starts the task from the beginning.
	 * The whole step runs inside the try, so an exception in any step is logged and ends the
	 * chain.
	 */
	protected void handleIntent(Context context, Intent intent) {

		try {
			if ("com.wellavan.mdm.services.action.MoveToGrp".equals(intent.getAction())) {
				// Chaining should occur only when app is device owner...
				if (DevicePolicyUtils.isOwnerApp(context)) {
					// Chaining the next steps ...
					runTaskStep(context, intent.getIntExtra("com.wellavan.mdm.services.extra.MTGTaskID", 0),
							taskFromIntent(intent), intent.hasExtra("AfwAuthToken") ? intent.getStringExtra("AfwAuthToken") : "");
				}
			}
		} catch (Exception e) {
			MdmHelper.logError(TAG, "MoveToGroupTaskService::onHandleIntent", e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dpcSupport = new AndroidForWorkAccountSupport(this, DeepFreezeAdminReceiver.getAdminComponent(getApplicationContext()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs the requested step. Returns START_NOT_STICKY, so the service
	 * is not restarted if it gets killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Raises the priority of the calling thread, which is the main thread, for all work
			// that follows.
			Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundNotification();
			}
			handleIntent(getApplicationContext(), intent);
		}
		return START_NOT_STICKY;
	}
}

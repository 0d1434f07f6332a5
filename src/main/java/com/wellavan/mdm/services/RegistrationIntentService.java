/*
 * Registers the device's Firebase push token with the server as WorkManager work that needs a
 * connected network. startWork either takes a token from the input data or fetches one from
 * Firebase. It stores the token as RegId and subscribes to the topics. It then reads RegId,
 * DeviceId and NetworkId from settings and sends them with the Android ID through
 * TokenRegistrationTask. resultFuture is the one result shared by all these paths; whichever path
 * ends the run sets it to failure, retry, success or an exception.
 */
package com.wellavan.mdm.services;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.ProfileUtils;
import app.devicepolicy.SettingsStore;
import app.policy2.JsonHelper;

import com.wellavan.mdm.model.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.messaging.FirebaseMessaging;

import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.tasks.OnCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.AsyncTask;

public class RegistrationIntentService extends ListenableWorker {
	private static final String TAG = "DFMDM";
	private static final String[] topics = {"global"};
	private NotificationManager notificationManager;
	/**
	 * Created fresh in each startWork call and completed later by the Firebase callback,
	 * sendTokenToServer or TokenRegistrationTask; WorkManager waits on it.
	 */
	private SettableFuture<Result> resultFuture;
	/**
	 * Kept so that onStopped can cancel a request still in flight.
	 */
	private TokenRegistrationTask pendingTokenTask = null;

	public RegistrationIntentService(Context context, WorkerParameters params) {
		super(context, params);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Queued under the unique name RegIntentService with APPEND_OR_REPLACE. A new request waits
	 * behind one already queued, or replaces the chain if the earlier one failed or was cancelled.
	 * It starts after 1 second, needs a connected network, and retries back off linearly from 5
	 * seconds.
	 */
	public static void enqueueWithToken(Context context, String token) {
		Data inputData = new Data.Builder()
				.putString("FCMToken", token)
				.build();

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegistrationIntentService.class)
				.setInputData(inputData)
				.setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.SECONDS)
				.setInitialDelay(1, TimeUnit.SECONDS)
				.setConstraints(constraints)
				.build();

		WorkManager.getInstance(context)
				.enqueueUniqueWork("RegIntentService", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
	}

	/**
	 * An empty token makes startWork fetch the current token from Firebase.
	 */
	public static void enqueue(Context context) {
		enqueueWithToken(context, "");
	}

	/**
	 * All three settings must be non-empty, or the work fails at once. NetworkId is the value that
	 * addAccount in MoveToGroupTaskService saves after a move.
	 */
	private void sendTokenToServer(final SettingsStore prefs, final Data workData) {
		try{
			// Send params to the server ...
			MdmHelper.logInfo(TAG, "Going to send token to server...");
			String regId = prefs.getString("RegId");
			String deviceId = prefs.getString("com.wellavan.mdm.services.extra.DeviceId");
			String networkId = prefs.getString("com.wellavan.mdm.services.extra.NetworkId");


			if(!TextUtils.isEmpty(regId) && !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(networkId)) {
				// The task here carries only the network and device ids; its task id is empty.
				final Task task = new Task(networkId, deviceId, "");

				//If Android ID is available then set in the prefs ...

				String androidId = prefs.getString("com.wellavan.mdm.services.extra.AndroidId");

				// The Android ID is looked up once and then cached. If it still cannot be found,
				// an empty string is sent and nothing is saved, so the next run looks it up again.
				if(TextUtils.isEmpty(androidId)) {
					androidId = ProfileUtils.getAndroidId(getApplicationContext());
					if(!TextUtils.isEmpty(androidId)){
						prefs.saveString("com.wellavan.mdm.services.extra.AndroidId", androidId);
					}else {
						androidId = "";
					}
				}

				MdmHelper.logInfo(TAG, String.format("deviceId: %s, networkId: %s, androidId: %s",
						deviceId,
						networkId, androidId));
				//Start async task here...
				pendingTokenTask = new TokenRegistrationTask(this, prefs, task, androidId, regId);
				// resultFuture is completed later by the task's onPostExecute or onFailure, not
				// here.
				pendingTokenTask.execute(workData);
			} else {
				resultFuture.set(Result.failure());
			}
		}catch (Exception e){
			MdmHelper.logError(TAG, "sendTokenToServer", e);
			resultFuture.setException(e);
		}

	}


	/**
	 * Subscribes to the FCM topics listed in topics.
	 */
	private void subscribeTopics() {
		try {
			for (final String topic : topics) {
				MdmHelper.logInfo(TAG, "Going to subscribe topics:" + topic);
				FirebaseMessaging.getInstance().subscribeToTopic(topic);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * RegId is saved even when empty. Only a non-empty token goes on to the topics and the server;
	 * the caller settles the result for an empty token.
	 */
	private void onTokenReceived(SettingsStore prefs, final String token, Data workData) {
		MdmHelper.logInfo(TAG, "REGID: " + token);
		// Persist the regID.
		prefs.saveString("RegId", token);

		if(!TextUtils.isEmpty(token)){
			subscribeTopics();//Subscribe topics...
			sendTokenToServer(prefs, workData);
		}
	}

	@Override
	public void onStopped() {
		//If there is an async task pending, cancel it ...
		if(pendingTokenTask != null){
			pendingTokenTask.cancel(true);
		}
	}

	@Override
	public ListenableFuture<Result> startWork() {
		try {
			MdmHelper.logInfo(TAG, "Am at RegistrationIntentService:onStartJob...");
			resultFuture = SettableFuture.create();
			synchronized ("RegIntentService") {
				// Resolve token from input data ...
				final Data workData = getInputData();
				String inputToken = null;
				if(workData != null && workData.getString("FCMToken") != null){
					inputToken = workData.getString("FCMToken");
				}
				final SettingsStore prefs = new SettingsStore(getApplicationContext());
				// Input from enqueue holds an empty token, so this branch asks Firebase;
				// enqueueWithToken with a real token skips the fetch.
				if(TextUtils.isEmpty(inputToken)) {
					fetchFirebaseToken(prefs, workData);
				}else{
					onTokenReceived(prefs, inputToken, workData);
				}
			}
		} catch (Exception e) {
			MdmHelper.logMessage(TAG, e.getMessage());
			resultFuture.setException(e);
		}
		return resultFuture;
	}

	private void fetchFirebaseToken(SettingsStore prefs, Data workData) {
		//Get token first...
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(com.google.android.gms.tasks.Task<String> task) {
						String token = null;
						try {
							// An unsuccessful fetch leaves token null and falls into the retry
							// check below. A successful non-empty token has already passed the
							// result to sendTokenToServer.
							if (task.isSuccessful()) {
								token = task.getResult();
								onTokenReceived(prefs, token, workData);
							}

							//Without a token, retry after the 5 second backoff
							//unless the token was already sent to the server...
							if (TextUtils.isEmpty(token)) {
								if (!prefs.getBooleanOrDefault("SentTokenToServer", false)){
									// WorkManager runs this work again after its linear backoff,
									// without blocking the callback (main) thread.
									resultFuture.set(Result.retry());
								} else {
									resultFuture.set(Result.success());
								}
							}
						} catch (Exception e) {
							// A token obtained before the exception is kept as RegId, and then the
							// work fails with that exception.
							if (!TextUtils.isEmpty(token)) {
								prefs.saveString("RegId", token);
							}
							resultFuture.setException(e);
						}
					}
				});
	}

	/**
	 * An inner class, so it can complete the worker's resultFuture. doInBackground sends the
	 * token, and the outcome reaches onPostExecute through succeeded.
	 */
	public class TokenRegistrationTask extends AsyncTask<Data, Void, Data> {
		private SettingsStore prefs;
		private Task task;
		private String token, androidId;

		Boolean succeeded = false;

		TokenRegistrationTask(ListenableWorker classContext, SettingsStore prefs, Task task, String androidId, String fcmToken) {
			this.prefs = prefs;
			this.task = task;
			this.androidId = androidId;
			this.token = fcmToken;
		}

		@Override
		protected Data doInBackground(Data... defaults) {
			//Send the push token to the server
			succeeded = false;
			// Success needs a response flagged successful, HTTP 200 and a body of exactly OK in
			// any letter case. For example, a 200 with a JSON body still counts as a failure, and
			// only its Result and Message are logged.
			final ConnectionHelper.ServerResponse serverResponse = RequestBuilder.postUpdatePushToken(task, token, androidId);
			if(serverResponse != null
					&& serverResponse.success) {
				if(serverResponse.httpCode == HttpURLConnection.HTTP_OK) {
					//Check for OK
					if(serverResponse.body != null && serverResponse.body.equalsIgnoreCase("OK")){
						succeeded = true;
					}else{
						//Check for json data ...
						try{
							if(serverResponse.body == null) {
								MdmHelper.logInfo(TAG, String.format("UpdatePushToken - Result = Failed and Message = %s",
										serverResponse.exception.getMessage()));
							}else {
								JSONObject result = new JSONObject(serverResponse.body);
								MdmHelper.logInfo(TAG, String.format("UpdatePushToken - Result = %s and Message = %s",
										JsonHelper.getField(result, "Result"),
										JsonHelper.getField(result, "Message")));
							}
						} catch (JSONException ex){
							MdmHelper.logMessage(TAG, "JSONException:" + ex.getMessage());
						}
					}
				}
			}
			// Returns the work input unchanged; onPostExecute does not use it.
			return defaults[0];
		}

		@Override
		protected void onPostExecute(Data defaults) {
			super.onPostExecute(defaults);
			// SentTokenToServer is only ever set to true here and is never reset. Once it is set,
			// later failed token fetches end as success instead of retrying.
			if(succeeded)
				prefs.saveBoolean("SentTokenToServer", true);
			// Listeners get IsFCMRegistraionDone with the outcome whether or not the send
			// succeeded.
			sendBroadcastIntent(new Intent("com.wellavan.mdm.services.extra.RegistrationComplete").
					putExtra("IsFCMRegistraionDone", succeeded));
			resultFuture.set(succeeded ? Result.success() : Result.failure());
		}

		@Override
		protected void onFailure(Exception exception) {
			// An exception in the task fails the work outright, with no retry.
			resultFuture.set(Result.failure());
		}

		private void sendBroadcastIntent(Intent intent){
			getApplicationContext().sendBroadcast(intent);
		}
	}
}

/*
 * Applies a server-defined permission policy to one managed app and reports the outcome as a task
 * status. start packs the task's ids and its result, used as the app id, into an intent queued
 * through BaseIntentService with job id 6003. onHandleIntent does nothing unless this app is
 * device owner. Otherwise it rebuilds the task, fetches the permissions with
 * getManagedAppPermissions and applies them through DevicePolicyApplier when the target package is
 * installed. It then queues UpdateTaskStatusService with status 3 after applying, or status 4 when
 * the package is not installed.
 */
package com.wellavan.mdm.services;

import android.content.Context;
import android.content.Intent;

import com.wellavan.mdm.model.Task;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.policy.DevicePolicyApplier;
import app.policy2.AppPermissions;
import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;

public class ApplyManageAppPermissionService extends BaseIntentService {
	
	private static final String TAG = ApplyManageAppPermissionService.class.getSimpleName();
	
	public static void start(Context context, Task task) {
		final Intent intent = new Intent(context, ApplyManageAppPermissionService.class);
		intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
		intent.putExtra("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
		// The task's result carries the app id.
		// onHandleIntent rebuilds the task the same way.
		intent.putExtra("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
		intent.putExtra("com.wellavan.mdm.services.extra.AppId", task.getResult());
		BaseIntentService.enqueueWork(context, ApplyManageAppPermissionService.class, 6003, intent);
	}
	
	/**
	 * Returns parsed permissions only for a successful HTTP 200 response with a body. Every other
	 * outcome, including a thrown exception, gives null, which onHandleIntent treats as nothing to
	 * apply.
	 */
	private AppPermissions getManagedAppPermissions (Task task, String mobileAppId){
		AppPermissions apps = null;
		try {
			MdmHelper.logMessage("DFMDM", "Going to get ManagedApp Permissions...");
			ConnectionHelper.ServerResponse response = RequestBuilder.postGetManagedAppPermissions(task, mobileAppId);
			if (response != null) {
				if (response.success && (response.httpCode == HttpURLConnection.HTTP_OK)) {
					if (response.body != null) {
						AppPermissions appPermissions = new AppPermissions();
						appPermissions.parse(response.body);
						apps = appPermissions;
						MdmHelper.logWarning("DFMDM", "ApplyManageAppPermissionService: getManagedAppPermissions parsed successfully!");
					} else {
						MdmHelper.logMessage("DFMDM", "ApplyManageAppPermissionService: null response");
					}
				} else {
					MdmHelper.logMessage("DFMDM", "ApplyManageAppPermissionService: invalid http code");
				}
			}
		} catch (Exception e) {
			MdmHelper.logError(  "DFMDM", "Exception in ApplyManageAppPermissionService", e);
		}

		return apps;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null){
			return;
		}
		Context context = getApplicationContext();
		boolean deviceOwner = DevicePolicyUtils.isOwnerApp(context);
		// Without device owner rights the intent is dropped silently and no status is reported.
		if (!deviceOwner) {
			return;
		}
		
		try {
			final String networkId = intent.getStringExtra("com.wellavan.mdm.services.extra.NetworkId");
			final String deviceId = intent.getStringExtra("com.wellavan.mdm.services.extra.DeviceId");
			final String taskId = intent.getStringExtra("com.wellavan.mdm.services.extra.TaskId");
			final String appId = intent.getStringExtra("com.wellavan.mdm.services.extra.AppId");
			MdmHelper.logDebug("DFMDM", String.format("ApplyManageAppPermissionService:onHandleIntent networkId=%s deviceId=%s taskId=%s appId=%s",networkId,deviceId,taskId,appId));
			// The rebuilt task carries only the three ids; its status is set below before it is
			// queued.
			Task task = new Task(networkId, deviceId, taskId);
			AppPermissions manageAppPermissions = getManagedAppPermissions(task, appId);
			if (manageAppPermissions != null) {
				MdmHelper.logDebug("DFMDM", "Managed App permission");
				final boolean installed = MdmHelper.isPackageInstalled(context, manageAppPermissions.getPackageName());
				if (installed) {
					DevicePolicyApplier devicePolicyApplier = new DevicePolicyApplier(context);
					devicePolicyApplier.apply(manageAppPermissions);
					task.setStatus(3);
				} else {
					task.setStatus(4);
				}
				UpdateTaskStatusService.enqueue(context, task);
			} else {
				// No task status is queued when the permissions could not be fetched.
				MdmHelper.logWarning("DFMDM", "ApplyManageAppPermissionService:manageAppPermissions = null");
			}
		} catch (final Exception e) {
			MdmHelper.logError("DFMDM", "ApplyManageAppPermissionService:onHandleIntent", e);
		}
	}
}

/*
 * Reports installed apps to the server for a task, first enabling system apps once per install.
 * start puts the task ids into the intent. onHandleIntent enables system apps if
 * IsSystemAppsEnabled is unset, collects an AppInfo for each installed application and, when
 * network and device ids are present, posts them on a new thread. That thread turns the server
 * reply into a status, 3 for an OK body and 4 otherwise, and queues UpdateTaskStatusService with
 * the task.
 */
package com.wellavan.mdm.services;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.model.Task;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.policy2.AppInfo;
import app.policy2.JsonHelper;
import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

public class EnableOrUpdateAppsService extends BaseIntentService {


	/**
	 * Network id, device id and task id go into the NetworkId, DeviceId and TaskId extras,
	 * which onHandleIntent reads back. The job id is 6005.
	 */
	public static void start(Context context, Task task) {

		Intent intent = new Intent(context, EnableOrUpdateAppsService.class);
		intent.putExtra("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
		intent.putExtra("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
		intent.putExtra("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
		enqueueWork(context,EnableOrUpdateAppsService.class, 6005, intent);
	}

	public static List<String> cameraPackages = Arrays.asList("com.android.camera",
			"com.sec.android.app.camera","com.motorola.camera","com.asus.camera",
			"com.google.android.GoogleCamera");




	private void enableSystemApps(SettingsStore settings) {
		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = DeepFreezeAdminReceiver
				.getAdminComponent(getApplicationContext());
		if (mDevicePolicyManager.isProfileOwnerApp(mDeviceAdmin.getPackageName())) {
			// A profile owner leaves system apps unchanged.
		}
		else if (mDevicePolicyManager.isDeviceOwnerApp(mDeviceAdmin.getPackageName())) {


			// Stops at the first camera name whose enableSystemApp call throws nothing, and
			// records IsSysCameraEnabled. Each failure is logged, and the next name is tried.
			for (String pkg : cameraPackages) {

				try {
					mDevicePolicyManager.enableSystemApp(mDeviceAdmin, pkg);
					settings.saveBoolean("IsSysCameraEnabled", true);
					break;
				}catch (Exception e){
					MdmHelper.logError("DFMDM", "enableSystemApps: ", e);
				}


			}

		} else {
			// Re-enable system apps that are present on the device but not installed for this user
			PackageManager pkgMgr = getPackageManager();
			List<ApplicationInfo> sortedAppsList = pkgMgr.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES);
			// Sorting by display label only sets the order of the enableSystemApp calls.
			Collections.sort(sortedAppsList, new ApplicationInfo.DisplayNameComparator(pkgMgr));
			List<ApplicationInfo> apps = pkgMgr.getInstalledApplications(0);
			Set<String> packages = new HashSet<>();
			for (ApplicationInfo app : apps) {
				packages.add(app.packageName);
			}

			for (ApplicationInfo app : sortedAppsList) {

				// Only system-flagged packages missing from the installed set are enabled. A
				// failure on one is logged without stopping the loop.
				if (packages.contains(app.packageName)== false && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				{
					try
					{
						mDevicePolicyManager.enableSystemApp(mDeviceAdmin, app.packageName);
					}
					catch (Exception ex)
					{
						MdmHelper.logError("DFMDM", "enableSystemApps: ", ex);
					}
				}
			}

		}

	}

	private void updateAppsInfo(final Context context, final Task task, final ArrayList<AppInfo> appInfos) {


		// The post runs off the service thread, so onHandleIntent returns before the server
		// replies.
		new Thread(new Runnable() {

			@Override
			public void run() {


				// Status 4 stays for every failure: a null response, a non-200 code, a null body,
				// a non-OK body or an exception. Only a body equal to "OK", case ignored, sets 3.
				int status = 4;
				ConnectionHelper.ServerResponse response = RequestBuilder.postUpdateAppsInfo(task, appInfos);
				if (response != null) {

					try {
						if ((response.success == true) &&  (response.httpCode == HttpURLConnection.HTTP_OK)) {
							String serverResponse = response.body;
							if (serverResponse != null) {


									if (serverResponse.equalsIgnoreCase("OK")) {
										MdmHelper.logDebug("DFMDM", "Success - UpdateAppsInfo");
										status = 3;

									} else {

										try {
											// A non-OK body is parsed for logging only, and the
											// status stays 4.
											JSONObject jObj = new JSONObject(response.body);
											String result = JsonHelper.getString(jObj, "Result");
											String message = JsonHelper.getString(jObj, "Message");
											MdmHelper.logMessage("DFMDM", "UpdateTask Response:: Message==>" + message + "Result==>" + result);

										} catch (JSONException e) {
											e.printStackTrace();
										}

									}

							}
							else {
								MdmHelper.logMessage("DFMDM", "Error:: UpdateAppsInfo null data");
							}

						} else {
							MdmHelper.logError("DFMDM", "Error:: UpdateAppsInfo HttpCode: " + response.httpCode, response.exception);
						}
					}catch (Exception e){
						MdmHelper.logError("DFMDM", "Error:: UpdateAppsInfo Ex: ", e);
					}
				}
				// Update server

				task.setStatus(status);
				// Runs after every outcome, so the server gets a status even when the upload
				// failed.
				UpdateTaskStatusService.enqueue(context, task);


			}
		}).start();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
       if (intent != null) {
		   try {
			   MdmHelper.logDebug("DFMDM", "Am at EnableOrUpdateAppsService:onHandleIntent...");
			   SettingsStore settings = new SettingsStore(getApplicationContext());
			   // System apps are enabled only once. The flag is saved after enableSystemApps
			   // returns, even if single packages failed inside it, and the compliance checker
			   // reads the same key when it parses managed apps.
			   if (!settings.getBoolean("com.wellavan.mdm.prefs.IsSystemAppsEnabled")) {

				   enableSystemApps(settings);
				   settings.saveBoolean("com.wellavan.mdm.prefs.IsSystemAppsEnabled", true);
			   }
			   ArrayList<AppInfo> appInfos = getInstalledApps();
			   if (appInfos != null && appInfos.size() > 0) {
				   String networkId = intent.getStringExtra("com.wellavan.mdm.services.extra.NetworkId");
				   String deviceId = intent.getStringExtra("com.wellavan.mdm.services.extra.DeviceId");
				   String taskId = intent.getStringExtra("com.wellavan.mdm.services.extra.TaskId");
				   // Without a network or device id nothing is sent and no status update is
				   // queued. An empty task id is allowed.
				   if (!TextUtils.isEmpty(networkId) && !TextUtils.isEmpty(deviceId)) {
					   Task task = new Task(networkId, deviceId, taskId);
					   updateAppsInfo(getApplicationContext(), task, appInfos);
				   }
			   }
		   } catch (Exception e) {
			   e.printStackTrace();
		   } catch (Throwable e) {
			   e.printStackTrace();
		   }
	   }
	}

	/**
	 * Builds one AppInfo per installed application, with label, version name, APK file size in
	 * bytes and status 0. A package whose lookup throws is logged and left out.
	 */
	public ArrayList<AppInfo> getInstalledApps() {
		ArrayList<AppInfo> res = new ArrayList<AppInfo>();
		PackageManager packageMgr = this.getPackageManager();
		List<ApplicationInfo> apps = packageMgr.getInstalledApplications(0);
		Set<String> packageNameSet = new HashSet<>();
		for (ApplicationInfo packageInfo : apps) {
			try {
				AppInfo appInfo = new AppInfo();
				appInfo.setPackageName(packageInfo.packageName);

				PackageInfo packInfo = packageMgr.getPackageInfo(appInfo.getPackageName(), 0);
				if (packInfo != null) {
					appInfo.setAppName(packInfo.applicationInfo.loadLabel(packageMgr).toString());
					appInfo.setVersion(packInfo.versionName);
					// File.length returns 0 when the path cannot be read, so the size comes out as
					// 0 rather than failing.
					long size = new File(packageInfo.publicSourceDir).length();
					appInfo.setSize(size);
					appInfo.setStatus(0);
					MdmHelper.logDebug("DFMDM", "AppName: " + appInfo.getAppName()  + ", PkgName: " + appInfo.getPackageName());
					res.add(appInfo);
				}
			} catch (Exception em) {
				MdmHelper.logError("DFMDM", "getInstalledApps: ", em);
			}

		}

		return res;
	}


}

/*
 * Dispatches one server task per call to a handler chosen by its integer command code. Handlers
 * either pass the task to a service or act through DevicePolicyHelper. In the second case they
 * record the outcome with setStatus and queue the task with UpdateTaskStatusService. The
 * LastCmdApplied preference is read and rewritten on every dispatch, so it gates all later calls.
 * Some handlers clear the task id and reuse the same Task object for a delayed settings reapply.
 */
package app.devicepolicy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.wellavan.mdm.model.Task;
import com.wellavan.mdm.services.ApplyManageAppPermissionService;
import com.wellavan.mdm.services.ApplySettingsService;
import com.wellavan.mdm.services.EnableOrUpdateAppsService;
import com.wellavan.mdm.services.MoveToGroupTaskService;
import com.wellavan.mdm.services.UpdateOrEnrollService;
import com.wellavan.mdm.services.UpdateTaskStatusService;

import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Runs one server task per call, choosing the handler by the task's command code and reporting
 * status back through UpdateTaskStatusService.
 */
@SuppressLint("DefaultLocale")
public class TaskHandler {

    private final Context context;
    /**
     * Holds LastCmdApplied and the DeviceRemoved flag for every handler of this instance.
     */
    private final SettingsStore prefs;

    public TaskHandler(Context context) {
        this.context = context;
        this.prefs = new SettingsStore(context);
    }

    private void handleApplyAppPermissions(Task task) {
        MdmHelper.logInfo("DFMDM", "handleApplyAppPermissionsTask");
        ApplyManageAppPermissionService.start(context, task);
    }

    /**
     * Passes the task id and -1, whereas handlePushAssignedApps passes an empty id and 3;
     * handleSetHomeWallpaper makes this same call.
     */
    private void handleApplySettings(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleApplySettingsTask cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        ApplySettingsService.start(context, task.getNetworkId(), task.getTaskId(), -1);
    }

    /**
     * Queues status 3 when lockDevice returns normally and 4 when it throws.
     */
    private void handleDeviceLock(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleDeviceLockTask cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        int status = 3;
        try {
            new DevicePolicyHelper(context).lockDevice();
        } catch (Exception exception) {
            MdmHelper.logError("DFMDM", "handleDeviceLockTask: ", exception);
            status = 4;
        }
        task.setStatus(status);
        UpdateTaskStatusService.enqueue(context, task);
    }

    private void handleEnableSystemApps(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleEnableSystemApps cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        EnableOrUpdateAppsService.start(context, task);
    }

    /**
     * Marks status 3 before wiping. With a network, a new thread posts the status and then calls
     * wipeDevice(true) whatever the response, so the response check only affects logging. Without
     * a network, wipeDevice(false) runs at once and no status is sent. The catch only sees
     * exceptions on the calling thread, so failures inside the new thread never produce status 4.
     */
    private void handleFullWipe(final Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleFullWipeTask cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        try {
            task.setStatus(3);
            final DevicePolicyHelper helper = new DevicePolicyHelper(context);
            if (ConnectionHelper.isNetworkAvailable(context)) {
                // The status post blocks on the network, so it runs on its own thread, and the
                // wipe is placed after it so the post is attempted first.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionHelper.ServerResponse response = RequestBuilder.postUpdateTaskStatus(task);
                        MdmHelper.logInfo("DFMDM", String.format("TaskHandler:handleFullWipeTask Started cmdId = %d", task.getCommand()));
                        if (response != null && response.success && response.httpCode == HttpURLConnection.HTTP_OK) {
                            String body = response.body;
                            if (body != null && body.equalsIgnoreCase("OK")) {
                                MdmHelper.logInfo("DFMDM", String.format("TaskHandler:handleFullWipeTask Success cmdId = %d", task.getCommand()));
                            }
                        }
                        helper.wipeDevice(true);
                    }
                }).start();
            } else {
                MdmHelper.logMessage("DFMDM", "TaskHandler:handleFullWipeTask: No network connection... Going to full wipe the device...");
                helper.wipeDevice(false);
            }
        } catch (Exception exception) {
            MdmHelper.logError("DFMDM", "handleFullWipeTask: ", exception);
            task.setStatus(4);
            UpdateTaskStatusService.enqueue(context, task);
        }
    }

    /**
     * The task's result is logged as newNid before the task is handed on with 0 as the last
     * argument.
     */
    private void handleMoveToGroup(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleMoveToGroupTask cmdId = %d, currentNid = %s, newNid = %s, taskId %s", task.getCommand(), task.getNetworkId(), task.getResult(), task.getTaskId()));
        MoveToGroupTaskService.startTaskService(context, task, 0);
    }

    /**
     * Status 3 is queued right after the service is started, without waiting for that run to
     * finish.
     */
    private void handlePushAssignedApps(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handlePushAssignedApps cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        ApplySettingsService.start(context, task.getNetworkId(), "", 3);
        task.setStatus(3);
        UpdateTaskStatusService.enqueue(context, task);
    }

    private void handleQueryAppsInfo(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleQueryAppsInfoTask cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        EnableOrUpdateAppsService.start(context, task);
    }

    private void handleQueryDeviceInfo(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleQueryDeviceInfoTask cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        UpdateOrEnrollService.enqueueDeviceUpdate(context, task.getNetworkId(), task.getTaskId());
    }

    /**
     * Both 102 and 3002 schedule re-enrolment after 120000 ms (2 minutes), but only 3002 first
     * calls clearRestrictions and sets DeviceRemoved.
     */
    private void handleReEnroll(final Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleReEnroll cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        // Clear all restrictions
        if (task.getCommand() == 3002) {
            MdmHelper.clearRestrictions(context);
            prefs.saveBoolean("DeviceRemoved", true);
        }
        UpdateOrEnrollService.scheduleReEnrollDeviceTask(context, task, 120000L);
    }

    /**
     * Status starts at 4 and becomes 3 only when resetPasswordToDefault returns true; a false
     * return and an exception both report 4.
     */
    private void handleResetPasscode(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleResetPasscodeTask cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        int status = 4;
        try {
            if (new DevicePolicyHelper(context).resetPasswordToDefault()) {
                status = 3;
            }
        } catch (Exception exception) {
            MdmHelper.logError("DFMDM", "handleResetPasscodeTask: ", exception);
        }
        task.setStatus(status);
        UpdateTaskStatusService.enqueue(context, task);
    }

    /**
     * Reports 3 when the uninstall restriction is cleared, or 4 if that throws.
     */
    private void handleSelectiveWipe(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleSelectiveWipeTask cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        int status = 3;
        try {
            new DevicePolicyHelper(context).clearUninstallRestriction();
        } catch (Exception exception) {
            MdmHelper.logError("DFMDM", "handleSelectiveWipeTask: ", exception);
            status = 4;
        }
        // The status is sent while the task still has its original task id, which is then
        // cleared before the task is reused for the settings reapply 900000 ms (15 minutes) later.
        task.setStatus(status);
        UpdateTaskStatusService.enqueue(context, task);
        task.setTaskId("");
        ApplySettingsService.scheduleApplySettings(context, task, 900000L);
    }

    private void handleSetHomeWallpaper(Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleSetHomeWallpaper cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        ApplySettingsService.start(context, task.getNetworkId(), task.getTaskId(), -1);
    }

    /**
     * Success reports status 2, not the 3 used elsewhere. Below Android M nothing is attempted and
     * 4 is reported, as it is when setAutomaticUpdatePolicy returns false or throws.
     */
    private void handleSystemUpdatePolicy(Task task) {
        int status = 4;
        MdmHelper.logInfo("DFMDM", String.format("handleSystemUpdatePolicy cmdId = %d, %s", task.getCommand(), task.getTaskId()));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (new DevicePolicyHelper(context).setAutomaticUpdatePolicy()) {
                    status = 2;
                }
            }
        } catch (Exception exception) {
            MdmHelper.logError("DFMDM", "handleSystemUpdatePolicy: ", exception);
        }
        task.setStatus(status);
        UpdateTaskStatusService.enqueue(context, task);
    }

    /**
     * Status 3 is queued before any work, so it stands even if later steps fail. The result is
     * read as a comma-separated package list. For "a,b", uninstall blocking is lifted for a and b,
     * the list is posted in the background and a reapply is scheduled. A result of "," splits to
     * an empty array, so the method returns after the status alone.
     */
    private void handleUninstallApp(final Task task) {
        MdmHelper.logInfo("DFMDM", String.format("handleUninstallApp cmdId = %d, %s, %s", task.getCommand(), task.getTaskId(), task.getResult()));
        task.setStatus(3);
        UpdateTaskStatusService.enqueue(context, task);
        if (!(TextUtils.isEmpty(task.getResult()))) {
            DevicePolicyHelper helper = new DevicePolicyHelper(context);
            String[] split = task.getResult().split(",");
            if (split != null) {
                if (split.length <= 0) {
                    return;
                }
                helper.clearUninstallBlockPolicy(split);
                // The thread reads the task only after this point, so the background post also
                // sees the empty id; androidId and the package list are captured as final locals
                // first.
                task.setTaskId("");
                final String androidId = new SettingsStore(context).getString("com.wellavan.mdm.services.extra.AndroidId");
                final List<String> packages = Arrays.asList(split);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only an HTTP 200 with a body equal to OK, ignoring case, counts as
                        // success; every other outcome is just logged and nothing is retried.
                        ConnectionHelper.ServerResponse response = RequestBuilder.postUpdateAssignedApps(task, androidId, new JSONArray(packages), "0");
                        if (response != null && response.success && response.httpCode == HttpURLConnection.HTTP_OK) {
                            String body = response.body;
                            if (body != null && body.equalsIgnoreCase("OK")) {
                                MdmHelper.logInfo("DFMDM", "handleUninstallApp: Success");
                            } else {
                                MdmHelper.logMessage("DFMDM", "handleUninstallApp: Failed to update push assigned apps -- 0" + response.exception);
                            }
                        } else {
                            MdmHelper.logMessage("DFMDM", "handleUninstallApp: Failed to update push assigned apps -- null respeonse or invalid http code");
                        }
                    }
                }).start();
                // The reapply runs 300000 ms (5 minutes) later, with the task id already
                // cleared.
                ApplySettingsService.scheduleApplySettings(context, task, 300000L);
            }
        }
    }

    private void handleWipeDevice(Task task) {
        handleFullWipe(task);
    }

    /**
     * The command of each task is stored before dispatch. Once 1005 is stored, every later call
     * returns at the check above. Code 2002 reaches the same wipe but stores 2002, so it does not
     * block later tasks. Unknown or failing tasks still overwrite the stored value.
     */
    public void executeTask(Task task) {
        // A null task throws inside the try and is only logged.
        try {
            MdmHelper.logInfo("DFMDM", String.format("TaskHandler::executeTask cmdId = %d, %s", task.getCommand(), task.getTaskId()));
            // No further commands are handled once a full wipe has been applied
            if (prefs.getInt("LastCmdApplied", 0) == 1005)
                return;
            prefs.saveInt("LastCmdApplied", task.getCommand());
            // Each case returns at once; 102 and 3002 share the re-enrol handler, and 2005 and
            // 2011 share the device-info query.
            switch (task.getCommand()) {
                case 100:
                    handleEnableSystemApps(task);
                    return;
                case 102:
                case 3002:
                    handleReEnroll(task);
                    return;
                case 1001:
                    handleDeviceLock(task);
                    return;
                case 1002:
                    handlePushAssignedApps(task);
                    return;
                case 1004:
                    handleSelectiveWipe(task);
                    return;
                case 1005:
                    handleFullWipe(task);
                    return;
                case 1006:
                    handleUninstallApp(task);
                    return;
                case 2001:
                    handleQueryAppsInfo(task);
                    return;
                case 2002:
                    handleWipeDevice(task);
                    return;
                case 2003:
                    handleApplySettings(task);
                    return;
                case 2004:
                    handleSetHomeWallpaper(task);
                    return;
                case 2005:
                case 2011:
                    handleQueryDeviceInfo(task);
                    return;
                case 2007:
                    handleApplyAppPermissions(task);
                    return;
                case 2009:
                    handleMoveToGroup(task);
                    return;
                case 2010:
                    handleResetPasscode(task);
                    return;
                case 4001:
                    handleSystemUpdatePolicy(task);
                    return;
                default:
                    MdmHelper.logMessage("DFMDM", "Unknown Task");
                    return;
            }
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "executeTask: ", e);
        }
    }
}

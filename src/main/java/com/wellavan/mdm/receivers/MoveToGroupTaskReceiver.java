/*
 * Starts MoveToGroupTaskService for a move-to-group broadcast once the action matches and the app
 * is an owner. taskFromIntent rebuilds the task from the intent's extras, and the task id comes
 * from a separate extra. Failures are swallowed.
 */
package com.wellavan.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavan.mdm.model.Task;
import com.wellavan.mdm.services.MoveToGroupTaskService;

import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;

public class MoveToGroupTaskReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            MdmHelper.logInfo("DFMDM", "MoveToGroupTaskReceiver:onReceive");
            if ("com.wellavan.mdm.services.action.MoveToGrp".equals(intent.getAction())) {
                Context appContext = context.getApplicationContext();
                if (DevicePolicyUtils.isOwnerApp(appContext)) {
                    // A missing id extra yields 0, which is still passed on to the service.
                    int mtgTaskId = intent.getIntExtra("com.wellavan.mdm.services.extra.MTGTaskID", 0);
                    Task task = MoveToGroupTaskService.taskFromIntent(intent);
                    MdmHelper.logWarning("DFMDM", "MoveToGroupTaskReceiver:onReceive mtgTaskId = " + mtgTaskId);
                    MoveToGroupTaskService.startTaskService(appContext, task, mtgTaskId);
                }
            }
        } catch (Exception ignored) {
        }
    }
}

package com.wellavan.mdm.services;

import android.content.Context;
import android.os.Parcel;

import com.wellavan.mdm.model.Task;

import app.devicepolicy.MdmHelper;
import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports a task's status to the server (UpdateMDMTaskStatus) on a background thread. Callers
 * often change the task right after enqueueing it, so the fields are copied at call time.
 */
public class UpdateTaskStatusService {

    // One thread, so status reports reach the server in the order they were enqueued.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "UpdateTaskStatus");
        thread.setDaemon(true);
        return thread;
    });

    public static void enqueue(Context context, Task task) {
        // A parcel round trip copies every field, the status included.
        Parcel parcel = Parcel.obtain();
        task.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Task snapshot = Task.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionHelper.ServerResponse response = RequestBuilder.postUpdateTaskStatus(snapshot);
                    if (response != null && response.success && response.httpCode == HttpURLConnection.HTTP_OK
                            && response.body != null && response.body.equalsIgnoreCase("OK")) {
                        MdmHelper.logDebug("DFMDM", "UpdateTaskStatus: Success, task " + snapshot.getTaskId()
                                + " status " + snapshot.getStatus());
                    } else {
                        MdmHelper.logMessage("DFMDM", "UpdateTaskStatus: Failed, task " + snapshot.getTaskId()
                                + (response == null ? "" : " httpCode " + response.httpCode + " body " + response.body));
                    }
                } catch (Exception e) {
                    MdmHelper.logError("DFMDM", "UpdateTaskStatus: ", e);
                }
            }
        });
    }
}

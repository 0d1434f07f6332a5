package com.wellavan.mdm.services;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Base of the services queued with enqueueWork (JobIntentService's own static). Each queued
 * intent is handed to onHandleIntent, one at a time, on a background thread.
 */
public abstract class BaseIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    abstract void onHandleIntent(Intent intent);
}

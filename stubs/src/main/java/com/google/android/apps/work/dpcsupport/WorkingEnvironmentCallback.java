/*
 * Stand-in for WorkingEnvironmentCallback of Google's DPC support library
 * (com.google.android.apps.work.dpcsupport), which no package registry serves.
 * Receives the outcome of AndroidForWorkAccountSupport.ensureWorkingEnvironment on the main thread.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {

    /** Why the working environment could not be ensured. */
    public enum Error {
        /** The admin's app is neither the device owner nor the profile owner. */
        NOT_DEVICE_OR_PROFILE_OWNER
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}

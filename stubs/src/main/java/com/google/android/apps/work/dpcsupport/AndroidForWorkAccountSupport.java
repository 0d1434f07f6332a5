/*
 * Stand-in for AndroidForWorkAccountSupport of Google's DPC support library
 * (com.google.android.apps.work.dpcsupport), which no package registry serves. The real library
 * prepares Google Play for the managed device or profile and signs a managed Google Play account in
 * through Google's sign-in service. This stand-in checks that the app owns the device or profile and
 * adds the "com.google.work" account through AccountManager. Callbacks run on the main thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AndroidForWorkAccountSupport {

    private static final String WORK_ACCOUNT_TYPE = "com.google.work";

    private final Context context;
    private final ComponentName adminComponent;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AndroidForWorkAccountSupport(Context context, ComponentName adminComponent) {
        this.context = context.getApplicationContext();
        this.adminComponent = adminComponent;
    }

    /**
     * Reports success when the admin's app is the device owner or the profile owner.
     */
    public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = adminComponent.getPackageName();
        final boolean isOwner = dpm != null
                && (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isOwner) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(WorkingEnvironmentCallback.Error.NOT_DEVICE_OR_PROFILE_OWNER);
                }
            }
        });
    }

    /**
     * Adds the work account for the given auth token. The account name is derived from the token,
     * so the same token always names the same account; an account already present counts as ready.
     */
    public void addAndroidForWorkAccount(final String token, final WorkAccountAddedCallback callback) {
        if (TextUtils.isEmpty(token)) {
            postFailure(callback, WorkAccountAddedCallback.Error.EMPTY_TOKEN);
            return;
        }
        final Account account = new Account(
                UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString(), WORK_ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        boolean ready;
        try {
            ready = accountManager.addAccountExplicitly(account, token, null);
        } catch (SecurityException e) {
            ready = false;
        }
        if (!ready) {
            for (Account existing : accountManager.getAccountsByType(WORK_ACCOUNT_TYPE)) {
                if (existing.equals(account)) {
                    ready = true;
                }
            }
        }
        if (!ready) {
            postFailure(callback, WorkAccountAddedCallback.Error.FAILED_TO_ADD_ACCOUNT);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAccountReady(account, account.type);
            }
        });
    }

    private void postFailure(final WorkAccountAddedCallback callback, final WorkAccountAddedCallback.Error error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}

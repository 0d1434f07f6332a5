/*
 * Stand-in for WorkAccountAddedCallback of Google's DPC support library
 * (com.google.android.apps.work.dpcsupport), which no package registry serves.
 * Receives the outcome of AndroidForWorkAccountSupport.addAndroidForWorkAccount on the main thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {

    /** Why the work account could not be added. */
    public enum Error {
        /** No auth token was given. */
        EMPTY_TOKEN,
        /** AccountManager did not add the account. */
        FAILED_TO_ADD_ACCOUNT
    }

    public abstract void onAccountReady(Account account, String accountType);

    public abstract void onFailure(Error error);
}

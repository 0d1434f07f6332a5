/*
 * Hands delegated-admin callbacks on API 29 and up to DelegatedAdminHelper: key-alias choice uses
 * only the requesting uid, and network-log batches pass their token and count.
 */
package com.wellavan.mdm.receivers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.devicepolicy.DelegatedAdminHelper;

@TargetApi(Build.VERSION_CODES.Q)
public class DelegatedAdminReceiver extends android.app.admin.DelegatedAdminReceiver
{
    @Override
    public String onChoosePrivateKeyAlias(Context context, Intent intent, int uid, Uri uri, String alias) {
        // The requested uri and suggested alias are ignored.
        return DelegatedAdminHelper.choosePrivateKeyAlias(context, uid);
    }

    @Override
    public void onNetworkLogsAvailable(Context context, Intent intent, long batchToken, int networkLogsCount) {
        DelegatedAdminHelper.handleNetworkLogs(context, null, batchToken, networkLogsCount);
    }

}

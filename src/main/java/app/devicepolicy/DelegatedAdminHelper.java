package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.admin.ConnectEvent;
import android.app.admin.DevicePolicyManager;
import android.app.admin.DnsEvent;
import android.app.admin.NetworkEvent;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

/**
 * Work of the delegated-admin callbacks (certificate selection and network logging delegations).
 */
@TargetApi(Build.VERSION_CODES.Q)
public class DelegatedAdminHelper {

    /**
     * This app installs no key pairs, so there is no alias to hand out: null lets the user pick a
     * certificate for the requesting app.
     */
    public static String choosePrivateKeyAlias(Context context, int uid) {
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        MdmHelper.logInfo("DFMDM", "choosePrivateKeyAlias requested by "
                + (packages == null ? String.valueOf(uid) : TextUtils.join(",", packages)));
        return null;
    }

    /**
     * Retrieves the batch of network logs and logs each DNS lookup and connection. The admin is
     * null when called as a delegate. A batch that has expired gives null and is skipped.
     */
    public static void handleNetworkLogs(Context context, ComponentName admin, long batchToken, int networkLogsCount) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<NetworkEvent> events = dpm.retrieveNetworkLogs(admin, batchToken);
            if (events == null) {
                MdmHelper.logMessage("DFMDM", "Network logs batch " + batchToken + " is no longer available");
                return;
            }
            MdmHelper.logInfo("DFMDM", "Network logs batch " + batchToken + ": " + networkLogsCount + " events");
            for (NetworkEvent event : events) {
                if (event instanceof DnsEvent) {
                    DnsEvent dns = (DnsEvent) event;
                    MdmHelper.logInfo("DFMDM", "DNS " + dns.getPackageName() + " " + dns.getHostname()
                            + " -> " + dns.getInetAddresses());
                } else if (event instanceof ConnectEvent) {
                    ConnectEvent connect = (ConnectEvent) event;
                    MdmHelper.logInfo("DFMDM", "CONNECT " + connect.getPackageName() + " "
                            + connect.getInetAddress() + ":" + connect.getPort());
                }
            }
        } catch (SecurityException e) {
            MdmHelper.logError("DFMDM", "handleNetworkLogs: ", e);
        }
    }
}

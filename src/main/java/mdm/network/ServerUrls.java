/*
 * Builds each endpoint URL by appending a fixed endpoint name to the current server URL. The base
 * is read from the DeepFreezeMDM singleton on every call, so a URL stored after a redirect in
 * ConnectionHelper.doPost applies to the next request.
 */
package mdm.network;

import com.wellavan.mdm.DeepFreezeMDM;

class ServerUrls {

    static String getAfwAuthTokenUrl() {
        return getBaseUrl() + "GetAfwAuthToken";
    }

    static String getAllSetUrl() {
        return getBaseUrl() + "AllSet";
    }

    static String getEnrollDeviceUrl() {
        return getBaseUrl() + "EnrollDevice";
    }

    static String getSettingsUrl() {
        return getBaseUrl() + "GetSettings";
    }

    static String getManagedAppsUrl() {
        return getBaseUrl() + "GetManagedApps";
    }

    static String getAppPermissionsUrl() {
        return getBaseUrl() + "GetAppPermissions";
    }

    private static String getBaseUrl() {
        return DeepFreezeMDM.getInstance().getServerUrl();
    }

    static String getUpdateAppsInfoUrl() {
        return getBaseUrl() + "UpdateAppsInfo";
    }

    static String getUpdateDeviceUrl() {
        return getBaseUrl() + "UpdateDevice";
    }

    static String getUpdateAssignedAppsUrl() {
        return getBaseUrl() + "UpdateAssignedApps";
    }

    static String getUpdateLocationUrl() {
        return getBaseUrl() + "UpdateLocation";
    }

    static String getUpdatePushTokenUrl() {
        return getBaseUrl() + "UpdatePushToken";
    }

    static String getUpdateTaskStatusUrl() {
        return getBaseUrl() + "UpdateMDMTaskStatus";
    }

}

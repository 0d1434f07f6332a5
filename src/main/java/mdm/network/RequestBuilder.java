/*
 * Builds the JSON bodies for each management-server endpoint and posts them through
 * ConnectionHelper.post with a response requested. Each method follows one pattern: add
 * identifiers from the Task or its arguments, add fields for that endpoint, take the URL from
 * ServerUrls and return the ServerResponse. Any exception while building, such as a null task or a
 * JSONException from buildDeviceInfo, is logged and becomes a null return, so callers must check
 * for null before reading httpCode, success or body. Each key is added once, so accumulate acts
 * like put; adding a key again would turn its value into an array.
 */
package mdm.network;

import android.text.TextUtils;

import com.wellavan.mdm.model.Task;

import app.devicepolicy.MdmHelper;

import app.policy2.AppInfo;
import app.policy2.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

    /**
     * Takes no task; a null result means the body could not be built, while a non-null one may
     * still carry a transport failure in exception.
     */
    public static ConnectionHelper.ServerResponse postAllSet(String networkId, String deviceId,
                                                             String androidId, String imei, String wifiMAC) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {
            jsonObj.accumulate("DeviceId", deviceId);
            jsonObj.accumulate("NetworkId", networkId);
            jsonObj.accumulate("AndroidId", androidId);
            jsonObj.accumulate("IMEI", imei);
            jsonObj.accumulate("WiFiMAC", wifiMAC);
            String strUrl = ServerUrls.getAllSetUrl();
            // post never returns null, so once reached, resp is non-null even when the request
            // failed.
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "allSet: ", e);
        }

        return resp;
    }

    /**
     * Sends no TaskId, unlike postUpdateDevice; DeviceInfo is nested as an object, not as a
     * string.
     */
    public static ConnectionHelper.ServerResponse postEnrollDevice(Task task, DeviceInfo deviceInfo) {

        MdmHelper.logInfo("DFMDM", "Going to call enrollDevice api...");
        ConnectionHelper.ServerResponse resp = null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            jsonObj.accumulate("DeviceInfo", buildDeviceInfo(deviceInfo));
            resp = ConnectionHelper.post(ServerUrls.getEnrollDeviceUrl(), jsonObj.toString(), true);
            // A transport failure is logged here but still returned, exception intact, to the
            // caller.
            if (resp != null && resp.exception != null) {
                MdmHelper.logError("DFMDM", "enrollDevice: ", resp.exception);
            }

        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "enrollDevice: ", e);
        }

        return resp;
    }

    /**
     * Only the network and device IDs are sent; the reply body is returned unparsed.
     */
    public static ConnectionHelper.ServerResponse postAfwAuthToken(String networkId, String deviceId) {

        JSONObject jsonObject = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {
            MdmHelper.logInfo("DFMDM", "getAfwAuthToken: networkId = " + networkId);
            jsonObject.accumulate("NetworkId", networkId);
            jsonObject.accumulate("DeviceId", deviceId);

            String strUrl = ServerUrls.getAfwAuthTokenUrl();
            resp = ConnectionHelper.post(strUrl, jsonObject.toString(), true);

        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "Exception in getAfwAuthToken: ", e);
        }

        return resp;
    }

    /**
     * Shared by enroll and update so both endpoints get the same field set. Flags become 1 or 0,
     * e.g. a rooted device sends IsRooted 1, while IsTablet is passed as returned. A JSONException
     * propagates, so the caller sends nothing and returns null.
     */
    private static JSONObject buildDeviceInfo(DeviceInfo deviceInfo) throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.accumulate("Model", deviceInfo.getModel());
        jsonObj.accumulate("DeviceName", deviceInfo.getDeviceName());
        jsonObj.accumulate("SerialNumber", deviceInfo.getSerialNumber());
        jsonObj.accumulate("OSVersion", deviceInfo.getOsVersion());
        jsonObj.accumulate("DeviceCapacity", deviceInfo.getDeviceCapacity());
        jsonObj.accumulate("AvailableDeviceCapacity", deviceInfo.getAvailableDeviceCapacity());
        jsonObj.accumulate("BatteryLevel", deviceInfo.getBatteryLevel());
        jsonObj.accumulate("PhoneNumber", deviceInfo.getPhoneNumber());
        jsonObj.accumulate("WiFiMAC", deviceInfo.getWifiMac());
        jsonObj.accumulate("IMEI", deviceInfo.getImei());
        jsonObj.accumulate("HardwareEncrypt", deviceInfo.getHardwareEncrypt());
        jsonObj.accumulate("CellularTechnology", deviceInfo.getCellularTechnology());
        jsonObj.accumulate("SubscriberCarrierNetwork", deviceInfo.getSubscriberCarrierNetwork());
        jsonObj.accumulate("CurrentCarrierNetwork", deviceInfo.getCurrentCarrierNetwork());
        jsonObj.accumulate("IsRooted", deviceInfo.isRooted() ? 1 : 0);
        jsonObj.accumulate("VoiceRoamingEnabled", deviceInfo.isVoiceRoamingEnabled() ? 1 : 0);
        jsonObj.accumulate("DataRoamingEnabled", deviceInfo.isDataRoamingEnabled() ? 1 : 0);
        jsonObj.accumulate("HasPasscode", deviceInfo.hasPasscode() ? 1 : 0);
        jsonObj.accumulate("IsDeviceOwner", deviceInfo.isDeviceOwner() ? 1 : 0);
        jsonObj.accumulate("IsProfileOwner", deviceInfo.isProfileOwner() ? 1 : 0);
        jsonObj.accumulate("IsDoNotDisturbInEffect", deviceInfo.isDoNotDisturbInEffect() ? 1 : 0);
        jsonObj.accumulate("IsDeviceLocatorServiceEnabled", deviceInfo.isDeviceLocatorServiceEnabled() ? 1 : 0);
        jsonObj.accumulate("PersonalHotspotEnabled", deviceInfo.isPersonalHotspotEnabled() ? 1 : 0);
        jsonObj.accumulate("SSID", deviceInfo.getSsid());
        jsonObj.accumulate("PasscodeCompliant", deviceInfo.getPasscodeCompliant());
        jsonObj.accumulate("IsTablet", deviceInfo.isTablet());

        return jsonObj;
    }

    /**
     * Requests the app list for the task; the reply body is returned unparsed.
     */
    public static ConnectionHelper.ServerResponse postGetManagedApp(Task task) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {

            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            jsonObj.accumulate("TaskId", task.getTaskId());
            String strUrl = ServerUrls.getManagedAppsUrl();
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "getManagedApp: ", e);
        }
        return resp;
    }


    /**
     * Two body shapes: with no TaskId the package goes under PackageName, otherwise under AppId
     * together with TaskId. Example: TaskId "" and package "pkg" give DeviceId, NetworkId and
     * PackageName only.
     */
    public static ConnectionHelper.ServerResponse postGetManagedAppPermissions(Task task, String packageName) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {
            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            // TextUtils.isEmpty treats null and "" alike, so either one picks the PackageName
            // shape.
            if (TextUtils.isEmpty(task.getTaskId())) {
                jsonObj.accumulate("PackageName", packageName);
            } else {
                jsonObj.accumulate("AppId", packageName);
                jsonObj.accumulate("TaskId", task.getTaskId());
            }
            String strUrl = ServerUrls.getAppPermissionsUrl();
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "getManagedAppPermissions: ", e);
        }
        return resp;
    }

    /**
     * Keyed by network and task only, with no DeviceId.
     */
    public static ConnectionHelper.ServerResponse postGetSettings(String networkId, String taskId) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {
            jsonObj.accumulate("NetworkId", networkId);
            jsonObj.accumulate("TaskId", taskId);
            String strUrl = ServerUrls.getSettingsUrl();
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "getSettings: ", e);
        }
        return resp;
    }


    /**
     * A null list throws at apps.size() and yields null; an empty list sends an empty AppsInfo
     * array.
     */
    public static ConnectionHelper.ServerResponse postUpdateAppsInfo(Task task, ArrayList<AppInfo> apps) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {
            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            jsonObj.accumulate("TaskId", task.getTaskId());
            JSONArray jarray = new JSONArray();
            JSONObject jObj;
            for (int i = 0; i < apps.size(); i++) {
                jObj = new JSONObject();
                AppInfo app = apps.get(i);
                jObj.accumulate("Name", app.getAppName());
                jObj.accumulate("Identifier", app.getPackageName());
                jObj.accumulate("Version", app.getVersion());
                jObj.accumulate("AppSize", app.getAppSize());
                jObj.accumulate("AppData", app.getAppData());
                // put appends, so the array keeps the order of the apps list.
                jarray.put(jObj);
            }
            jsonObj.accumulate("AppsInfo", jarray);
            String strUrl = ServerUrls.getUpdateAppsInfoUrl();
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "ConnectionHelper.ServerResponse updateAppsInfo", e);
        }
        return resp;
    }


    /**
     * packageNames is sent as given, and action goes out as ActionType with no check on its value.
     */
    public static ConnectionHelper.ServerResponse postUpdateAssignedApps(Task task, String android_id, JSONArray packageNames, String action) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {
            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            jsonObj.accumulate("AndroidId", android_id);
            jsonObj.accumulate("ActionType", action);
            jsonObj.accumulate("PackageNames", packageNames);
            String strUrl = ServerUrls.getUpdateAssignedAppsUrl();
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "updateAssignedApps: ", e);
        }
        return resp;
    }


    /**
     * Same device payload as enrollment, plus TaskId and the device status.
     */
    public static ConnectionHelper.ServerResponse postUpdateDevice(Task task, DeviceInfo deviceInfo) {

        MdmHelper.logInfo("DFMDM", "Going to call updateDevice api...");
        ConnectionHelper.ServerResponse resp = null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            jsonObj.accumulate("TaskId", task.getTaskId());
            jsonObj.accumulate("DeviceInfo", buildDeviceInfo(deviceInfo));
            // Status sits beside DeviceInfo at the top level, not inside it.
            jsonObj.accumulate("Status", deviceInfo.getStatus());
            resp = ConnectionHelper.post(ServerUrls.getUpdateDeviceUrl(), jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "updateDevice: ", e);
        }

        return resp;
    }


    /**
     * Coordinates are sent as the strings given, with no parsing or range check.
     */
    public static ConnectionHelper.ServerResponse postUpdateLocation(Task task, String lat, String longitude) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {

            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            jsonObj.accumulate("Lat", lat);
            jsonObj.accumulate("Lang", longitude);
            String strUrl = ServerUrls.getUpdateLocationUrl();
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "updateLocation: ", e);
        }

        return resp;
    }


    /**
     * OsType is the same fixed value on every call; regID goes under RegID.
     */
    public static ConnectionHelper.ServerResponse postUpdatePushToken(Task task, String regID, String android_id) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {

            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            jsonObj.accumulate("AndroidId", android_id);
            jsonObj.accumulate("RegID", regID);
            jsonObj.accumulate("OsType", 2);
            String strUrl = ServerUrls.getUpdatePushTokenUrl();
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "updatePushToken: ", e);
        }
        return resp;
    }

    /**
     * TaskStatus and ErrorCode are taken straight from the Task with no mapping.
     */
    public static ConnectionHelper.ServerResponse postUpdateTaskStatus(Task task) {
        JSONObject jsonObj = new JSONObject();
        ConnectionHelper.ServerResponse resp = null;
        try {

            jsonObj.accumulate("DeviceId", task.getDeviceId());
            jsonObj.accumulate("TaskId", task.getTaskId());
            jsonObj.accumulate("NetworkId", task.getNetworkId());
            jsonObj.accumulate("TaskStatus", task.getStatus());
            // Task keeps no error code; TaskState's second int (0 unless set from a parcel) is sent.
            jsonObj.accumulate("ErrorCode", task.getProgress());
            String strUrl = ServerUrls.getUpdateTaskStatusUrl();
            resp = ConnectionHelper.post(strUrl, jsonObj.toString(), true);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "updateTaskStatus: ", e);
        }

        return resp;
    }
}

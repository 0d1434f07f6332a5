/*
 * Holds one device-settings payload from a server: either a Result/Message reply, or a settings
 * object whose sections are JSON strings each handed to a policy class's parse method. parseJson
 * picks between the two by whether a "Result" key is present. saveToFile stores only settings
 * payloads in a private file, and loadFromFile reads that file back through parseJson. Web clip
 * parsing takes the ids held in webClipsData and replaces them with the new ids, so
 * setWebClipsData must come before parsing for those ids to be used.
 */
package app.policy2;

import android.content.Context;
import android.text.TextUtils;

import app.devicepolicy.MdmHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettings {

    private PasscodePolicy passcode;
    private PasscodePolicy profilePasscode;
    private String message;
    private String result;
    private Restrictions restrictions;
    private Wallpaper wallpaper;
    private String taskId;
    /**
     * Web clip ids passed into WebClips.parse; null until setWebClipsData is called or a settings
     * payload with a non-empty WebClips section is parsed.
     */
    private String webClipsData = null;
    private AppInfoList apps;
    private WebClips webClips;
    private List<WifiConfig> wifiNetworks;
    private boolean trackDeviceLocation;

    public DeviceSettings() {
    }

    /**
     * Returns true only when the settings file exists and its bytes were read and passed to
     * parseJson. Bad JSON in the file still yields true, because parseJson catches JSONException
     * and records it in result and message. A missing file or an I/O error gives false.
     */
    public boolean loadFromFile(Context context) {
        File file = null;
        try {
            file = context.getFileStreamPath("dfmdm_device_settings.json");
            if (file != null && file.exists()) {
                try (InputStream is = context.openFileInput("dfmdm_device_settings.json")) {
                    byte[] buffer = new byte[64 * 1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len = -1;
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    // Decodes with the platform default charset, the same charset saveToFile's
                    // getBytes uses to write the file.
                    String data = new String(baos.toByteArray());

                    parseJson(data);
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears taskId on every call. A reply containing "Result" sets only result and message.
     * Sections absent from a settings payload keep their earlier objects, because parseSettings
     * assigns only the sections it finds. Unparseable JSON sets result to "Failed" and message to
     * the parser's error text.
     */
    public DeviceSettings parseJson(String response) {
        taskId = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (JsonHelper.hasKey(jsonObject, "Result")) {
                result = JsonHelper.getString(jsonObject, "Result");
                message = JsonHelper.getString(jsonObject, "Message");
                MdmHelper.logInfo("DFMDM - DeviceSettings",
                                  String.format("Apply Settings - Result = %s and Message = %s",
                                                result, message));
            } else {
                parseSettings(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = "Failed";
            message = e.getMessage();
        }
        return this;
    }

    private void parseSettings(JSONObject jsonObject) throws JSONException {
        String restrictionsStr = null;
        taskId = JsonHelper.getString(jsonObject, "TaskId");
        trackDeviceLocation = JsonHelper.getBoolean(jsonObject, "TrackDeviceLocation");

        // Each section is a JSON string value parsed by its own class. If a later section throws
        // JSONException, sections already parsed stay assigned.
        restrictionsStr = JsonHelper.getString(jsonObject, "Restrictions");
        if (!TextUtils.isEmpty(restrictionsStr)) {
            restrictions = new Restrictions();
            restrictions.parse(restrictionsStr);
        }

        restrictionsStr = JsonHelper.getString(jsonObject, "Passcode");
        if (!TextUtils.isEmpty(restrictionsStr)) {
            passcode = new PasscodePolicy();
            passcode.parse(restrictionsStr);
        }

        restrictionsStr = JsonHelper.getString(jsonObject, "ProfilePasscode");
        if (!TextUtils.isEmpty(restrictionsStr)) {
            profilePasscode = new PasscodePolicy();
            profilePasscode.parse(restrictionsStr);
        }

        restrictionsStr = JsonHelper.getString(jsonObject, "Apps");
        if (!TextUtils.isEmpty(restrictionsStr)) {
            apps = new AppInfoList();
            apps.parse(restrictionsStr);
        }

        restrictionsStr = JsonHelper.getString(jsonObject, "Wallpaper");
        if (!TextUtils.isEmpty(restrictionsStr)) {
            wallpaper = new Wallpaper();
            wallpaper.parse(restrictionsStr);
        }

        restrictionsStr = JsonHelper.getString(jsonObject, "WiFi");
        if (!TextUtils.isEmpty(restrictionsStr)) {
            // The WiFi value is a JSON array string. Each element is re-serialized and parsed into
            // a fresh WifiConfig, and the list is replaced as a whole.
            JSONArray array = new JSONArray(restrictionsStr);
            wifiNetworks = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject wifiObj = array.getJSONObject(i);
                WifiConfig wifi = new WifiConfig();
                wifi.parse(wifiObj.toString());
                wifiNetworks.add(wifi);
            }
        }

        restrictionsStr = JsonHelper.getString(jsonObject, "WebClips");
        // A new WebClips is created even when the section is empty, so getWebClips is non-null
        // after any settings parse; webClipsData is updated only when the section has content.
        webClips = new WebClips();

        if (!TextUtils.isEmpty(restrictionsStr)) {
            webClips.parse(restrictionsStr, webClipsData);
            webClipsData = webClips.getWebClipIds();
        }
    }

    /**
     * Result replies are not stored. Otherwise any existing file is deleted, and the re-serialized
     * JSONObject is written in MODE_PRIVATE, so key order and spacing may differ from the
     * response. JSON and I/O errors are logged and not rethrown.
     */
    public void saveToFile(Context context, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (JsonHelper.hasKey(jsonObject, "Result")) {
                return;
            }

            File file = null;
            file = context.getFileStreamPath("dfmdm_device_settings.json");
            if (file != null && file.exists()) {
                context.deleteFile("dfmdm_device_settings.json");
            }
            FileOutputStream fos = context.openFileOutput("dfmdm_device_settings.json",
                                                          Context.MODE_PRIVATE);
            fos.write(jsonObject.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (JSONException e) {
            MdmHelper.logError("DFMDM", e.getMessage(), e);
        } catch (FileNotFoundException e) {
            MdmHelper.logError("DFMDM", e.getMessage(), e);
        } catch (IOException e) {
            MdmHelper.logError("DFMDM", e.getMessage(), e);
        }
    }

    public PasscodePolicy getPasscode() {
        return passcode;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }

    public AppInfoList getApps() {
        return apps;
    }

    public PasscodePolicy getProfilePasscode() {
        return profilePasscode;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    public Wallpaper getWallpaper() {
        return wallpaper;
    }

    public WebClips getWebClips() {
        return webClips;
    }

    public List<WifiConfig> getWifiNetworks() {
        return wifiNetworks;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Call before parseJson so the ids given here reach WebClips.parse.
     */
    public void setWebClipsData(String webClipsData) {
        this.webClipsData = webClipsData;
    }

    public boolean isTrackDeviceLocation() {
        return trackDeviceLocation;
    }
}

/*
 * Parses one Wi-Fi network entry from JSON into the SSID, encryption type, password, hidden flag
 * and six proxy strings. parse is package-private, so code outside app.policy2 reads results only
 * through the getters. Key names mix case: "ssid" and "pwd" are lowercase while the rest are
 * capitalized, and the proxy address comes from "ProxyURL".
 */
package app.policy2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Wi-Fi network setting plus proxy fields. Only ssid, encryption type, password and hidden
 * have getters.
 */
public class WifiConfig {
    private String ssid;
    private String encryptionType;
    private String password;
    private boolean hidden;
    private String proxyType;
    private String proxyServer;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyUrl;

    void parse(String jsonMessage) {
        if (jsonMessage == null) return;

        try {
            JSONObject json = new JSONObject(jsonMessage);
            ssid = JsonHelper.getString(json, "ssid");
            encryptionType = JsonHelper.getString(json, "EncryptionType");
            // The password comes from the short key "pwd", not "Password".
            password = JsonHelper.getString(json, "pwd");
            hidden = JsonHelper.getBoolean(json, "IsHidden");
            proxyType = JsonHelper.getString(json, "ProxyType");
            proxyServer = JsonHelper.getString(json, "ProxyServer");
            proxyPort = JsonHelper.getString(json, "ProxyPort");
            proxyUsername = JsonHelper.getString(json, "ProxyUsername");
            proxyPassword = JsonHelper.getString(json, "ProxyPassword");
            proxyUrl = JsonHelper.getString(json, "ProxyURL");
        } catch (JSONException e) {
            // On a JSONException, fields assigned before the failing key keep their new values and
            // the rest keep their earlier ones.
            e.printStackTrace();
        }
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public String getPassword() {
        return password;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isHidden() {
        return hidden;
    }
}

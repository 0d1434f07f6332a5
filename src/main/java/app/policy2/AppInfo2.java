/*
 * Holds one app entry from a JSON policy message: parse reads the package name, logo URL, display
 * name and three integer fields, then resets the selected, pending and removed flags to false.
 * AppInfoList creates one per array element and calls parse with that element's text. Afterwards
 * only removed changes through a setter, while selected is a public field that callers set
 * directly.
 */
package app.policy2;

import android.text.TextUtils;

import app.devicepolicy.MdmHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo2 {
    private String packageName;
    private String logoUrl;
    private String name;

    private int install;
    private int autoInstall;
    private int type;
    private boolean pending;
    private boolean removed;

    public boolean selected;

    public void parse(String jsonMessage) {
        if (jsonMessage == null) return;

        try {
            JSONObject json = new JSONObject(jsonMessage);
            packageName = JsonHelper.getString(json, "PackageName");
            // Strips the "app:" marker, so "app:com.example.mail" becomes "com.example.mail". The
            // empty check keeps startsWith from running on a null name.
            if (!TextUtils.isEmpty(packageName) && packageName.startsWith("app:")) {
                packageName = packageName.replace("app:", "");
            }
            logoUrl = JsonHelper.getString(json, "LogoUrl");
            name = JsonHelper.getString(json, "Name");
            install = JsonHelper.getInt(json, "Install");
            autoInstall = JsonHelper.getInt(json, "AutoInstall");
            type = JsonHelper.getInt(json, "Type");
            // Reset here so that a successful reparse drops flags left over from earlier use.
            selected = false;
            pending = false;
            removed = false;
        } catch (JSONException e) {
            MdmHelper.logError("DFMDM", "JSONException", e);
        }
    }

    public int getAutoInstall() {
        return autoInstall;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isRemoved() {
        return removed;
    }

    public int getInstall() {
        return install;
    }

    public int getType() {
        return type;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}

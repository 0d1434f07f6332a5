/*
 * Turns a JSON array of app entries into a list of AppInfo2, each parsed from its own element's
 * text, and keeps the original text for getRawJson.
 */
package app.policy2;

import android.text.TextUtils;

import app.devicepolicy.MdmHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoList {
    private ArrayList<AppInfo2> apps;
    private String rawJson;

    public void parse(String jsonMessage) {
        // The list is replaced before the empty check, so null or empty input yields an empty list
        // while rawJson keeps its earlier value.
        apps = new ArrayList<>();
        if (TextUtils.isEmpty(jsonMessage)) return;

        rawJson = jsonMessage;
        try {
            JSONArray jsonArray = new JSONArray(jsonMessage);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject json = jsonArray.getJSONObject(i);
                AppInfo2 appInfo = new AppInfo2();
                appInfo.parse(json.toString());
                apps.add(appInfo);
            }
        } catch (JSONException e) {
            // A malformed element ends the loop, and entries parsed before it stay in the list.
            MdmHelper.logError("DFMDM", "JSONException", e);
        }
    }

    public String getRawJson() {
        return rawJson;
    }

    public ArrayList<AppInfo2> getApps() {
        return apps;
    }
}

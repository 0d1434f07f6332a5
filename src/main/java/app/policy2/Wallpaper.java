/*
 * Reads the home and lock-screen image strings and a flag saying whether one image serves both.
 * parse is package-private, so only code in app.policy2 fills these fields.
 */
package app.policy2;

import app.devicepolicy.MdmHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallpaper {
    private String homeImage;
    private String lockImage;
    private boolean useSameImageForBoth;

    void parse(String jsonMessage) {
        if (jsonMessage == null) return;
        try {
            JSONObject json = new JSONObject(jsonMessage);
            homeImage = JsonHelper.getString(json, "Home");
            lockImage = JsonHelper.getString(json, "Lock");
            useSameImageForBoth = JsonHelper.getBoolean(json, "UseSameImageForBoth");
        } catch (JSONException e) {
            // Only the exception message is logged, not the stack trace, and fields read before
            // the failure keep their values.
            MdmHelper.logMessage("DFMDM", "Wallpaper::parse - " + e.getMessage());
        }
    }

    public String getHomeImage() {
        return homeImage;
    }

    public String getLockImage() {
        return lockImage;
    }

    public boolean isUseSameImageForBoth() {
        return useSameImageForBoth;
    }
}

/*
 * Represents one web shortcut from the policy. parse reads it from JSON, toJson writes the same
 * seven keys back so the object can be stored and parsed again, and setDeletedByUserIfRemovable
 * records a user's removal. Until parse assigns them, id is -1 and the strings are empty. WebClips
 * builds these objects from the policy array and serializes them through toJson.
 */
package app.policy2;

import app.devicepolicy.MdmHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WebClip {
    private String icon = "";
    private int id = -1;
    private String label = "";
    private String url = "";
    private boolean showFullScreen = false;
    private boolean removable = false;
    private boolean deletedByUser = false;

    /**
     * Two clips are equal when their ids match, whatever their label, URL or flags, so
     * List.contains and List.remove on WebClip lists match by id.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof WebClip)) return false;

        WebClip otherWebClip = (WebClip) other;
        if (otherWebClip.id != this.id ) return false;

        return true;
    }

    public void parse(String jsonMessage) {
        if (jsonMessage == null) return;

        try {
            JSONObject json = new JSONObject(jsonMessage);
            id = JsonHelper.getInt(json, "Id");
            label = JsonHelper.getString(json, "Label");
            url = JsonHelper.getString(json, "URL");
            icon = JsonHelper.getString(json, "Icon");
            showFullScreen = JsonHelper.getBoolean(json, "ShowFullScreen");
            removable = JsonHelper.getBoolean(json, "IsRemovable");
            deletedByUser = JsonHelper.getBoolean(json, "IsDeletedByUser");
        } catch (JSONException e) {
            MdmHelper.logError("DFMDM - WebClip", "JSONException", e);
        }
    }

    /**
     * Changes deletedByUser only for removable clips and returns removable, so a false result
     * tells the caller the request was ignored. Example: removable is false and deleted is true,
     * so the flag stays unchanged and the method returns false.
     */
    public boolean setDeletedByUserIfRemovable(boolean deleted) {
        if (removable) {
            deletedByUser = deleted;
        }
        return removable;
    }

    /**
     * Uses the same key names parse reads, so toJson followed by parse reproduces every field. It
     * returns null if a put fails.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", id);
            json.put("Label", label);
            json.put("URL", url);
            json.put("Icon", icon);
            json.put("ShowFullScreen", showFullScreen);
            json.put("IsRemovable", removable);
            json.put("IsDeletedByUser", deletedByUser);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDeletedByUser() {
        return deletedByUser;
    }

    public boolean isShowFullScreen() {
        return showFullScreen;
    }

    public boolean isRemovable() {
        return removable;
    }
}

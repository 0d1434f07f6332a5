/*
 * Keeps the policy's web clips together with a comma-separated list of ids the user has deleted.
 * parse builds WebClip objects from a JSON array, marks removable clips whose id is in that list
 * as deleted, and then prunes ids that no longer appear in the policy. getWebClipIds returns the
 * pruned list for storage. getVisibleWebClips hides deleted clips, while getJson serializes every
 * clip, deleted ones included.
 */
package app.policy2;

import android.text.TextUtils;

import app.devicepolicy.MdmHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebClips {
    private ArrayList<WebClip> webClips;
    private String webClipIds;

    public WebClips() {
        webClips = new ArrayList<>();
        webClipIds = "";
    }

    public String getJson() {
        return buildJson();
    }

    /**
     * An empty or null list gives "[]", so the text always parses as a JSON array.
     */
    private String buildJson() {
        String webClipJson = "[]";
        if (webClips != null && webClips.size() > 0) {
            JSONArray webClipArray = new JSONArray();
            for (WebClip webClip : webClips) {
                webClipArray.put(webClip.toJson());
            }
            webClipJson = webClipArray.toString();
        }
        return webClipJson;
    }

    /**
     * Empty text clears the deleted-id list and leaves the clip list as it was. Parsed clips are
     * appended to the existing list, which this method does not clear.
     */
    public void parse(String jsonMessage, String webClipIds) {
        if (TextUtils.isEmpty(jsonMessage)) {
            this.webClipIds = "";
            return;
        }

        try {
            // Stored before parsing, so malformed JSON keeps the caller's ids unpruned.
            this.webClipIds = webClipIds;
            List<String> deletedWebClipIds = MdmHelper.splitCsv(webClipIds);
            JSONArray json = new JSONArray(jsonMessage);
            List<String> updatedWebClipIds = new ArrayList<String>();

            for (int i = 0; i < json.length(); ++i) {
                JSONObject webClipObj = json.getJSONObject(i);
                WebClip webClip = new WebClip();
                webClip.parse(webClipObj.toString());
                String id = String.valueOf(webClip.getId());
                updatedWebClipIds.add(id);
                // A clip the server already marks as deleted stays deleted. Only the other clips
                // are checked against the local list, and a non-removable clip ignores that list.
                if (!webClip.isDeletedByUser()) {
                    boolean isDeletedByUser = deletedWebClipIds != null && deletedWebClipIds.contains(id);
                    webClip.setDeletedByUserIfRemovable(isDeletedByUser);
                }
                webClips.add(webClip);
            }

            // forget deleted ids of web clips that are no longer in the policy
            if (deletedWebClipIds != null) {
                boolean hasRemovedItems = false;
                List<String> newDeletedWebClipIds = new ArrayList<>();
                // The removals work on a copy, so they do not disturb the loop over
                // deletedWebClipIds. Example: ids "3,7" with policy clips 3 and 5 leaves "3".
                if (deletedWebClipIds.size() > 0) newDeletedWebClipIds.addAll(deletedWebClipIds);
                for (String id : deletedWebClipIds) {
                    if (!updatedWebClipIds.contains(id)) {
                        newDeletedWebClipIds.remove(id);
                        hasRemovedItems = true;
                    }
                }
                // The string is rewritten only when something was pruned; otherwise the caller's
                // string is kept as it was given.
                if (hasRemovedItems)
                    this.webClipIds = TextUtils.join(",", newDeletedWebClipIds);
            }
        } catch (JSONException e) {
            MdmHelper.logError("DFMDM - WebClips", "JSONException", e);
        }
    }

    public ArrayList<WebClip> getVisibleWebClips() {
        ArrayList<WebClip> visibles = new ArrayList<>();
        for (WebClip webClip : webClips) {
            if (!webClip.isDeletedByUser())
                visibles.add(webClip);
        }
        return visibles;
    }

    /**
     * Stores the given list itself, so later parse calls add to the caller's list.
     */
    public WebClips(ArrayList<WebClip> webClips, String webClipIds) {
        this.webClips = webClips;
        this.webClipIds = webClipIds;
    }

    public String getWebClipIds() {
        return webClipIds;
    }

    public ArrayList<WebClip> getWebClips() {
        return webClips;
    }
}

package app.policy2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One runtime permission of a managed app and the grant state the policy sets for it. The state
 * uses DevicePolicyManager's values: 0 default (the user decides), 1 granted, 2 denied.
 */
public class AppPermission {
    private String name;
    private int grantState;

    /**
     * Reads "Name" and "GrantState". A JSONException leaves the fields read so far updated.
     */
    void parse(JSONObject json) throws JSONException {
        name = JsonHelper.getString(json, "Name");
        grantState = JsonHelper.getInt(json, "GrantState");
    }

    public String getName() {
        return name;
    }

    public int getGrantState() {
        return grantState;
    }
}

/*
 * Parses one app's permission set: the package name with any "app:" marker removed, and each
 * element of the "Permissions" array, which is passed to AppPermission.parse as a JSONObject
 * rather than as text.
 */
package app.policy2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissions {
    private String packageName;
    private List<AppPermission> permissions;

    public void parse(String jsonMessage) {
        if (jsonMessage == null) return;
        try {
            JSONObject json = new JSONObject(jsonMessage);
            packageName = JsonHelper.getString(json, "PackageName");
            if (!TextUtils.isEmpty(packageName) && packageName.startsWith("app:")) {
                packageName = packageName.replace("app:", "");
            }
            // Without this key, permissions stays null or keeps a list from an earlier parse, so
            // callers must handle null rather than expect an empty list.
            if (json.has("Permissions")) {
                JSONArray perms = json.getJSONArray("Permissions");
                permissions = new ArrayList<>();
                for (int i = 0; i < perms.length(); ++i) {
                    AppPermission permission = new AppPermission();
                    permission.parse(perms.getJSONObject(i));
                    permissions.add(permission);
                }
            }
        } catch (JSONException e) {
            // An error partway through the array leaves permissions holding the elements parsed
            // before it.
            e.printStackTrace();
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public List<AppPermission> getPermissions() {
        return permissions;
    }
}

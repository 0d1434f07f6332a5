package app.policy2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one key of a JSON object with a default for a missing or null key: "" for strings, 0 for
 * ints and false for booleans. Nested objects and arrays come back as their JSON text.
 */
public class JsonHelper {

    /**
     * Throws JSONException only when the key is present but its value cannot be read.
     */
    public static String getString(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) return "";
        return String.valueOf(json.get(key));
    }

    /**
     * Like getString but never throws and never returns null.
     */
    public static String getField(JSONObject json, String key) {
        if (json == null || json.isNull(key)) return "";
        return String.valueOf(json.opt(key));
    }

    /**
     * A present value that is not a number, such as "abc", throws JSONException.
     */
    public static int getInt(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) return 0;
        return json.getInt(key);
    }

    /**
     * Accepts true/false and the strings "true"/"false" in any case; other values throw
     * JSONException.
     */
    public static boolean getBoolean(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) return false;
        return json.getBoolean(key);
    }

    public static boolean hasKey(JSONObject json, String key) {
        return json.has(key);
    }
}

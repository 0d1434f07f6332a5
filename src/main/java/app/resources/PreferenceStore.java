package app.resources;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives direct access to the app's one preferences file, the same "com.wellavan.mdm" file that
 * app.devicepolicy.SettingsStore wraps.
 */
public class PreferenceStore {

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("com.wellavan.mdm", Context.MODE_PRIVATE);
    }
}

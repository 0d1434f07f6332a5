/*
 * Sets up the managed profile this app owns and reads an identifier from a content provider.
 * setupProfile names the profile before enabling it, acting as the admin component from
 * DeepFreezeAdminReceiver. getAndroidId returns null instead of throwing on any failure, including
 * a null cursor.
 */
package app.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.wellavan.mdm.R;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;

public class ProfileUtils {

    public static void setupProfile(Context context) {
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName admin = DeepFreezeAdminReceiver.getAdminComponent(context);
        // The name is set before the profile is enabled, so the profile never appears without it.
        devicePolicyManager.setProfileName(admin, context.getString(R.string.profile_name));
        devicePolicyManager.setProfileEnabled(admin);
    }

    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            final String ANDROID_ID_COLUMN_NAME = "android_id";
            final Uri SERVICES_AUTHORITY_URI = Uri.parse("content://com.google.android.gsf.gservices");

            final String[] columnsToExtract = new String[]{ANDROID_ID_COLUMN_NAME};
            final Cursor cursor = context.getContentResolver()
                    .query(SERVICES_AUTHORITY_URI, null, null, columnsToExtract, null);

            // Only the first row is read, and it must have at least two columns because the value
            // sits in the second. For example, a stored "255" becomes "ff", while a non-numeric
            // value leaves the result null.
            if (cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                try {
                    // Returning the android id value in hexadecimal.

                    androidId = Long.toHexString(Long.parseLong(cursor.getString(1)));
                } catch (NumberFormatException ignored) {}
            }
            cursor.close();
        } catch (Exception ignored) {}
        return androidId;
    }
}

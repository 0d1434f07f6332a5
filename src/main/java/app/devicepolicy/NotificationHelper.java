/*
 * Returns NotificationCompat builders bound to a channel id. On O and later, it first registers
 * the channel, which those releases require before notifications can be posted. An empty
 * description falls back to a string resource. The default variant uses a fixed channel id with an
 * empty description.
 */
package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.wellavan.mdm.R;

public class NotificationHelper {
    @TargetApi(VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String channelId, String description) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (TextUtils.isEmpty(description)) {
            description = context.getString(R.string.push_notif);
        }
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_DEFAULT);
        // Although the channel is constructed with DEFAULT, it is lowered to LOW before
        // registration, so it is created with LOW importance.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static NotificationCompat.Builder buildNotification(
            Context context, String channelId, String channelDescription) {
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            createNotificationChannel(context, channelId, channelDescription);
        }

        // Below O the builder keeps the channel id but the platform does not use it.
        return new NotificationCompat.Builder(context, channelId);
    }

    public static NotificationCompat.Builder buildDefaultNotification(Context context) {
        String channelId = "default_dfmdm_channel";
        // The empty text makes createNotificationChannel use the string resource as the channel
        // name.
        String channelDescription = "";
        return buildNotification(context, channelId, channelDescription);
    }
}

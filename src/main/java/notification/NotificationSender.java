package notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.devicepolicy.MdmHelper;

/**
 * Posts a message notification on the default channel. Tapping it starts the given activity
 * intent. Every message gets its own id, so a new message does not replace an earlier one.
 */
public class NotificationSender {

    private final Context context;

    public NotificationSender(Context context) {
        this.context = context;
    }

    public void send(String title, String message, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // The id is also the request code, so each message keeps its own intent extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);
        NotificationCompat.Builder builder = MdmHelper.buildMessageNotification(context, title, message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}

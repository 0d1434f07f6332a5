package notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.wellavan.mdm.R;

import app.devicepolicy.NotificationHelper;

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
        if (manager == null) {
            return;
        }
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // The id is also the request code, so each message keeps its own intent extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);
        NotificationCompat.Builder builder = NotificationHelper.buildDefaultNotification(context)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setColor(ContextCompat.getColor(context, R.color.notification_bg_color))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}

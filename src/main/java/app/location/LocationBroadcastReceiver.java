/*
 * Uses a repeating wake-up alarm to retry registering the shared GpsListener until it succeeds.
 * start stores the context and listener in static fields and arms an alarm 30 seconds out that
 * repeats every 15 minutes; each delivery calls startUpdates, and once that returns true the alarm
 * is cancelled.
 */
package app.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.devicepolicy.MdmHelper;

public class LocationBroadcastReceiver extends BroadcastReceiver {
    private static long initialDelayMs     = 30 * 1000;
    // Static: the alarm reaches a receiver instance the system creates, not the one start was called on.
    private static Context     context            = null;
    private static GpsListener listener           = null;

    /**
     * Cancelling first replaces any earlier alarm with the same intent and request code, so
     * repeated starts keep one alarm; with initial false it only cancels. Returns false if
     * anything throws.
     */
    private synchronized boolean scheduleAlarm(boolean initial) {
        boolean result = false;
        try {
            Intent intent = new Intent(context, LocationBroadcastReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? PendingIntent.FLAG_IMMUTABLE: 0);
            
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            
            if (initial) {
                long startTm = System.currentTimeMillis();
                am.setRepeating(AlarmManager.RTC_WAKEUP, startTm + initialDelayMs, 900000L, pi);
            }
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    public synchronized boolean start(Context context, GpsListener listener) {
        boolean result = false;
        this.context = context;
        this.listener = listener;
        result = scheduleAlarm(true);
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MdmHelper.logDebug("DFMDM","LocationBroadcastReceiver:onReceive");
        // Does nothing while the static listener is unset, such as before start has run in this
        // process.
        if (listener != null) {
            if (listener.startUpdates()) {
                scheduleAlarm(false);
            }
        }
    }
}

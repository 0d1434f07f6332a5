/*
 * Shows a message activity over the lock screen, with title, text and a type read from intent
 * extras; OK starts TaskService and closes the task. For type 13, each resume schedules a one-shot
 * alarm two seconds ahead that fires PasswordComplianceReceiver, and each pause cancels it. The
 * receiver closes the box through a static reference set in onCreate and cleared in onDestroy, and
 * cancels notification 13, once the password is set and sufficient; it does not reschedule, so
 * each resume gives one check.
 */
package com.wellavan.mdm.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.devicepolicy.MdmHelper;
import com.wellavan.mdm.DeepFreezeMDM;
import com.wellavan.mdm.R;
import com.wellavan.mdm.admin.PasswordCompliance;
import com.wellavan.mdm.services.TaskService;

public class MessageBox extends Activity implements View.OnClickListener {

    /**
     * Defaults to 12 when the extra is absent; only 13 enables the compliance alarm.
     */
    private int messageType = 12;

    /**
     * Same receiver, action, request code 9876 and flags every time, so the PendingIntent passed
     * to cancel matches the one scheduled. FLAG_IMMUTABLE is only added on API 23 or later.
     */
    private PendingIntent createCheckIntent(Context context) {
        Intent intent = new Intent(context, PasswordComplianceReceiver.class);
        intent.setAction("password_compliance_check_action");
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 9876, intent, flags);
    }
    public void cancelCheckAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(createCheckIntent(context));
    }
    public void scheduleCheckAlarm(Context context, long timerIntervalMillis) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        // Elapsed-realtime wakeup counts time in sleep and can wake the device; on API 19 and
        // later set is inexact, so the two seconds is a minimum.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + timerIntervalMillis,
                createCheckIntent(context));
    }

    public static class PasswordComplianceReceiver extends BroadcastReceiver {

        // the visible message box, set in onCreate and cleared in onDestroy
        static MessageBox activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    Context appContext = context.getApplicationContext();

                    // When either check fails nothing happens, and the box stays up until OK is
                    // pressed.
                    if (PasswordCompliance.isPasswordSet(appContext) && PasswordCompliance.isPasswordSufficient(appContext) ) {
                        // close message box
                        if (activity != null) activity.finishAndRemoveTask();

                        // close notification
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(13);
                    }
                }
                catch(Exception e) {
                    MdmHelper.logError("DFMDM","PasswordCompilinaceCheckReceiver::onReceive ",e);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Tapping OK starts TaskService with an empty string, then closes the whole task, not just
        // this activity.
        TaskService.startTaskService(getApplicationContext(), "");
        finishAndRemoveTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on and shows the box over the lock screen, turning the screen on if
        // needed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        setContentView(R.layout.message_box);
        // Set before reading extras so the receiver can reach this box as soon as it exists.
        PasswordComplianceReceiver.activity = this;

        TextView title = (TextView)findViewById(R.id.tvTitle);
        TextView desc = (TextView)findViewById(R.id.tvDesc);
        Button ok = (Button)findViewById(R.id.btnOk);

        // A missing intent or any failure while reading extras closes the box at once.
        if (getIntent() != null) {
            try {
                String theTitle = getIntent().getStringExtra("com.wellavan.mdm.activities.extra.MsgTitle");
                String theDesc = getIntent().getStringExtra("com.wellavan.mdm.activities.extra.Msg");
                messageType = getIntent().getIntExtra("com.wellavan.mdm.activities.extra.NotifId", 12);
                desc.setText(theDesc);
                title.setText(theTitle);

                ok.setOnClickListener(this);
                // With outside touches and back both ignored, only OK or the receiver can close
                // the box.
                setFinishOnTouchOutside(false);
            } catch (Exception e) {
                finishAndRemoveTask();
            }
        }
        else {
            finishAndRemoveTask();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points at this instance, so a newer box that replaced it stays
        // reachable.
        if (PasswordComplianceReceiver.activity == this) PasswordComplianceReceiver.activity = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The app-wide initialized flag is false while the box is paused and true again on resume.
        DeepFreezeMDM.getInstance().setInitialized(false);

        // Cancelling on pause means the check runs only while the box is in the foreground.
        if (messageType == 13) {
            cancelCheckAlarm(getApplicationContext());
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        DeepFreezeMDM.getInstance().setInitialized(true);

        if (messageType == 13) {
            scheduleCheckAlarm(getApplicationContext(), 2000);
        }
    }
}

package com.wellavan.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import app.devicepolicy.SettingsStore;
import server.MdmStandInServer;

/**
 * Does the host's part for the tests: the Android system's (start the services that were started, hand
 * JobScheduler work to its JobIntentService, run WorkManager work, deliver what the looper holds) and the
 * MDM server's (the stand-in in stubs/server). Nothing of the app is called here but its entry points.
 */
public final class AppHost {
    /** JobScheduler keeps each enqueued work item, as the system does, so the host can deliver it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false, minSdk = Build.VERSION_CODES.O)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> WORK = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (WORK) {
                WORK.add(new Object[]{job.getService(), work.getIntent()});
            }
            return super.enqueue(job, work);
        }
    }

    public static MdmStandInServer server;

    private AppHost() {
    }

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * What the system does for the app's process and Robolectric leaves out: the manifest's content providers
     * (Firebase, WorkManager's startup), the sticky battery broadcast every device has and a validated network.
     * WorkManager then runs its work on the main thread. Each test is a fresh process, so the app's cached server
     * URL starts empty, no installation id is cached, TaskService holds no GPS listener yet and
     * LocalBroadcastManager has no instance bound to an earlier test's main looper.
     */
    public static void boot() throws Exception {
        Application app = app();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.wellavan.mdm.firebaseinitprovider");
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
        // A device on a validated Wi-Fi network (WorkManager's CONNECTED constraint needs it validated).
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Field url = DeepFreezeMDM.class.getDeclaredField("serverUrl");
        url.setAccessible(true);
        url.set(null, "");
        Field gps = com.wellavan.mdm.services.TaskService.class.getDeclaredField("gpsListener");
        gps.setAccessible(true);
        gps.set(null, null);
        Field installId = app.devicepolicy.InstallationId.class.getDeclaredField("cachedInstallId");
        installId.setAccessible(true);
        installId.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        syncWorkManager();
        dropManifestCopies();
    }

    /**
     * Robolectric registers an instance of each manifest receiver and hands an explicit broadcast (an alarm's, the
     * app's own) to every registered instance of the named class; the system hands it to the manifest component
     * alone. Where DeepFreezeMDM registers the same class at run time, Robolectric's earlier instance is dropped,
     * so the app gets each broadcast once, as on a device.
     */
    private static void dropManifestCopies() {
        Map<Class<?>, BroadcastReceiver> latest = new HashMap<>();
        List<ShadowApplication.Wrapper> registered = shadowOf(app()).getRegisteredReceivers();
        List<BroadcastReceiver> copies = new ArrayList<>();
        for (int i = registered.size() - 1; i >= 0; i--) {
            BroadcastReceiver receiver = registered.get(i).broadcastReceiver;
            BroadcastReceiver kept = latest.putIfAbsent(receiver.getClass(), receiver);
            if (kept != null && kept != receiver && !copies.contains(receiver)) copies.add(receiver);
        }
        for (BroadcastReceiver copy : copies) app().unregisterReceiver(copy);
    }

    /** Boots, then starts the stand-in server and points the app's server and reachability settings at it. */
    public static MdmStandInServer startServer() throws Exception {
        boot();
        server = new MdmStandInServer(0).start();
        SettingsStore settings = new SettingsStore(app());
        settings.setServerUrl(server.baseUrl());
        settings.saveString("ReachabilityUrl", server.baseUrl().replace("/Api/", "/GetApiUrl"));
        return server;
    }

    public static void stopServer() {
        FirebaseApp.clearInstancesForTest();
        if (server != null) server.stop();
        server = null;
        ALARMS_DUE.clear();
        synchronized (JobQueue.WORK) {
            JobQueue.WORK.clear();
        }
    }

    /**
     * WorkManager's tasks run on the test's main thread, in order: at once when asked there, else at the looper's
     * next idle (two threads running them at once could each hold a lock the other's task needs).
     */
    public static void syncWorkManager() {
        Context context = app();
        Handler main = new Handler(Looper.getMainLooper());
        Executor sync = task -> {
            if (Looper.myLooper() == Looper.getMainLooper()) task.run();
            else main.post(task);
        };
        Configuration cfg = new Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, cfg, new WorkManagerTaskExecutor(sync), true));
    }

    /** One round of the system's work: looper, started services, enqueued jobs. Returns whether anything ran. */
    public static boolean step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        boolean ran = false;
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ran = true) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
        while (true) {
            Object[] work;
            synchronized (JobQueue.WORK) {
                if (JobQueue.WORK.isEmpty()) break;
                work = JobQueue.WORK.remove(0);
            }
            Class<?> cls = Class.forName(((ComponentName) work[0]).getClassName());
            Service service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
            Method handle = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, (Intent) work[1]);
            ran = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** Runs the system's work until the condition holds (the app's own threads run meanwhile). */
    public static void runUntil(BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            if (!step()) Thread.sleep(20);
        }
    }

    /**
     * As runUntil, but whenever the app is idle the device's clock moves on by clockStep, so that alarms and
     * delayed WorkManager work come due as they would while the device waits.
     */
    public static void runUntil(BooleanSupplier done, long timeoutMs, Duration clockStep) throws Exception {
        long end = System.nanoTime() / 1_000_000 + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() / 1_000_000 > end) throw new AssertionError("timed out waiting for the app");
            if (step()) continue;
            fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            if (!fireDueAlarms()) Thread.sleep(20);
        }
    }

    /** When each alarm the app set comes due by the device's clock (SystemClock.elapsedRealtime). */
    private static final Map<ShadowAlarmManager.ScheduledAlarm, Long> ALARMS_DUE = new IdentityHashMap<>();

    /**
     * Fires the app's alarms that are due, as the system does. Robolectric's clock moves only with the looper
     * while the app's wall clock (System.currentTimeMillis) is the real one, so an RTC alarm is placed on the
     * device's clock when first seen: due after the time its trigger lay ahead of the wall clock then.
     */
    public static boolean fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        long now = SystemClock.elapsedRealtime();
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long due = ALARMS_DUE.computeIfAbsent(alarm,
                    a -> rtc ? now + a.triggerAtTime - System.currentTimeMillis() : a.triggerAtTime);
            if (due <= now) {
                ALARMS_DUE.remove(alarm);
                alarms.fireAlarm(alarm);
                fired = true;
            }
        }
        return fired;
    }

    /** Another app's content provider that the app only reads from. */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Google Play services on the device: its Gservices provider answers the device's Android id. */
    public static class GServices extends ReadOnlyProvider {
        public static final String ANDROID_ID = "4096000000001234";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            for (String key : args == null ? new String[0] : args) {
                if ("android_id".equals(key)) cursor.addRow(new Object[]{key, ANDROID_ID});
            }
            return cursor;
        }
    }

    /** Google Play services is on the device and has checked in: it tells its observers the id is there. */
    public static void installGoogleServices() throws Exception {
        Robolectric.setupContentProvider(GServices.class, "com.google.android.gsf.gservices");
        app().getContentResolver().notifyChange(Uri.parse("content://com.google.android.gsf.gservices"), null);
        step();
    }

    /** The next activity the app started, created and resumed as the system would. */
    public static <T extends Activity> ActivityController<T> launchNext(Class<T> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }
}

package com.wellavan.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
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
     * WorkManager then runs work on the calling thread. Each test is a fresh process, so the app's cached server
     * URL starts empty and LocalBroadcastManager has no instance bound to an earlier test's main looper.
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

    /** Boots, then starts the stand-in server and points the app's server setting at it. */
    public static MdmStandInServer startServer() throws Exception {
        boot();
        server = new MdmStandInServer(0).start();
        new SettingsStore(app()).setServerUrl(server.baseUrl());
        return server;
    }

    public static void stopServer() {
        FirebaseApp.clearInstancesForTest();
        if (server != null) server.stop();
        server = null;
        synchronized (JobQueue.WORK) {
            JobQueue.WORK.clear();
        }
    }

    public static void syncWorkManager() {
        Context context = app();
        Executor sync = Runnable::run;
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

    /** The next activity the app started, created and resumed as the system would. */
    public static <T extends Activity> ActivityController<T> launchNext(Class<T> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }
}

/*
 * Robolectric tests of the app's launcher entry. launch() resolves the launch intent the package
 * manager gives for the package, checks that it names LaunchActivity, and builds that activity
 * through setup so its routing runs. Each test first sets owner state on the shadow
 * DevicePolicyManager, then launches and checks where control went: to EnrollmentActivity on a
 * fresh device, to MainActivity when this app's admin receiver is device owner, or to a cancelled
 * result with a toast when another package owns the device. The last test starts LaunchActivity as
 * the setup wizard does and checks that the enrollment result still reaches it after recreation.
 */
package com.wellavan.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.wellavan.mdm.activities.EnrollmentActivity;
import com.wellavan.mdm.activities.MainActivity;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J1: the launcher intent from the manifest opens LaunchActivity, which routes by owner state. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {
    /**
     * The intent is resolved the way the system resolves a launcher tap, so moving the launcher
     * entry away from LaunchActivity fails here before any routing is checked; setup() then runs
     * create, start and resume.
     */
    static ActivityController<LaunchActivity> launch() {
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage("com.wellavan.mdm");
        assertNotNull("no launcher activity in the manifest", launcher);
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
    }

    @Test
    public void freshDeviceOpensEnrollmentFromTheStartedApp() {
        // The route must run inside the started app: the application the host exposes and the
        // app's singleton have to be one object.
        assertSame(DeepFreezeMDM.getInstance(), AppHost.app());
        // LaunchActivity only routes and finishes itself; launchNext is given the class that the
        // route is expected to have started.
        assertTrue(launch().get().isFinishing());
        AppHost.launchNext(EnrollmentActivity.class);
    }

    @Test
    public void deviceOwnerOpensMainScreen() {
        DevicePolicyManager dpm = (DevicePolicyManager) AppHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only this app's own receiver is made device owner, so the route takes the owner branch.
        shadowOf(dpm).setDeviceOwner(new ComponentName(AppHost.app(), DeepFreezeAdminReceiver.class));
        launch();
        AppHost.launchNext(MainActivity.class);
    }

    @Test
    public void anotherOwnerCancelsWithToast() {
        DevicePolicyManager dpm = (DevicePolicyManager) AppHost.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName other = new ComponentName("com.other.dpc", "com.other.dpc.Admin");
        // A foreign package is made both active admin and profile owner, so the device already
        // looks managed by someone else.
        shadowOf(dpm).setActiveAdmin(other);
        shadowOf(dpm).setProfileOwner(other);
        ActivityController<LaunchActivity> c = launch();
        // The route refuses instead of enrolling: the result code is RESULT_CANCELED and the error
        // string is shown as a toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        assertEquals(AppHost.app().getString(R.string.other_owner_already_setup_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupWizardEnrollmentResultIsRelayedEvenAfterRecreation() {
        // With is_setup_wizard set, enrollment is expected to be started for a result, and
        // LaunchActivity stays open to relay it.
        Intent wizard = new Intent(AppHost.app(), LaunchActivity.class).putExtra("is_setup_wizard", true);
        ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class, wizard).setup();
        Intent enrollment = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(EnrollmentActivity.class.getName(), enrollment.getComponent().getClassName());
        // Recreation replaces the instance; the result goes to the new one, which must still set
        // RESULT_OK and finish.
        c.recreate();
        assertFalse(c.get().isFinishing());
        shadowOf(c.get()).receiveResult(enrollment, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertTrue(c.get().isFinishing());
    }
}

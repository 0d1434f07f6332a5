package com.wellavan.mdm;

import static com.wellavan.mdm.MainScreenTest.APPS;
import static com.wellavan.mdm.MainScreenTest.CLIPS;
import static com.wellavan.mdm.MainScreenTest.NET;
import static com.wellavan.mdm.MainScreenTest.applySettings;
import static com.wellavan.mdm.MainScreenTest.enrolledMain;
import static com.wellavan.mdm.MainScreenTest.findGrid;
import static com.wellavan.mdm.MainScreenTest.findSwitch;
import static com.wellavan.mdm.MainScreenTest.idle;
import static com.wellavan.mdm.MainScreenTest.launcherFor;
import static com.wellavan.mdm.MainScreenTest.pref;
import static com.wellavan.mdm.MainScreenTest.row;
import static com.wellavan.mdm.MainScreenTest.select;
import static com.wellavan.mdm.MainScreenTest.server;
import static com.wellavan.mdm.MainScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.wellavan.mdm.activities.MainActivity;
import com.wellavan.mdm.activities.WebClipActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.screens.HomeFragment;
import server.MdmStandInServer;

/** Rules and error paths under the main screen's jobs (J6, J8, J9). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** The server drops every clip: the entry and the launcher go, the list of none still parses and opens. */
    @Test
    public void webClipsEntryAndLauncherGoWhenTheServerDropsAllClips() throws Exception {
        MdmStandInServer server = server("{" + CLIPS + "}");
        ActivityController<MainActivity> c = enrolledMain(server);
        // The web clips screen is the one open when its clips disappear, so the test can check
        // that the screen falls back to Home.
        select(c.get(), R.id.nav_webclips);

        // Replacing NET's settings with an empty object removes every clip; applySettings returns
        // only after the app has fetched them again.
        server.addNetwork(NET, "Network One", new JSONObject("{}"));
        applySettings(server);
        // A pause and resume cycle lets the activity pick up what applySettings stored before the
        // drawer and the shown fragment are checked.
        c.pause().resume();
        idle();
        NavigationView nav = c.get().findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_webclips).isVisible());
        assertTrue(shown(c.get()) instanceof HomeFragment);
        // The stored WebClips preference still parses as an object whose WebClips array is empty,
        // rather than being missing.
        assertEquals(0, new JSONObject(pref("com.wellavan.mdm.prefs.WebClips")).getJSONArray("WebClips").length());
        assertNull("web clip launcher entry is disabled", launcherFor(WebClipActivity.class));

        // A WebClipActivity started directly, as a leftover shortcut would start it, must still
        // open and simply show no page grid.
        WebClipActivity stale = Robolectric.buildActivity(WebClipActivity.class,
                new Intent(AppHost.app(), WebClipActivity.class)).setup().get();
        idle();
        assertNull("no pages", findGrid(stale.getWindow().getDecorView()));
    }

    /** Turning a clip back on undeletes it; a clip the policy fixes cannot be switched off. */
    @Test
    public void undeletedClipShowsAgainAndFixedClipStays() throws Exception {
        MainActivity main = enrolledMain(server("{" + CLIPS + "}")).get();
        select(main, R.id.nav_webclips);
        RecyclerView list = main.findViewById(R.id.rvWebClips);
        // Row 0 is Intranet, which is removable, and row 1 is Wiki, whose IsRemovable is false,
        // following the order in CLIPS.
        Switch intranet = findSwitch(row(list, 0).itemView);
        Switch wiki = findSwitch(row(list, 1).itemView);
        // Wiki's switch is disabled because the policy fixes it.
        assertFalse(wiki.isEnabled());
        intranet.performClick();
        idle();
        // Switching Intranet off stores its Id, 1, under the deleted-ids key, which is used here
        // exactly as the app spells it.
        assertEquals("1", pref("com.wellavan.mdm.prefs.DletedWebClipsIds"));
        // The click on the disabled Wiki switch changes nothing; the second click on Intranet
        // removes 1 again and leaves an empty string rather than null.
        wiki.performClick();
        intranet.performClick();
        idle();
        assertEquals("", pref("com.wellavan.mdm.prefs.DletedWebClipsIds"));

        WebClipActivity clips = Robolectric.buildActivity(WebClipActivity.class, launcherFor(WebClipActivity.class)).setup().get();
        idle();
        // With nothing deleted, both clips come back: the grid of the web clip screen has 2 cells.
        assertEquals(2, findGrid(clips.getWindow().getDecorView()).getAdapter().getItemCount());
    }

    /** Nine clips fill a page; the tenth opens a second page of the web clip screen. */
    @Test
    public void tenthClipGoesToASecondPage() throws Exception {
        // Builds ten clips with Ids 1 to 10, each with its own label and URL; a comma goes before
        // every entry except the first, so the JSON stays valid.
        StringBuilder clips = new StringBuilder("{\"WebClips\":[");
        for (int id = 1; id <= 10; id++) {
            clips.append(id > 1 ? "," : "").append("{\"Id\":").append(id).append(",\"Label\":\"Clip ").append(id)
                    .append("\",\"URL\":\"https://clip").append(id).append(".example/\"}");
        }
        enrolledMain(server(clips.append("]}").toString()));
        WebClipActivity screen = Robolectric.buildActivity(WebClipActivity.class, launcherFor(WebClipActivity.class)).setup().get();
        idle();
        // The pager is the first child of the content view; ten clips give 2 pages, so nine fit on
        // the first.
        ViewPager2 pager = (ViewPager2) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getItemCount());
        pager.setCurrentItem(1, false);
        idle();
        // ViewPager2's fragment adapter tags its page fragments with f plus the item id, so f1 is
        // the second page.
        RecyclerView second = findGrid(screen.getSupportFragmentManager().findFragmentByTag("f1").requireView());
        assertEquals(1, second.getAdapter().getItemCount());
        row(second, 0).itemView.performClick();
        // The one cell on page two is clip 10, and tapping it starts a view of its URL.
        assertEquals("https://clip10.example/", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    }

    /** With no stored list, opening Managed apps fetches it from the server at once. */
    @Test
    public void managedAppsWithNothingStoredSyncsOnOpen() throws Exception {
        MdmStandInServer server = server("{}");
        MainActivity main = enrolledMain(server).get();
        // No Apps preference exists yet, because the settings applied during enrollment carried no
        // apps.
        assertNull(pref("com.wellavan.mdm.prefs.Apps"));
        // The apps reach the server only after enrollment, so the list can get them only through
        // the fetch made when the screen opens.
        server.addNetwork(NET, "Network One", new JSONObject("{" + APPS + "}"));

        select(main, R.id.nav_managedapps);
        RecyclerView list = main.findViewById(R.id.rvApps);
        // Waits up to 20000 ms for the fetch; APPS holds one type-1 app and one type-2 app, and
        // only type 1 is listed, hence a count of 1.
        AppHost.runUntil(() -> list.getAdapter().getItemCount() == 1, 20000);
        // The opening fetch is a single GetManagedApps request.
        assertEquals(1, server.count("GetManagedApps"));
        assertEquals(View.GONE, main.findViewById(R.id.tvEmptyText).getVisibility());
    }

    /** Sync while the server is unreachable keeps the stored list and closes the progress dialog. */
    @Test
    public void syncWithServerDownKeepsListAndClosesProgress() throws Exception {
        MdmStandInServer server = server("{" + APPS + "}");
        MainActivity main = enrolledMain(server).get();
        select(main, R.id.nav_managedapps);
        String stored = pref("com.wellavan.mdm.prefs.Apps");
        // The server is stopped and the host's reference to it cleared, so the sync request cannot
        // reach any server.
        server.stop();
        AppHost.server = null;

        shadowOf(main).clickMenuItem(R.id.menu_sync);
        // The progress dialog the sync shows is captured so the wait can check that it closes even
        // though the request fails.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.runUntil(() -> !progress.isShowing(), 30000);
        RecyclerView list = main.findViewById(R.id.rvApps);
        assertEquals(1, list.getAdapter().getItemCount());
        // The failed sync leaves the stored apps text unchanged and the list still shows its one
        // app.
        assertEquals(stored, pref("com.wellavan.mdm.prefs.Apps"));
    }
}

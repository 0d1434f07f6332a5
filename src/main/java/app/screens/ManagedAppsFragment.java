/*
 * Lists the managed apps held in the cached Apps configuration in SettingsStore. When that cache
 * is empty, or the sync menu item is tapped, it fetches the configuration from the server on a
 * background thread. The UI thread then caches the Apps JSON, refreshes the list and hides the
 * progress dialog. Tapping a row launches the app, or opens a market link when it cannot be
 * launched. The host must be a MainActivity that also implements ActionBarHost, since both casts
 * are made.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AppListAdapter;
import app.adapters.DividerDecoration;
import app.base.ActionBarHost;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;
import app.images.IconProvider;
import app.policy2.AppInfo2;
import app.policy2.DeviceSettings;

import com.wellavan.mdm.R;
import com.wellavan.mdm.activities.MainActivity;
import com.wellavan.mdm.model.Task;
import com.wellavan.mdm.services.ApplySettingsService;

import mdm.network.ConnectionHelper;
import mdm.network.RequestBuilder;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ManagedAppsFragment extends Fragment implements AppListAdapter.OnAppClickListener {

    private RecyclerView appRecyclerView;
    private TextView emptyText;
    private AppListAdapter appAdapter;

    public ManagedAppsFragment() {
        // Required empty public constructor
    }

    public static ManagedAppsFragment newInstance() {
        ManagedAppsFragment fragment = new ManagedAppsFragment();
        return fragment;
    }

    /**
     * Only entries whose getType() is 1 reach the adapter. For example, input typed 0, 1, 1 gives
     * the adapter two entries and shows the list. The empty text replaces the list when the input
     * is null, empty or has no type 1 entries. On null or empty input the adapter keeps its
     * previous items, but the list is hidden.
     */
    public void showApps(ArrayList<AppInfo2> appsInfo2) {
        boolean showNoMdmApps = true;
        if ((appsInfo2 != null) && (appsInfo2.size() > 0)) {
            emptyText.setVisibility(View.GONE);
            appRecyclerView.setVisibility(View.VISIBLE);

            ArrayList<AppInfo2> webClips = new ArrayList<>();
            for (AppInfo2 appInfo2 : appsInfo2) {
                if (appInfo2.getType() == 1) {
                    webClips.add(appInfo2);
                }
            }
            appAdapter.setApps(webClips);
            if (webClips.size() != 0)
                showNoMdmApps = false;
        }
        if (showNoMdmApps) {
            emptyText.setVisibility(View.VISIBLE);
            appRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarHost) getActivity()).setActionBarTitle(getResources().getString(R.string.managed_apps));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) is called here, and the sync menu is inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inflater != null && (menu != null)) {
            // The menu is cleared first so only the sync menu's items appear, whatever was added
            // before.
            menu.clear();
            inflater.inflate(R.menu.sync, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.menu_sync) {
            // Throws ClassCastException if the host is not MainActivity.
            syncApps((MainActivity) getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_managed_apps, container, false);

        emptyText = (TextView) view.findViewById(R.id.tvEmptyText);
        appRecyclerView = (RecyclerView) view.findViewById(R.id.rvApps);

        Context context = getActivity().getApplicationContext();
        // The adapter starts with an empty list; loadApps below fills it once the views and
        // adapter are ready.
        appAdapter = new AppListAdapter(context, new IconProvider(context, R.drawable.ic_app_def, 5), new ArrayList<>());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        appRecyclerView.setLayoutManager(llm);
        appRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // Decorator will set vertical line separator between the rows.
        Drawable dividerDrawable = androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.line_separator);
        appRecyclerView.addItemDecoration(new DividerDecoration(dividerDrawable));
        appRecyclerView.setAdapter(appAdapter);
        appAdapter.notifyDataSetChanged();
        appAdapter.setClickListener(this);

        // Must run after the adapter and views are assigned, because showApps uses all three.
        loadApps();
        return view;
    }

    /**
     * An empty cache starts a server sync. Otherwise the cached JSON is parsed, and if it holds no
     * Apps section nothing is shown, leaving the layout defaults in place.
     */
    private void loadApps() {
        SettingsStore settings = new SettingsStore(getActivity().getApplicationContext());
        String data = settings.getString("com.wellavan.mdm.prefs.Apps");
        if (TextUtils.isEmpty(data)) {
            syncApps((MainActivity) getActivity());
        } else {
            DeviceSettings deviceSettings = new DeviceSettings();
            deviceSettings.parseJson(data);
            if (deviceSettings.getApps() != null)
                showApps(deviceSettings.getApps().getApps());
        }
    }

    /**
     * Runs on the UI thread because it touches views and shows a Toast. Success needs a non-null
     * response, its success flag and HTTP 200. The Apps part is re-wrapped as {"Apps": ...} under
     * the same key loadApps reads, so later loads parse it the same way. A null body shows
     * nothing. A failure toasts the exception text, or the default message when there is none. The
     * progress dialog is hidden in every case.
     */
    private void processSyncResponse(final MainActivity activity, final SettingsStore settingsStore, final ConnectionHelper.ServerResponse postResponse) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceSettings settings = new DeviceSettings();
                if (postResponse != null && postResponse.success && postResponse.httpCode == HttpURLConnection.HTTP_OK) {
                    String cfg = postResponse.body;
                    if (cfg != null) {
                        settings.parseJson(cfg);
                        if (settings.getApps() != null) {
                            String apps = "{\"Apps\":" + settings.getApps().getRawJson() + "}";
                            settingsStore.saveString("com.wellavan.mdm.prefs.Apps", apps);
                            ManagedAppsFragment.this.showApps(settings.getApps().getApps());
                        } else {
                            ManagedAppsFragment.this.showApps(null);
                        }
                    }
                } else {
                    settings.setResult("Failed");
                    String errMessage = "Unkown Error";
                    if (postResponse != null) {
                        errMessage = (postResponse.exception != null) ? postResponse.exception.toString() : errMessage;
                    }
                    settings.setMessage(errMessage);
                    Toast.makeText(activity, errMessage, Toast.LENGTH_LONG).show();
                }
                activity.hideProgressDialog();
            }
        });
    }

    /**
     * Runs the request off the UI thread. The thread starts only when the device is marked
     * enrolled; otherwise the progress dialog is hidden again at once.
     */
    public void syncApps(final MainActivity activity) {
        activity.showProgressDialog();
        final SettingsStore settings = new SettingsStore(activity.getApplicationContext());
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String networkId = settings.getString("com.wellavan.mdm.services.extra.NetworkId");
                String deviceId = settings.getString("com.wellavan.mdm.services.extra.DeviceId");
                // A Task is built from the stored network and device ids with an empty task id.
                Task task = new Task(networkId, deviceId, "");

                ConnectionHelper.ServerResponse postResponse = RequestBuilder.postGetManagedApp(task);
                // This only posts work to the UI thread. The scheduling below can run before the
                // list is updated.
                processSyncResponse(activity, settings, postResponse);
                // Apply the settings unless command 2009 was the last one applied
                if (settings.getInt("LastCmdApplied", 0) != 2009) {
                    ApplySettingsService.scheduleApplySettingsTask(activity.getApplicationContext(), task, 600000L, -1, true);
                }
            }
        });
        // The worker thread is built first but started only for an enrolled device. Otherwise the
        // dialog shown above is hidden at once and no request is made.
        if (settings.getBoolean("com.wellavan.mdm.prefs.IsEnrolled")) {
            postThread.start();
        } else {
            activity.hideProgressDialog();
        }
    }

    /**
     * A null appInfo does nothing. Any failure, for example no activity able to open the market
     * URI, is logged rather than thrown.
     */
    @Override
    public void openApp(AppInfo2 appInfo) {
        if (appInfo != null) {
            try {
                String packageName = appInfo.getPackageName();
                if (!TextUtils.isEmpty(packageName) && packageName.startsWith("app:")) {
                    // replace removes every "app:" occurrence, so "app:com.x" becomes "com.x".
                    packageName = packageName.replace("app:","");
                }

                Intent tile = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                // No launch intent means the package is not installed or has no launcher activity,
                // so its store page is opened instead.
                if (tile == null) {
                    tile = new Intent(Intent.ACTION_VIEW);
                    tile.setData(Uri.parse("market://details?id=" + packageName));
                }
                startActivity(tile);
            } catch (Exception e) {
                MdmHelper.logError("DFMDM", "onButtonClicked: ", e);
            }
        }
    }
}

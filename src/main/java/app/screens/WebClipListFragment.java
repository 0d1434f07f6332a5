/*
 * Reads the cached web clip configuration from SettingsStore once in onCreate and shows every
 * parsed clip in a vertical list with row separators, through an AppAdapter bound to the
 * MainActivity host. The stored deleted-ids string is handed to DeviceSettings before parsing.
 * When nothing is cached, the adapter receives null. onResume only sets the action bar title, so
 * the list is not reloaded until the fragment is created again.
 */
package app.screens;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.DividerDecoration;
import app.base.ActionBarHost;
import app.devicepolicy.SettingsStore;
import app.policy2.DeviceSettings;
import app.policy2.WebClip;
import app.webclip.AppAdapter;

import com.wellavan.mdm.R;
import com.wellavan.mdm.activities.MainActivity;

import java.util.ArrayList;

public class WebClipListFragment extends Fragment {
    public static final String TAG = WebClipListFragment.class.getSimpleName();
    /**
     * Stays null unless loadWebClips finds cached data.
     */
    private ArrayList<WebClip> webClips = null;

    public WebClipListFragment() {
        // Required empty public constructor
    }

    public static WebClipListFragment newInstance() {
        WebClipListFragment fragment = new WebClipListFragment();
        return fragment;
    }

    private void loadWebClips() {
        SettingsStore settings = new SettingsStore(getActivity().getApplicationContext());
        String data = settings.getString("com.wellavan.mdm.prefs.WebClips");
        if (!TextUtils.isEmpty(data)) {
            DeviceSettings deviceSettings = new DeviceSettings();
            // Given to the DeviceSettings before parseJson runs, since parseJson is what builds
            // the clip list read below.
            deviceSettings.setWebClipsData(settings.getString("com.wellavan.mdm.prefs.DletedWebClipsIds"));
            // parseJson returns the DeviceSettings itself, so the chain reads the full clip list,
            // not the visible-only list.
            webClips = deviceSettings.parseJson(data).getWebClips().getWebClips();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarHost) getActivity()).setActionBarTitle(getResources().getString(R.string.webclip));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The clips are loaded here, before onCreateView builds the adapter from them.
        setHasOptionsMenu(true);
        loadWebClips();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webclips, container, false);
        RecyclerView appRecyclerView = (RecyclerView) view.findViewById(R.id.rvWebClips);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        appRecyclerView.setLayoutManager(llm);
        appRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // Decorator will set vertical line separator between the rows.
        Drawable dividerDrawable = androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.line_separator);
        appRecyclerView.addItemDecoration(new DividerDecoration(dividerDrawable));
        // Throws ClassCastException if the host is not MainActivity.
        AppAdapter appAdapter = new AppAdapter(getActivity(), webClips, (MainActivity)getActivity());
        appRecyclerView.setAdapter(appAdapter);
        appAdapter.notifyDataSetChanged();

        return view;
    }
}

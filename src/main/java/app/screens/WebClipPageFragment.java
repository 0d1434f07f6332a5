package app.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.devicepolicy.SettingsStore;
import app.policy2.DeviceSettings;
import app.policy2.WebClip;
import app.webclip.WebClipAdapter2;

import com.wellavan.mdm.R;
import com.wellavan.mdm.activities.WebClipActivity;

import java.util.List;

/**
 * One page of the grid of stored web clips, chosen by the "PageNum" argument.
 */
public class WebClipPageFragment extends Fragment {

    private int pageNum;
    private List<WebClip> pageItems = null;

    public WebClipPageFragment() {
        // Required empty public constructor
    }

    /***
     * Return a page of items
     * @param allItems List of all the items
     * @param page page number starting from one
     * @return the items of the page, or null if the page starts past the end of the list
     */
    private List<WebClip> paginate(List<WebClip> allItems, int page) {
        // Pages start at 1. With 20 items, page 3 gives start 18 and end 27, clipped to 20, which
        // is 2 items. Page 4 starts at 27, past the end, so it returns null. Page 0 or less gives
        // a negative start, and subList throws.
        List<WebClip> item = null;

        int PAGE_SIZE = 9;
        int start = (page - 1) * PAGE_SIZE;
        int end = (page - 1) * PAGE_SIZE + PAGE_SIZE;
        int size = allItems.size();
        if (size > start) {
            end = (end > size) ? size : end;
            // subList returns a view backed by allItems, not a copy.
            item = allItems.subList(start, end);
        }
        return item;
    }

    private void loadPageItems() {
        SettingsStore settings = new SettingsStore(getActivity().getApplicationContext());
        String data = settings.getString("com.wellavan.mdm.prefs.WebClips");
        // With no stored web clips, pageItems stays null and pageNum stays 0.
        if (!TextUtils.isEmpty(data)) {
            pageNum = getArguments().getInt("PageNum");
            DeviceSettings deviceSettings = new DeviceSettings();
            deviceSettings.setWebClipsData(settings.getString("com.wellavan.mdm.prefs.DletedWebClipsIds"));
            List<WebClip> webClips = deviceSettings.parseJson(data).getWebClips().getVisibleWebClips();
            pageItems = paginate(webClips, pageNum);
        }
    }

    // newInstance constructor for creating fragment with arguments
    public static WebClipPageFragment newInstance(int pageNum) {
        WebClipPageFragment fragmentFirst = new WebClipPageFragment();
        Bundle args = new Bundle();
        args.putInt("PageNum", pageNum);
        // The page number goes in the arguments Bundle, where loadPageItems reads it back with the
        // same "PageNum" key.
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    // Store instance variables based on arguments passed
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPageItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webclips, container, false);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.rvWebClips);
        // The grid has 3 spans. paginate returns at most 9 items.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3,
                (pageItems != null && pageItems.size() > 9)? GridLayoutManager.HORIZONTAL : GridLayoutManager.VERTICAL, false));

        // The host must be a WebClipActivity. pageItems may be null here.
        WebClipAdapter2 adapter = new WebClipAdapter2(getActivity(), pageNum, pageItems, ((WebClipActivity)getActivity()));
        recyclerView.setAdapter(adapter);
        return view;
    }
}

package com.wellavan.mdm.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;
import app.policy2.DeviceSettings;
import app.policy2.WebClip;
import app.screens.WebClipPageFragment;
import app.webclip.WebClipAdapter2;

import com.wellavan.mdm.R;

/**
 * Web clips screen: the clips not deleted by the user, nine to a page, in pages the user swipes
 * through. A tapped clip opens its URL. MdmHelper.setWebClipEnabled turns this component on only
 * while there are clips.
 */
public class WebClipActivity extends AppCompatActivity implements WebClipAdapter2.OnWebClipClickListener {

    // WebClipPageFragment shows this many clips on a page
    private static final int PAGE_SIZE = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.webclip);

        final int pageCount = getPageCount();
        ViewPager2 pager = new ViewPager2(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // pages of WebClipPageFragment start at one
                return WebClipPageFragment.newInstance(position + 1);
            }

            @Override
            public int getItemCount() {
                return pageCount;
            }
        });
        setContentView(pager);
    }

    private int getPageCount() {
        SettingsStore settings = new SettingsStore(getApplicationContext());
        String data = settings.getString("com.wellavan.mdm.prefs.WebClips");
        if (TextUtils.isEmpty(data)) {
            return 0;
        }
        DeviceSettings deviceSettings = new DeviceSettings();
        deviceSettings.setWebClipsData(settings.getString("com.wellavan.mdm.prefs.DletedWebClipsIds"));
        int count = deviceSettings.parseJson(data).getWebClips().getVisibleWebClips().size();
        return (count + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    @Override
    public void openWebClip(WebClip webClip) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webClip.getUrl()));
            startActivity(intent);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "openWebClip: " + webClip.getUrl(), e);
        }
    }
}

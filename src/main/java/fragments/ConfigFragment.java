/*
 * Builds the configuration screen in code, with no layout file: onCreateView reads SettingsStore
 * and DevicePolicyUtils once per view creation and stacks label and value pairs in a padded
 * vertical list inside a ScrollView. onResume sets the host's action bar title, so the hosting
 * activity must implement ActionBarHost.
 */
package fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.ActionBarHost;
import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.SettingsStore;

import com.wellavan.mdm.R;

/**
 * The drawer's default screen: the device's management configuration as stored at enrollment
 * (network, device id, server) and the mode this app manages the device in.
 */
public class ConfigFragment extends Fragment {

    public ConfigFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and puts none on the fragment, so it is the same as the public
     * constructor.
     */
    public static ConfigFragment newInstance() {
        ConfigFragment fragment = new ConfigFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        // The cast throws ClassCastException if the activity is not an ActionBarHost; setting the
        // title on every resume restores it when this screen comes back into view.
        super.onResume();
        ((ActionBarHost) requireActivity()).setActionBarTitle(getResources().getString(R.string.app_name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireActivity();
        SettingsStore settings = new SettingsStore(context.getApplicationContext());

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        list.setPadding(pad, pad, pad, pad);

        String mode;
        // Device owner is checked first, so it wins if both checks report true; "-" shows when the
        // app is neither.
        if (DevicePolicyUtils.isDeviceOwner(context)) {
            mode = getString(R.string.device_owner);
        } else if (DevicePolicyUtils.isProfileOwner(context)) {
            mode = getString(R.string.profile_owner);
        } else {
            mode = "-";
        }
        addItem(list, "Management", mode);
        // The values are read only here, so they change on screen only when the view is created
        // again.
        addItem(list, "Enrolled", settings.getBoolean("com.wellavan.mdm.prefs.IsEnrolled") ? "Yes" : "No");
        addItem(list, "Network", settings.getString("com.wellavan.mdm.services.extra.NetworkName"));
        addItem(list, "Network ID", settings.getString("com.wellavan.mdm.services.extra.NetworkId"));
        addItem(list, "Device ID", settings.getString("com.wellavan.mdm.services.extra.DeviceId"));
        addItem(list, "Server", settings.getServerUrl());

        ScrollView view = new ScrollView(context);
        view.addView(list);
        return view;
    }

    /**
     * Each item is a bold 12sp label with an 8dp gap above it, followed by its 16sp value.
     */
    private void addItem(LinearLayout list, String label, String value) {
        TextView labelView = new TextView(list.getContext());
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setPadding(0, dp(8), 0, 0);
        TextView valueView = new TextView(list.getContext());
        valueView.setText(value);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        list.addView(labelView);
        list.addView(valueView);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.0, dp(16) gives 32 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

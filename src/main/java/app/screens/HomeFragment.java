/*
 * Shows a home screen with one row for each setup step that is still outstanding: usage access,
 * enrollment, location service, location mode, background location permission and device admin. A
 * row is hidden once its condition is met. onCreateView binds the buttons and rows, routes every
 * button to this fragment's onClick, and sets the starting visibility of the rows. onResume
 * re-runs the usage, location-provider, background-location and location-mode checks, because the
 * user may be returning from a settings screen this fragment opened. The device admin row changes
 * only through the result of the admin request. The host activity must implement ActionBarHost.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.base.ActionBarHost;
import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.PermissionUtils;

import com.wellavan.mdm.R;
import com.wellavan.mdm.activities.EnrollmentActivity;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private Button dataUsageButton;
    private Button enrollmentButton;
    private Button locationServiceButton;
    private Button locationMethodButton;
    private Button deviceAdminButton;
    private Button grantLocationPermButton;

    private RelativeLayout mobileDataLayout;
    private RelativeLayout enrollmentLayout;
    private RelativeLayout locationServiceLayout;
    private RelativeLayout locationMethodLayout;
    private RelativeLayout locationPermLayout;
    private RelativeLayout deviceAdminLayout;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registered in a field initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires. Every admin request goes through this launcher, so
     * its result always arrives at onDeviceAdminResult.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                onDeviceAdminResult(result);
            });

    /**
     * Only RESULT_OK hides the device admin row. A cancelled or failed request leaves the row
     * showing so the user can try again.
     */
    private void onDeviceAdminResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            setDeviceAdminVisible(false);
        }
    }

    /**
     * Each set*Visible helper follows the same pattern: it paints the row lightGrey and then shows
     * it or removes it. On API 23 (M) and later it uses the theme-aware getColor overload; below
     * that it uses the single-argument form. GONE also frees the row's space in the layout.
     */
    private void setEnrollmentVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enrollmentLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey, getActivity().getTheme()));
        } else {
            enrollmentLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey));
        }
        enrollmentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setLocationMethodVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationMethodLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey, requireActivity().getTheme()));
        } else {
            locationMethodLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey));
        }
        locationMethodLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setLocationPermVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationPermLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey, requireActivity().getTheme()));
        } else {
            locationPermLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey));
        }
        locationPermLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setLocationServiceVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationServiceLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey, getActivity().getTheme()));
        } else {
            locationServiceLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey));
        }
        locationServiceLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setMobileDataVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mobileDataLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey, requireActivity().getTheme()));
        } else {
            mobileDataLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey));
        }
        mobileDataLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Usage access settings exist only from API 22 (LOLLIPOP_MR1). On older devices the tap does
     * nothing. Any exception, such as no activity handling the action, is swallowed so the tap
     * cannot crash the screen.
     */
    @SuppressLint("NewApi")
    private void openUsageAccessSettings() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // NEW_TASK together with CLEAR_TASK opens Settings as a fresh task rather than
                // stacking it on this app's back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Asks the system to activate DeepFreezeAdminReceiver as device admin, with the explanation
     * string shown on the system prompt. Failures are ignored and the row stays visible.
     */
    private void requestDeviceAdmin() {
        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(requireActivity().getApplicationContext(),
                            DeepFreezeAdminReceiver.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.deviceadmin_info));
            // Launched through the registered launcher, not startActivity, so the outcome comes
            // back to onDeviceAdminResult.
            activityResultLauncher.launch(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Opens location settings in a new, cleared task. Catching Throwable keeps any launch failure
     * from reaching the caller.
     */
    private void openLocationSettings() {
        try {
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ActionBarHost) requireActivity()).setActionBarTitle(getResources().getString(R.string.home));

        boolean hasAccess = PermissionUtils.hasUsageStatsAccess(requireActivity().getApplicationContext());
        setMobileDataVisible(!hasAccess);

        boolean isLocationEnabled = PermissionUtils.isLocationProviderEnabled(requireActivity().getApplicationContext());
        setLocationServiceVisible(!isLocationEnabled);

        // The background location row is touched only on API 29 (Q) and later. On older devices it
        // keeps its layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isLocationPermGranted = PermissionUtils.hasBackgroundLocationPermission(getActivity());
            setLocationPermVisible(!isLocationPermGranted);
        }

        boolean isLocationModeOn = PermissionUtils.isLocationModeOn(requireActivity().getApplicationContext());
        setLocationMethodVisible(!isLocationModeOn);

    }

    /**
     * Asks DevicePolicyManager whether DeepFreezeAdminReceiver is an active admin. onCreateView
     * uses the answer to decide whether the admin row appears.
     */
    public boolean isDeviceAdminActive() {
        DevicePolicyManager mDPM = (DevicePolicyManager) requireActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        return mDPM.isAdminActive(new ComponentName(requireActivity().getApplicationContext(),
                DeepFreezeAdminReceiver.class));
    }

    public void setDeviceAdminVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceAdminLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey, getActivity().getTheme()));
        } else {
            deviceAdminLayout.setBackgroundColor(getResources().getColor(R.color.lightGrey));
        }
        deviceAdminLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by the host after a location permission request (code 7) was granted: the permission
     * row is re-checked at once instead of waiting for the next resume.
     */
    public void onStoragePermissionGranted() {
        // locationPermLayout is null before onCreateView runs and getActivity() is null while the
        // fragment is detached. This check lets the host call the method at any point in the
        // lifecycle.
        if (locationPermLayout != null && getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setLocationPermVisible(!PermissionUtils.hasBackgroundLocationPermission(getActivity()));
        }
    }

    /**
     * Buttons are matched by identity against the stored fields, so every button wired in
     * onCreateView needs a branch here.
     */
    @Override
    public void onClick(View v) {
        if (v == dataUsageButton) {
            openUsageAccessSettings();
        } else if (v == enrollmentButton) {
            Intent intent = new Intent(getActivity(), EnrollmentActivity.class);
            startActivity(intent);
        } else if (v == locationServiceButton) {
            // Unlike openLocationSettings, this opens location settings without task flags and
            // without catching launch failures.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } else if (v == deviceAdminButton) {
            requestDeviceAdmin();
        } else if (v == grantLocationPermButton) {
            // Above Q the fine location permission is requested first. Once it is held, both
            // remaining branches show the background-location dialog and differ only in the debug
            // log line. On exactly Q, ensureLocationPermissions handles it instead. Below Q the
            // button does nothing.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                if (!PermissionUtils.hasFineLocationPermission(requireActivity())) {
                    PermissionUtils.requestLocationPermissions(requireActivity());
                } else if (PermissionUtils.hasBackgroundLocationPermission(getActivity())) {
                    Log.d("DFMDM", "ACCESS_BACKGROUND_LOCATION Permission is revoked, " +
                            "so going to request this permission.");
                    PermissionUtils.showBackgroundLocationDialog(requireActivity());
                } else {
                    Log.d("DFMDM", "ACCESS_BACKGROUND_LOCATION Permission is granted");
                    PermissionUtils.showBackgroundLocationDialog(requireActivity());
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                PermissionUtils.ensureLocationPermissions(getActivity());
            }
        } else if (v == locationMethodButton) {
            openLocationSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        dataUsageButton = (Button) view.findViewById(R.id.btn_enable_dataUsage);
        enrollmentButton = (Button) view.findViewById(R.id.btn_enable_enrollment);
        locationServiceButton = (Button) view.findViewById(R.id.btn_enable_locationservice);
        deviceAdminButton = (Button) view.findViewById(R.id.btn_enable_deviceAdmin);
        grantLocationPermButton = (Button) view.findViewById(R.id.btnGrantLocationPerm);
        locationMethodButton = (Button) view.findViewById(R.id.btn_select_locationmethod);

        mobileDataLayout = (RelativeLayout) view.findViewById(R.id.llMobiledatausage);
        enrollmentLayout = (RelativeLayout) view.findViewById(R.id.llenrollment);
        locationServiceLayout = (RelativeLayout) view.findViewById(R.id.llLocationService);
        deviceAdminLayout = (RelativeLayout) view.findViewById(R.id.lldeviceAdmin);
        locationPermLayout = (RelativeLayout) view.findViewById(R.id.llLocationPerm);
        locationMethodLayout = (RelativeLayout) view.findViewById(R.id.llLocationMethod);

        // All six buttons share this fragment as listener, and onClick tells them apart.
        dataUsageButton.setOnClickListener(this);
        enrollmentButton.setOnClickListener(this);
        deviceAdminButton.setOnClickListener(this);
        locationServiceButton.setOnClickListener(this);
        grantLocationPermButton.setOnClickListener(this);
        locationMethodButton.setOnClickListener(this);

        Context context = requireActivity().getApplicationContext();
        PackageManager pm = requireActivity().getPackageManager();
        // The enrollment row is only set on devices with the managed-users feature. Elsewhere it
        // keeps its layout visibility.
        if (pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
            boolean isOrganizationOwned = DevicePolicyUtils.isOwnerApp(context);
            setEnrollmentVisible(!isOrganizationOwned);
        }

        // The admin row is checked only here at view creation. After that, only a RESULT_OK from
        // the admin request changes it.
        setDeviceAdminVisible(!isDeviceAdminActive());

        boolean hasAccess = PermissionUtils.hasUsageStatsAccess(context);
        setMobileDataVisible(!hasAccess);

        boolean isLocationEnabled = PermissionUtils.isLocationProviderEnabled(context);
        setLocationServiceVisible(!isLocationEnabled);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isLocationPermGranted = PermissionUtils.hasBackgroundLocationPermission(getActivity());
            setLocationPermVisible(!isLocationPermGranted);
        }

        boolean isLocationModeOn = PermissionUtils.isLocationModeOn(context);
        setLocationMethodVisible(!isLocationModeOn);

        return view;
    }

}

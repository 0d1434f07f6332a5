/*
 * Collects a network id and hands it to UpdateOrEnrollService to enroll in the background. The id
 * can come from a typed code, a scanned QR code, an embedded URL in the launch intent or a saved
 * referral id. Typed and scanned ids first pass through DevAdminPermActivity (request 5), which
 * hands the id back for startEnrollment. The service replies with a local broadcast to
 * EnrollResultReceiver, which is registered in onResume and removed in onStop. On success, a
 * device owner goes straight to ProvisionSuccessActivity; otherwise system provisioning starts
 * with the task's ids in the admin extras. onActivityResult handles provisioning, scan and
 * permission-screen results by integer request codes.
 */
package com.wellavan.mdm.activities;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellavan.mdm.DeepFreezeMDM;
import com.wellavan.mdm.R;
import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.model.Task;
import com.wellavan.mdm.services.UpdateOrEnrollService;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;

import app.devicepolicy.DevicePolicyHelper;
import app.devicepolicy.DevicePolicyUtils;
import app.devicepolicy.MdmHelper;
import app.devicepolicy.PermissionUtils;
import app.devicepolicy.SetupWizardUtils;
import app.devicepolicy.SettingsStore;
import app.screens.PrivacyPolicyDialogFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;

public class EnrollmentActivity extends BaseDialogActivity {
    /**
     * Full-screen disclosure built on every onCreate; it is not cancelable, so only its OK text
     * closes it.
     */
    Dialog disclosureDialog = null;

    /**
     * Receives the service's enrollment result through LocalBroadcastManager and acts on the outer
     * activity.
     */
    class EnrollResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            EnrollmentActivity activity = EnrollmentActivity.this;
            activity.hideProgress();

            SettingsStore settings = new SettingsStore(context.getApplicationContext());
            // The saved referral id is cleared on every result, success or failure, so
            // enrollFromSavedUrl on a later resume does not enroll with it again.
            settings.setReferralNid("");

            // Without both the result and message extras the broadcast is ignored; the progress
            // has already been hidden above.
            if (intent == null || !intent.hasExtra("com.wellavan.mdm.services.extra.Result") ||
                    !intent.hasExtra("com.wellavan.mdm.services.extra.Message")) {
                return;
            }

            int result = intent.getIntExtra("com.wellavan.mdm.services.extra.Result", 0);
            String message = intent.getStringExtra("com.wellavan.mdm.services.extra.Message");
            // A RESULT_OK that carries no task extra falls to the error branch and only shows the
            // message.
            if (result == RESULT_OK && intent.hasExtra("com.wellavan.mdm.services.extra.Task")) {
                Task task = intent.getParcelableExtra("com.wellavan.mdm.services.extra.Task");
                DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // An app that already owns the device needs no provisioning flow, so it goes to
                // the success screen; otherwise provisioning starts for the task.
                boolean isDeviceOwner = dpm.isDeviceOwnerApp(activity.getPackageName());
                if (isDeviceOwner) {
                    activity.showProvisionSuccess(task);
                }
                else {
                    activity.provisionDevice(task);
                }
            }
            else {
                // A missing or empty message is replaced by the generic unknown-error text.
                if (TextUtils.isEmpty(message)) {
                    message = activity.getString(R.string.err_unknown);
                }

                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Matches the action the enroll service broadcasts its result under.
     */
    private static final IntentFilter enrollResultFilter =
            new IntentFilter("com.wellavan.mdm.services.extra.DeviceEnrollResult");

    private EnrollResultReceiver resultReceiver;
    private EditText codeInput;
    private Uri logoUri;
    private int mainColor;

    /**
     * Registered in the constructor because result launchers have to be registered before the
     * activity starts; its callback passes scan results on as request 2.
     */
    public final ActivityResultLauncher<Intent> scanLauncher;

    public EnrollmentActivity() {
        logoUri = null;

        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleScanResult(result));
    }

    /**
     * Progress stays shown until EnrollResultReceiver hides it, and the receiver only hears the
     * result while registered between onResume and onStop.
     */
    private void startEnrollment(String nid) {
        showProgress();
        UpdateOrEnrollService.enqueueDeviceEnroll(getApplicationContext(), nid, "");
    }

    /**
     * Used on resume when no embedded URL came in; an empty saved id does nothing.
     */
    private void enrollFromSavedUrl() {
        SettingsStore settings = new SettingsStore(getApplicationContext());
        String nid = settings.getReferralNid();
        if (!TextUtils.isEmpty(nid)) {
            startEnrollment(nid);
        }
    }

    private void launchQrScanner() {
        Intent intent = new Intent(this, ScanQRCodeActivity.class);
        scanLauncher.launch(intent);
    }

    private void handleScanResult(ActivityResult result) {
        if (result != null) {
            // Routes the scan through the request-2 branch of onActivityResult, so every scan
            // result is handled there.
            onActivityResult(2, result.getResultCode(), result.getData());
        }
    }

    private void showDisclosureDialog() {

        disclosureDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        disclosureDialog.setContentView(R.layout.disclosure_dailog);
        disclosureDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        disclosureDialog.setCancelable(false);
        TextView dialogOKRef = (TextView)disclosureDialog.findViewById(R.id.txt_alert_ok_message);
        TextView privacyPolicyLinkRef = (TextView)disclosureDialog.findViewById(R.id.tvPrivacyPolicyLink);
        PrivacyPolicyDialogFragment privacyPolicyDialogFragment = new PrivacyPolicyDialogFragment();

        dialogOKRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disclosureDialog.dismiss();
            }
        });

        privacyPolicyDialogFragment.setCancelable(true);
        // The fragment is built once per dialog and shown again on each link tap; its close
        // listener dismisses it.
        privacyPolicyDialogFragment.setCloseListener(privacyPolicyDialog -> privacyPolicyDialog.dismiss());

        privacyPolicyLinkRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privacyPolicyDialogFragment.show(EnrollmentActivity.this.getSupportFragmentManager(), "PrivacyPolicy");
            }
        });
        disclosureDialog.show();
    }

    /**
     * Builds the provisioning intent from the admin component (M and later) or the package name,
     * branding extras and an admin extras bundle with the task ids, which Android hands back to
     * the admin after provisioning. The bundle is attached only if non-empty, and the intent is
     * started only if some activity resolves it; otherwise a toast says provisioning is not
     * enabled.
     */
    private void startProvisioning(String action, Task task, int isDeviceOwner, int requestCode) {
        Intent provIntent = new Intent(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            provIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    DeepFreezeAdminReceiver.getAdminComponent(this));
        }
        else {
            provIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getPackageName());
        }

        if (!applyDeviceAdminExtras(provIntent)) {
            return;
        }

        PersistableBundle bundle = new PersistableBundle();
        fillProvisioningBundle(provIntent, task, isDeviceOwner, bundle);
        addAffiliationExtras(provIntent, bundle);
        if (bundle.size() > 0) {
            provIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
        }

        if (provIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(provIntent, requestCode);
        }
        else {
            Toast.makeText(this, R.string.err_dev_prov_not_enabled, Toast.LENGTH_SHORT).show();
        }
    }

    private void addAffiliationExtras(Intent provIntent, PersistableBundle bundle) {
        // Only when this app is already device owner and a managed profile is being created on API
        // 26 or later does the bundle get an affiliation id, so the profile and device can be
        // affiliated.
        if (DevicePolicyUtils.isDeviceOwner(getApplicationContext()) &&
                DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE.equals(provIntent.getAction()) &&
                MdmHelper.API_LEVEL >= 26) {
            EnrollmentActivity.this.addAffiliationId(provIntent, bundle);
        }
    }

    private boolean applyDeviceAdminExtras(Intent provIntent) {
        if (DevicePolicyUtils.isNougatOrLater()) {
            addLogoUri(provIntent);
            addMainColor(provIntent);
        }
        return true;
    }

    /**
     * Puts the task's network, task and device ids, the saved server URL and the owner flag (1 or
     * 0) into the admin extras. If the launch intent has setup wizard extras, any account to
     * migrate goes onto the provisioning intent on Lollipop MR1 and later, with only a toast on
     * older versions. The setup wizard extra is then copied into the bundle.
     */
    private void fillProvisioningBundle(Intent provIntent, Task task, int isDeviceOwner, PersistableBundle bundle) {
        Intent initialIntent = getIntent();
        bundle.putString("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
        bundle.putString("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
        bundle.putString("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
        bundle.putString("MDMServerUrl", new SettingsStore(getApplicationContext()).getServerUrl());
        bundle.putInt("is_device_owner", isDeviceOwner);


        if (SetupWizardUtils.hasSetupWizardExtra(initialIntent)) {
            Account migrateAccount = SetupWizardUtils.getAccountExtra(initialIntent);
            if (migrateAccount != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    provIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE, migrateAccount);
                }
                else {
                    Toast.makeText(this, R.string.migration_not_supported, Toast.LENGTH_SHORT).show();
                }
            }

            SetupWizardUtils.copySetupWizardExtra(initialIntent, bundle);
        }
    }

    @TargetApi(26)
    private void addAffiliationId(Intent provIntent, PersistableBundle bundle) {
        DevicePolicyHelper helper = new DevicePolicyHelper(getApplicationContext());

        // Reuses the first id the stored set's iterator gives. With none stored, a random number
        // from 0 to 999999 becomes a decimal string, e.g. "482193". It is stored so later calls
        // reuse it, then put in the bundle.
        String id = null;
        Set<String> ids = helper.fetchAffiliationIds();
        if (ids.size() == 0) {
            // No affiliation id stored yet; generate a new random id and save it.
            id = Integer.toString(new SecureRandom().nextInt(1000000));
            helper.applyAffiliationIds(Collections.singleton(id));
        }
        else {
            id = ids.iterator().next();
        }

        bundle.putString("affiliation_id", id);
    }

    private void provisionDevice(Task task) {
        String provAction;
        int isDeviceOwner;
        int requestCode;


        // Setup wizard extras on M or later provision the whole device (owner flag 1, request 4);
        // anything else creates a managed profile (flag 0, request 1). The request code picks the
        // onActivityResult branch that handles the outcome.
        if (SetupWizardUtils.hasSetupWizardExtra(getIntent()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            provAction = DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE;
            isDeviceOwner = 1;
            requestCode = 4;
        }
        else {
            provAction = DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE;
            isDeviceOwner = 0;
            requestCode = 1;
        }

        startProvisioning(provAction, task, isDeviceOwner, requestCode);
    }

    /**
     * Used when the app is already device owner: the same ids as the provisioning bundle, with the
     * owner flag fixed at 1, go to the success screen as "EnrollData", and this screen closes with
     * RESULT_OK.
     */
    private void showProvisionSuccess(Task task) {
        PersistableBundle emmExtras = new PersistableBundle();
        emmExtras.putString("com.wellavan.mdm.services.extra.NetworkId", task.getNetworkId());
        emmExtras.putString("com.wellavan.mdm.services.extra.TaskId", task.getTaskId());
        emmExtras.putString("com.wellavan.mdm.services.extra.DeviceId", task.getDeviceId());
        emmExtras.putString("MDMServerUrl", new SettingsStore(getApplicationContext()).getServerUrl());
        emmExtras.putInt("is_device_owner", 1);

        Intent successIntent = new Intent(this, ProvisionSuccessActivity.class);
        successIntent.putExtra("EnrollData", emmExtras);
        startActivity(successIntent);

        setResult(RESULT_OK);
        finish();
    }

    @TargetApi(24)
    private void addLogoUri(Intent provIntent) {
        provIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LOGO_URI, logoUri);
        // For a content URI, the provisioning app is granted read access, and the URI is attached
        // as clip data so that the grant covers it.
        if (logoUri.getScheme().equals("content")) {
            provIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            provIntent.setClipData(ClipData.newUri(getContentResolver(), "", logoUri));
        }
    }

    @TargetApi(24)
    private void addMainColor(Intent provIntent) {
        provIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MAIN_COLOR, mainColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A fully managed device result is passed straight on to this activity's caller.
        if (requestCode == 4) {
            setResult(resultCode);
            finish();
        }
        else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
                // This screen is finished, then the dialog activity is started from the
                // application context, which needs FLAG_ACTIVITY_NEW_TASK.
                Intent dailogIntent = new Intent(getApplicationContext(), UninstallDailogActivity.class);
                dailogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dailogIntent);
            }
            else {
                Toast.makeText(this, R.string.err_prov_failed, Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 2) {
            // A valid scan carries the network id as "ScanResult" plus "MDMServerUrl". The server
            // URL is stored at once, and the id goes through the permission explanation before
            // enrolling.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("ScanResult")) {
                String networkId = data.getStringExtra("ScanResult");
                String serverUrl = data.getStringExtra("MDMServerUrl");
                DeepFreezeMDM.getInstance().setServerUrl(serverUrl);

                Intent devAdminPermIntent = new Intent(this, DevAdminPermActivity.class);
                devAdminPermIntent.putExtra("NetworkId", networkId);
                startActivityForResult(devAdminPermIntent, 5);
            }
            else {
                Toast.makeText(this, R.string.err_invalid_qr_code, Toast.LENGTH_SHORT).show();
            }
        }
        else if (5 == requestCode) {
            // Only an OK result that carries NetworkId enrolls; a cancel returns with no message.
            if (RESULT_OK == resultCode && data !=null && data.hasExtra("NetworkId")) {
                String networkId = data.getStringExtra("NetworkId");
                startEnrollment(networkId);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logo URI and color come back through onSaveInstanceState after recreation; on a first
        // start the logo is a drawable resource URI in this package and the color is the primary
        // color.
        if (savedInstanceState != null) {
            logoUri = (Uri) savedInstanceState.getParcelable(DevicePolicyManager.EXTRA_PROVISIONING_LOGO_URI);
            mainColor = savedInstanceState.getInt(DevicePolicyManager.EXTRA_PROVISIONING_MAIN_COLOR);
        }
        else {
            logoUri = Uri.parse("android.resource://" + getPackageName() + "/2131165324");
            mainColor = getResources().getColor(R.color.colorPrimary);
        }

        setContentView(R.layout.activity_enrollment);
        codeInput = findViewById(R.id.etEnrollmentCode);
        codeInput.addTextChangedListener(new TextWatcher() {
            int previousLength = 0;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recorded before each change so afterTextChanged can tell typing from deleting.
                previousLength = codeInput.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();

                // Insert a dash after the 3rd and 7th character while typing forward.
                if (previousLength < length) {
                    // E.g. typing C after AB gives length 3, so the text becomes ABC- with the
                    // cursor at 4. The setText call re-enters this watcher with previous length 3
                    // and new length 4, so no second dash is added. Deleting back to length 3 adds
                    // nothing, since the text shrank.
                    if (length == 3 || length == 7) {
                        String originalText = codeInput.getText().toString();
                        codeInput.setText(String.format("%s-", originalText));
                        codeInput.setSelection(length + 1);
                    }
                }
            }
        });
        resultReceiver = new EnrollResultReceiver();

        // Without a camera, the scan prompt, its icon and the separator are hidden, leaving only
        // typed codes.
        if (!PermissionUtils.hasCameraFeature(getApplicationContext())) {

            View scanText = findViewById(R.id.tvScanQRCode);
            scanText.setVisibility(View.GONE);

            View scanLogo = findViewById(R.id.ivScanQRCode);
            scanLogo.setVisibility(View.GONE);

            View lineSep = findViewById(R.id.vwLineSeparator);
            lineSep.setVisibility(View.GONE);
        }

        ComponentName admin =
                DeepFreezeAdminReceiver.getAdminComponent(getApplicationContext());
        ManagedConfigurationsSupport dpcSupportHelper =
                new ManagedConfigurationsSupport(getApplicationContext(), admin);
        dpcSupportHelper.enableManagedConfigurations();

        // Shown on each creation, including after recreation with saved state.
        showDisclosureDialog();
    }

    public void onScanQrCodeClicked(View view) {

        if (PermissionUtils.ensureCameraPermission(this)) {
            launchQrScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the scanner only when request 3 comes back with its first permission granted; a
        // denial or an empty result does nothing.
        if (3 == requestCode && grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            launchQrScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A resume after a pause without a stop finds the receiver still registered: once is enough.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, enrollResultFilter);

        // An embedded URL takes precedence over a saved referral id.
        if ((getIntent() != null) && getIntent().hasExtra("network_embedded_url")) {
            String url = getIntent().getStringExtra("network_embedded_url");
            if (!TextUtils.isEmpty(url)) {
                // The id is the text between the first '=' and any next one, e.g. a URL ending in
                // ?nid=12345 gives 12345; with no '=', the id stays empty and nothing is enrolled.
                String[] urlSegments = TextUtils.split(url, "\\=");
                String nid = "";
                if (urlSegments != null && urlSegments.length >= 2) {
                    nid = urlSegments[1];
                }
                if (!TextUtils.isEmpty(nid)) {
                    codeInput.setText(nid);
                    String serverUrl = String.format("%s/Api/", "https://www.enroll.example");
                    // A URL on the default host keeps the default API base. Any other URL gets its
                    // own protocol and authority (such as host:8443) followed by /Api/. A
                    // malformed URL is logged and the default is kept.
                    if (!url.startsWith(serverUrl)) {
                        try {
                            URL urlObject = new URL(url);
                            serverUrl = String.format("%s://%s/Api/", urlObject.getProtocol(), urlObject.getAuthority());
                        }
                        catch (MalformedURLException e) {
                            MdmHelper.logError("DFMDM", "handleResult: ", e);
                        }
                    }
                    DeepFreezeMDM.getInstance().setServerUrl(serverUrl);
                    // Handled once: a later resume must not enroll again.
                    getIntent().removeExtra("network_embedded_url");
                    startEnrollment(nid);

                }
            }
        }
        else {
            enrollFromSavedUrl();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore them instead of recomputing them.
        outState.putParcelable(DevicePolicyManager.EXTRA_PROVISIONING_LOGO_URI, logoUri);
        outState.putInt(DevicePolicyManager.EXTRA_PROVISIONING_MAIN_COLOR, mainColor);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onResume, so results broadcast while the activity is
        // stopped do not reach it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    /**
     * Called when "Next" button is pressed.
     */
    public void onEnrollDeviceClicked(View view) {
        // A non-empty code first goes through the permission explanation (request 5); enrollment
        // starts only when that screen returns OK.
        if (!TextUtils.isEmpty(codeInput.getText())) {
            String networkId = codeInput.getText().toString();
            Intent devAdminPermIntent = new Intent(this, DevAdminPermActivity.class);
            devAdminPermIntent.putExtra("NetworkId", networkId);
            startActivityForResult(devAdminPermIntent, 5);
        }
        else {
            Toast.makeText(getApplicationContext(), R.string.err_scan_qr_code, Toast.LENGTH_LONG).show();
        }
    }
}

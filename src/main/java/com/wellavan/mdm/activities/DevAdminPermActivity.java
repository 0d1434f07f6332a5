/*
 * Shows an explanation of the device admin permission, then returns to its caller with the
 * "NetworkId" extra it was started with, passed back unchanged. Next finishes with RESULT_OK;
 * Cancel and the up arrow finish with RESULT_CANCELED.
 */
package com.wellavan.mdm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.wellavan.mdm.R;

public class DevAdminPermActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_admin_perm_usage_explanation);

        TextView tvAdminPermText = findViewById(R.id.tvAdminPermDesc);
        // The string resource is parsed as HTML, so any markup in it shows as styled text.
        tvAdminPermText.setText(Html.fromHtml(getString(R.string.device_admin_permission_text)));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Reply to "Next" button.
     */
    public void onNextClicked(View view) {
        Intent resultData = new Intent();
        // The id is echoed back so the caller can go on with enrollment from the result alone,
        // without keeping its own copy.
        resultData.putExtra("NetworkId", getIntent().getStringExtra("NetworkId"));
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * Reply to "Cancel" button.
     */
    public void onCancelClicked(View view) {
        Intent resultData = new Intent();
        resultData.putExtra("NetworkId", getIntent().getStringExtra("NetworkId"));
        setResult(RESULT_CANCELED, resultData);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation counts as a cancel; the view argument is not used, so null is passed.
        onCancelClicked(null);
        return true;
    }
}

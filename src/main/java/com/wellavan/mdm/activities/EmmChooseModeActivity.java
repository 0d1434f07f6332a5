/*
 * Lets the user confirm the provisioning mode and returns the fully managed device mode in
 * EXTRA_PROVISIONING_MODE with RESULT_OK. Leaving by back takes two presses: the first only shows
 * a warning toast, and the second returns RESULT_CANCELED.
 */
package com.wellavan.mdm.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.wellavan.mdm.R;

/**
 * Allows the user to confirm the intended EMM mode.
 */
public class EmmChooseModeActivity extends BaseDialogActivity {

    /**
     * The count is never reset, so after the first warning any later back press cancels.
     */
    private int backPressCount = 0;
    @Override
    public void onBackPressed() {
        if(backPressCount == 1){
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
        else {
            Toast.makeText(this,"Click back again to reset the device.",Toast.LENGTH_LONG).show();
            backPressCount++;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emm_choose);

        findViewById(R.id.btnContinue).setOnClickListener(this::onContinueClicked);
    }



    private void onContinueClicked(View v) {
        Intent selectedModeData = new Intent();
        // Only the fully managed device mode is offered; the caller reads it from this extra.
        selectedModeData.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        finishWithResult(selectedModeData);
    }


    private void finishWithResult(Intent result) {
        setResult(RESULT_OK, result);
        finish();
    }
}

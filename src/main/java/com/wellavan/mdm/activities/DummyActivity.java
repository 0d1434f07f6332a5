/*
 * Starts TaskService through its static starter with the application context, then finishes at
 * once, so the activity itself shows nothing.
 */
package com.wellavan.mdm.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellavan.mdm.services.TaskService;

public class DummyActivity extends AppCompatActivity {
    /**
     * Starts the task service and exits immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskService.startTaskService(getApplicationContext(), "");
        finish();
    }
}

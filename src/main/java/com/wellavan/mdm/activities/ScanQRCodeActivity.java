/*
 * Scans QR codes with the camera and returns enrollment data to the caller. onCreate finds the
 * preview and overlay views. onResume calls restartScanner, which creates the barcode processor if
 * needed, attaches a result handler and starts the preview. onPause stops the preview, and
 * onDestroy releases the processor. If the camera fails to start, the processor is released and
 * nulled, so the next resume builds a new one.
 */
package com.wellavan.mdm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.wellavan.mdm.R;
import com.wellavan.mdm.qrcodereader.ui.camera.CameraSourcePreview;
import com.wellavan.mdm.qrcodereader.ui.graphic.GraphicOverlay;
import com.google.android.gms.common.annotation.KeepName;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import barcode.ScanResult;
import processing.BarcodeResultHandler;
import scanner.BarcodeProcessor;

/**
 * Camera QR scanner. It returns the text after the first "=" as ScanResult, plus an API base URL
 * as MDMServerUrl.
 */
@KeepName
public final class ScanQRCodeActivity extends AppCompatActivity implements BarcodeResultHandler.Listener {

    /**
     * Created lazily and reused across resumes. It is set back to null only after the camera fails
     * to start.
     */
    private BarcodeProcessor barcodeProcessor = null;

    private CameraSourcePreview previewView;
    private GraphicOverlay graphicOverlay;

    /**
     * A new processor is built with detection mode 0 only when none exists. A fresh result handler
     * is attached on every call. If attaching it throws a RuntimeException, the error is logged
     * and toasted, and the processor is kept.
     */
    private void startBarcodeProcessor() {
        if (barcodeProcessor == null) {
            barcodeProcessor = new BarcodeProcessor(this, graphicOverlay);
            barcodeProcessor.setDetectionMode(0);
        }
        try {
            Log.i("ScanQRCodeActivity", "Using Barcode Detector Processor");
            barcodeProcessor.setResultHandler(new BarcodeResultHandler(this, this));
        } catch (RuntimeException e) {
            Log.e("ScanQRCodeActivity", "Can not create image processor: ", e);
            Toast.makeText(getApplicationContext(), "Can not create image processor: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing without a processor. On IOException the processor is released and nulled, so
     * restartScanner builds a new one next time.
     */
    private void startCameraPreview() {
        if (barcodeProcessor != null) {
            try {
                if (previewView == null) {
                    Log.d("ScanQRCodeActivity", "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d("ScanQRCodeActivity", "resume: graphOverlay is null");
                }
                previewView.start(barcodeProcessor, graphicOverlay);
            } catch (IOException e) {
                Log.e("ScanQRCodeActivity", "Unable to start camera source.", e);
                barcodeProcessor.release();
                barcodeProcessor = null;
            }
        }
    }

    /**
     * Builds the processor first, because startCameraPreview does nothing when none exists.
     * Synchronized so two calls cannot interleave these two steps.
     */
    public synchronized void restartScanner() {
        startBarcodeProcessor();
        startCameraPreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ScanQRCodeActivity", "onCreate");

        setContentView(R.layout.qrcode_scanner);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        previewView = findViewById(R.id.preview_view);
        if (previewView == null) {
            Log.d("ScanQRCodeActivity", "Preview is null");
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);
        if (graphicOverlay == null) {
            Log.d("ScanQRCodeActivity", "graphicOverlay is null");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (barcodeProcessor != null) {
            barcodeProcessor.release();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        previewView.stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    public void onBarcodeDetected(ScanResult barcode) {
        // 256 is the QR code format
        if (barcode != null && barcode.getFormat() == 256) {
            String qrCodeString = barcode.getRawText();
            // Splits on every "=" and keeps the second piece. "k=v" gives "v", "a=b=c" gives "b",
            // and text with no "=" or nothing after the first one gives "". An empty piece is
            // ignored, and the activity stays open.
            String[] arr = TextUtils.split(qrCodeString, "\\=");
            String scanResult = "";
            if (arr != null && arr.length >= 2) {
                scanResult = arr[1];
            }
            if (!TextUtils.isEmpty(scanResult)) {
                Intent result = new Intent();
                result.putExtra("ScanResult", scanResult);
                // Default server base, used when the scanned text starts with this prefix or
                // cannot be parsed as a URL.
                String prodUrl = String.format("%s/Api/", "https://www.mdmserver.example");
                String mdmServerUrl = prodUrl;
                if (!qrCodeString.startsWith(prodUrl)) {
                    try {
                        URL url = new URL(qrCodeString);
                        // Keeps the scanned URL's scheme and authority (host, plus port if any)
                        // and appends "/Api/". Path and query are dropped.
                        mdmServerUrl = String.format("%s://%s/Api/", url.getProtocol(), url.getAuthority());
                    } catch (MalformedURLException e) {
                        Log.e("ScanQRCodeActivity", "handleResult: ", e);
                    }
                }
                result.putExtra("MDMServerUrl", mdmServerUrl);
                // Returns on the first QR code that yields a non-empty value.
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ScanQRCodeActivity", "onResume");
        // Restarting here pairs with onPause stopping the preview, so the camera runs only while
        // the activity is in the foreground.
        restartScanner();
    }
}

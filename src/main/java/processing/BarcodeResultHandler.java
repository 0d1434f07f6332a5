package processing;

import android.content.Context;
import android.os.Handler;

import barcode.ScanResult;

/** Hands barcodes found on any thread to a Listener on the main thread. */
public class BarcodeResultHandler {

    /** Receives each barcode found, on the main thread. */
    public interface Listener {
        void onBarcodeDetected(ScanResult barcode);
    }

    private final Handler mainHandler;
    private final Listener listener;

    public BarcodeResultHandler(Context context, Listener listener) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    /** Posts the barcode to the listener; may be called from any thread. */
    public void handleResult(final ScanResult barcode) {
        mainHandler.post(() -> listener.onBarcodeDetected(barcode));
    }
}

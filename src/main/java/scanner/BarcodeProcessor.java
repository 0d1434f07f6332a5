package scanner;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.wellavan.mdm.qrcodereader.ui.graphic.BarcodeGraphic;
import com.wellavan.mdm.qrcodereader.ui.graphic.GraphicOverlay;
import com.wellavan.mdm.qrcodereader.ui.graphic.ReticleGraphic;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import barcode.ScanResult;
import camera.CameraSource;
import detector.RawScanResult;
import processing.BarcodeResultHandler;

/**
 * Camera source that decodes barcodes in its preview frames with ZXing, one frame at a time on a
 * background thread (frames arriving meanwhile are skipped). After each frame the overlay shows
 * the reticle and the barcode found; a barcode found goes to the result handler.
 */
public class BarcodeProcessor extends CameraSource {

    private final GraphicOverlay graphicOverlay;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeResultHandler resultHandler;
    private int detectionMode;
    private boolean decoding;
    private boolean barcodeDelivered;

    // Frames decoded in the current one-second window, and the count of the last full window.
    private int frameCount;
    private long fpsWindowStartMs;
    private Integer framesPerSecond;

    public BarcodeProcessor(Context context, GraphicOverlay graphicOverlay) {
        super(context);
        this.graphicOverlay = graphicOverlay;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * 0 (stream): every frame is decoded and each barcode found is delivered, until the camera
     * stops. Any other value (single): frames are no longer decoded once a barcode was delivered.
     */
    public synchronized void setDetectionMode(int mode) {
        this.detectionMode = mode;
    }

    /** Where barcodes found from now on go. */
    public synchronized void setResultHandler(BarcodeResultHandler handler) {
        this.resultHandler = handler;
    }

    @Override
    protected synchronized void processFrame(final byte[] data, final int width, final int height, final int rotationDegrees) {
        if (decoding || (detectionMode != 0 && barcodeDelivered)) {
            returnBuffer(data);
            return;
        }
        decoding = true;
        final long frameStartMs = SystemClock.elapsedRealtime();
        executor.execute(() -> decode(data, width, height, rotationDegrees, frameStartMs));
    }

    @Override
    public void release() {
        super.release();
        executor.shutdownNow();
    }

    // Runs on the background thread.
    private void decode(byte[] data, int width, int height, int rotationDegrees, long frameStartMs) {
        long detectorStartMs = SystemClock.elapsedRealtime();
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            // No barcode in this frame.
            result = null;
        } finally {
            reader.reset();
        }
        long now = SystemClock.elapsedRealtime();
        final long detectorLatency = now - detectorStartMs;
        final long frameLatency = now - frameStartMs;
        returnBuffer(data);

        final ScanResult barcode = result == null ? null
                : new ScanResult(new RawScanResult(result), toUprightMatrix(width, height, rotationDegrees));
        final Integer fps;
        BarcodeResultHandler handler;
        synchronized (this) {
            decoding = false;
            frameCount++;
            if (now - fpsWindowStartMs >= 1000) {
                framesPerSecond = fpsWindowStartMs == 0 ? null : frameCount;
                frameCount = 0;
                fpsWindowStartMs = now;
            }
            fps = framesPerSecond;
            handler = barcode != null ? resultHandler : null;
            if (handler != null) {
                barcodeDelivered = true;
            }
        }

        mainHandler.post(() -> {
            graphicOverlay.clear();
            graphicOverlay.add(new ReticleGraphic(graphicOverlay, frameLatency, detectorLatency, fps));
            if (barcode != null && barcode.getBounds() != null) {
                graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));
            }
            graphicOverlay.postInvalidate();
        });
        if (handler != null) {
            handler.handleResult(barcode);
        }
    }

    /**
     * Matrix from frame coordinates to the upright image the overlay shows (the frame turned
     * clockwise by rotationDegrees), or null when the frame is upright already.
     */
    private static Matrix toUprightMatrix(int width, int height, int rotationDegrees) {
        if (rotationDegrees == 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        if (rotationDegrees == 90) {
            matrix.postTranslate(height, 0);
        } else if (rotationDegrees == 180) {
            matrix.postTranslate(width, height);
        } else {
            matrix.postTranslate(0, width);
        }
        return matrix;
    }
}

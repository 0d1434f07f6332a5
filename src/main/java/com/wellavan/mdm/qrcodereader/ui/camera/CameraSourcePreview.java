/*
 * Shows a camera source's preview in a child SurfaceView. The camera starts only once a source has
 * been given and the surface exists, in whichever order those happen. The flags startPending and
 * surfaceReady record the two events, and both start and surfaceCreated call startIfReady. After
 * the camera starts, the preview size and facing go to the graphic overlay, set for the current
 * orientation. onLayout then sizes the surface so the preview fills the view, cropping equally
 * from two opposite sides.
 */
package com.wellavan.mdm.qrcodereader.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.wellavan.mdm.qrcodereader.ui.graphic.GraphicOverlay;

import java.io.IOException;

import camera.CameraSource;
import com.google.android.gms.common.images.Size;

/** Preview the camera image in the screen. */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final Context context;
    private final SurfaceView surfaceView;
    /**
     * Set when a non-null source arrives; cleared only after the camera has actually started.
     */
    private boolean startPending;
    /**
     * True between surfaceCreated and surfaceDestroyed, as reported by SurfaceCallback.
     */
    private boolean surfaceReady;
    private CameraSource cameraSource;
    private GraphicOverlay graphicOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        startPending = false;
        surfaceReady = false;
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * The overlay is stored before setCameraSource because startIfReady may run at once and
     * configure it. A null source leaves nothing pending.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.graphicOverlay = overlay;
        setCameraSource(cameraSource);
    }


    /**
     * Only the camera is stopped; the source reference and the pending flag keep their values.
     */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void setCameraSource(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startPending = true;
            startIfReady();
        }
    }

    private void startIfReady() throws IOException {
        if (startPending && surfaceReady) {
            // Needs the holder of a live surface. requestLayout makes onLayout run again with the
            // real preview size in place of the 320x240 default.
            cameraSource.start(surfaceView.getHolder());
            requestLayout();

            if (graphicOverlay != null) {
                Size size = cameraSource.getPreviewSize();
                final int width = size.getWidth();
                final int height = size.getHeight();
                final int min = Math.min(width, height);
                final int max = Math.max(width, height);
                // Facing value 1 is the front camera
                boolean isFrontFacing = cameraSource.getCameraFacing() == 1;
                // For example, a 1280x720 preview gives the overlay 720 wide by 1280 high in
                // portrait, and 1280 by 720 in landscape.
                if (isPortraitMode()) {
                    // Swap width and height sizes when in portrait, since it will be rotated 90 degrees.
                    graphicOverlay.setCameraInfo(min, max, isFrontFacing);
                } else {
                    graphicOverlay.setCameraInfo(max, min, isFrontFacing);
                }
                graphicOverlay.refresh();
            }
            // Cleared only after start returns, so an IOException leaves the start pending and the
            // next surfaceCreated tries again.
            startPending = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceReady = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // The callback cannot pass the exception on, so it is only logged.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes here. A later surfaceCreated restarts the camera only if a
            // start is still pending.
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Used until a source reports a non-null preview size.
        int previewWidth = 320;
        int previewHeight = 240;
        if (cameraSource != null) {
            final Size size = cameraSource.getPreviewSize();
            if (size != null) {
                previewWidth = size.getWidth();
                previewHeight = size.getHeight();
            }
        }

        final int width;
        final int height;
        // In portrait the reported width and height are used as they are; in landscape they are
        // swapped.
        if(isPortraitMode()) {
            width = previewWidth;
            height = previewHeight;
        }
        else {
            width = previewHeight;
            height = previewWidth;
        }

        // Computes height and width for potentially doing fit width.
        int childWidth = right - left;
        int childHeight = bottom - top;

        // Compares the preview's height/width with the view's width/height. Example: a 1280x720
        // preview in portrait on a 1080x2160 view gives 0.5625 against 0.5. The first branch is
        // taken with diff = 0.5625*2160 - 1080 = 135, so the surface is laid out from -67 to 1147
        // and 67 px are cut from each side.
        float previewRatio = (float) height / (float) width;
        float screenRatio = (float) childWidth / (float) childHeight;
        if(previewRatio > screenRatio){
            //fit with widevideo screen, cropping the sides
            float diff = previewRatio * childHeight - childWidth;
            // The float is cast to int before the integer division by 2, so an odd diff such as
            // 135 gives 67.
            int cutMargin = (int) diff / 2;
            surfaceView.layout(-cutMargin, 0, childWidth + cutMargin, childHeight);
        }
        else {
            //fit with thinvideo screen, cropping top and bottom
            float diff = childWidth / previewRatio - childHeight;
            int cutMargin = (int) diff / 2;
            surfaceView.layout(0, -cutMargin, childWidth, childHeight + cutMargin);
        }
    }

    /**
     * Any orientation other than portrait, including undefined, is treated as landscape.
     */
    private boolean isPortraitMode() {
        int orientation = context.getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }

        Log.d(TAG, "isPortraitMode returning false by default");
        return false;
    }
}

package camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.List;

/**
 * Runs the back camera through the legacy android.hardware.Camera API: shows its preview on a
 * SurfaceHolder and hands every preview frame (NV21) to processFrame(), which subclasses
 * implement. A subclass gives each frame buffer back with returnBuffer() when done with it.
 */
@SuppressWarnings("deprecation")
public abstract class CameraSource implements Camera.PreviewCallback {
    private static final String TAG = "CameraSource";

    // The supported preview size closest to this one is used.
    private static final int REQUESTED_PREVIEW_WIDTH = 1280;
    private static final int REQUESTED_PREVIEW_HEIGHT = 720;
    // Frame buffers handed to the camera: one can be filled while another is processed.
    private static final int BUFFER_COUNT = 2;

    protected final Context context;

    private Camera camera;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Size previewSize;
    private int rotationDegrees;

    public CameraSource(Context context) {
        this.context = context;
    }

    /**
     * Opens the back camera and starts its preview on the given surface. Does nothing if the
     * camera is already running.
     *
     * @throws IOException if there is no back camera or the surface can't take the preview
     */
    public synchronized void start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) {
            return;
        }
        Camera opened = createCamera();
        try {
            opened.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            opened.release();
            throw e;
        }
        opened.startPreview();
        camera = opened;
    }

    /** Stops the preview and releases the camera; start() may be called again later. */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.setPreviewCallbackWithBuffer(null);
        try {
            camera.setPreviewDisplay(null);
        } catch (IOException e) {
            Log.e(TAG, "Failed to clear camera preview: " + e);
        }
        camera.release();
        camera = null;
    }

    /** Stops the camera for good; subclasses also free what they use for processing. */
    public void release() {
        stop();
    }

    /** Size of the preview frames (as the camera delivers them, not rotated), or null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    /** Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
    public int getCameraFacing() {
        return cameraFacing;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        processFrame(data, previewSize.getWidth(), previewSize.getHeight(), rotationDegrees);
    }

    /**
     * One NV21 preview frame of width x height; rotationDegrees turns it upright. The buffer
     * must be given back with returnBuffer().
     */
    protected abstract void processFrame(byte[] data, int width, int height, int rotationDegrees);

    /** Gives a frame buffer back to the camera to be filled again. */
    protected synchronized void returnBuffer(byte[] data) {
        if (camera != null) {
            camera.addCallbackBuffer(data);
        }
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        cameraFacing = info.facing;

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
        previewSize = new Size(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        setRotation(camera, parameters, info);
        camera.setParameters(parameters);

        camera.setPreviewCallbackWithBuffer(this);
        // NV21 has 12 bits per pixel: a full-size Y plane and a quarter-size interleaved VU plane.
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        }
        return camera;
    }

    private static Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        Camera.Size selected = sizes.get(0);
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - REQUESTED_PREVIEW_WIDTH) + Math.abs(size.height - REQUESTED_PREVIEW_HEIGHT);
            if (diff < minDiff) {
                selected = size;
                minDiff = diff;
            }
        }
        return selected;
    }

    /**
     * Turns the preview to the display's rotation and records how far frames must be rotated to
     * be upright (the formula of Camera.setDisplayOrientation's documentation).
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            // The front preview is mirrored.
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotationDegrees = angle;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }
}

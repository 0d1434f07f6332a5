/*
 * Immutable holder for a camera frame given as an NV21 or YV12 byte buffer with its width, height,
 * rotation and format. create validates the buffer through the private constructor, then passes
 * the format, source code 3, a start timestamp, the dimensions, byte count and rotation to p9.a
 * under the "vision-common" name. The getters expose the stored values, and the matrix is always
 * null.
 */
package vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;
import android.os.SystemClock;

import c4.n9;
import c4.p9;

import java.nio.ByteBuffer;

import javax.annotation.concurrent.Immutable;

import com.google.android.gms.common.internal.Preconditions;

import w6.h_2;

@Immutable
public class VisionImage implements h_2 {
    private final int format;
    private final int height;
    private final Matrix matrix;
    private final int rotationDegrees;
    private final int width;
    private volatile Bitmap bitmap;
    private volatile ByteBuffer buffer;

    /**
     * Takes height before width; create swaps its own width and height arguments to match this
     * order.
     */
    private VisionImage(ByteBuffer byteBuffer, int height, int width, int rotationDegrees, int format) {
        boolean sizeMatches = false;
        // Only NV21 and YV12 buffers are accepted
        Preconditions.checkArgument(format == ImageFormat.NV21 || format == ImageFormat.YV12);
        this.buffer = Preconditions.checkNotNull(byteBuffer);
        // The buffer must hold more than width*height bytes: for 640x480 the limit must exceed
        // 307200, which a full NV21 frame of 460800 bytes (1.5 bytes per pixel) satisfies, while a
        // buffer of exactly 307200 bytes fails.
        if (byteBuffer.limit() > width * height) {
            sizeMatches = true;
        }
        Preconditions.checkArgument(sizeMatches, "Image dimension, ByteBuffer size and format don't match. Please check if the ByteBuffer is in the decalred format.");
        // Resets the position to 0 so readers of getBuffer start at the first byte; the caller's
        // buffer object itself is kept.
        byteBuffer.rewind();
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
        this.matrix = null;
    }

    public static VisionImage create(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        // Taken before validation and passed as startTimeMs; if the constructor throws, no metrics
        // are recorded.
        long elapsedRealTime = SystemClock.elapsedRealtime();
        VisionImage visionImage = new VisionImage(byteBuffer, height, width, rotationDegrees, format);
        recordMetrics(format, 3, elapsedRealTime, height, width, byteBuffer.limit(), rotationDegrees);
        return visionImage;
    }

    private static void recordMetrics(int format, int source, long startTimeMs, int height, int width, int byteSize, int rotation) {
        p9.a(n9.b("vision-common"), format, source, startTimeMs, height, width, byteSize, rotation);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public Matrix getMatrix() {
        return this.matrix;
    }

    public int getFormat() {
        return this.format;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * A buffer-backed frame carries no media Image, so this method and getPlanes both return null.
     */
    public Image getImage() {
        return null;
    }

    public Image.Plane[] getPlanes() {
        return null;
    }

    public int getRotationDegrees() {
        return this.rotationDegrees;
    }

    public int getWidth() {
        return this.width;
    }
}

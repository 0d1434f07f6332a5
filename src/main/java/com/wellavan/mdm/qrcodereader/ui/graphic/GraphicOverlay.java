package com.wellavan.mdm.qrcodereader.ui.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview. Graphics give their positions in camera image
 * coordinates (the size set by setCameraInfo); the overlay scales them to fill the view, cropping
 * the centre the way CameraSourcePreview crops the preview, and mirrors them for the front camera.
 */
public class GraphicOverlay extends View {
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    // Maps camera image coordinates to view coordinates.
    private final Matrix transformationMatrix = new Matrix();

    private int imageWidth;
    private int imageHeight;
    private float scaleFactor = 1.0f;
    // Parts of the scaled image cut off on each side (left and right, or top and bottom).
    private float postScaleWidthOffset;
    private float postScaleHeightOffset;
    private boolean isImageFlipped;
    private boolean needUpdateTransformation = true;

    /** One item drawn on the overlay. */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;
        private final Matrix boundingBox = new Matrix();

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /** Draws the graphic; positions go through translateX/translateY or getBoundingBox(). */
        public abstract void draw(Canvas canvas);

        /**
         * The image-to-view matrix as of the last updateTransform(): it places something the size
         * of the camera image over the whole preview.
         */
        public Matrix getBoundingBox() {
            return boundingBox;
        }

        /** Takes over the overlay's current image-to-view matrix. */
        public void updateTransform() {
            overlay.updateTransformationIfNeeded();
            boundingBox.set(overlay.transformationMatrix);
        }

        /** View x of an image x (mirrored for the front camera). */
        public float translateX(float x) {
            float scaled = x * overlay.scaleFactor - overlay.postScaleWidthOffset;
            return overlay.isImageFlipped ? overlay.getWidth() - scaled : scaled;
        }

        /** View y of an image y. */
        public float translateY(float y) {
            return y * overlay.scaleFactor - overlay.postScaleHeightOffset;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        needUpdateTransformation = true);
    }

    /** Removes all graphics and redraws. */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /** Adds a graphic; it shows at the next redraw. */
    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    /**
     * Size of the camera image as shown (already rotated upright) and whether it is mirrored
     * (front camera).
     */
    public void setCameraInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.isImageFlipped = isFlipped;
            needUpdateTransformation = true;
        }
    }

    /** Redraws the graphics, e.g. after setCameraInfo. */
    public void refresh() {
        postInvalidate();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    private void updateTransformationIfNeeded() {
        if (!needUpdateTransformation || imageWidth <= 0 || imageHeight <= 0
                || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float viewAspectRatio = (float) getWidth() / getHeight();
        float imageAspectRatio = (float) imageWidth / imageHeight;
        postScaleWidthOffset = 0;
        postScaleHeightOffset = 0;
        if (viewAspectRatio > imageAspectRatio) {
            // The view is wider than the image: fit the width, crop top and bottom.
            scaleFactor = (float) getWidth() / imageWidth;
            postScaleHeightOffset = ((float) getWidth() / imageAspectRatio - getHeight()) / 2;
        } else {
            // The view is taller than the image: fit the height, crop the sides.
            scaleFactor = (float) getHeight() / imageHeight;
            postScaleWidthOffset = ((float) getHeight() * imageAspectRatio - getWidth()) / 2;
        }
        transformationMatrix.reset();
        transformationMatrix.setScale(scaleFactor, scaleFactor);
        transformationMatrix.postTranslate(-postScaleWidthOffset, -postScaleHeightOffset);
        if (isImageFlipped) {
            transformationMatrix.postScale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        needUpdateTransformation = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.updateTransform();
                graphic.draw(canvas);
            }
        }
    }
}

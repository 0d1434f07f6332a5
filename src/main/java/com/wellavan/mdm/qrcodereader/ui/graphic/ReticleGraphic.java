/*
 * Draws a scanning reticle over the camera preview: a box sized from the screen, a dimmed area
 * around it, corner brackets, and a red strip across its middle whose alpha cycles through eight
 * values. The constructor builds the box with updateRect and places the pulse strip from it. Later
 * updateRect calls move the box, mask and corners but not the pulse strip. Each draw schedules
 * another redraw of the box area 80 ms later, which keeps the pulse moving. Debug text for image
 * size and latencies is drawn only when showDebugInfo is true.
 */
package com.wellavan.mdm.qrcodereader.ui.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.Locale;

import display.ScreenUtils;

/** Draw the detected barcode in the preview. */
public class ReticleGraphic extends GraphicOverlay.Graphic {

    /* Background colour. */
    private final Paint clearPaint;
    /* Text colour. */
    private final Paint textPaint;
    /* Box colour. */
    private final Paint boxPaint;
    /* Corner paint. */
    private final Paint cornerPaint;
    /* Dim colour. */
    private final Paint dimPaint;
    private final GraphicOverlay overlay;
    /**
     * This value and the two below are used only in the debug text.
     */
    private final long frameLatency;
    private final long detectorLatency;
    private final Integer fps;
    /**
     * updateRect replaces this object rather than changing it; every drawing method reads it.
     */
    private Rect boxRect;
    private final int cornerLength;
    private final RectF pulseRect;
    /**
     * Index into PULSE_ALPHAS for the next frame.
     */
    private int pulseIndex;

    /**
     * Alpha rises from transparent to opaque and falls back. One cycle is eight frames, about 640
     * ms at 80 ms per frame.
     */
    private final static int[] PULSE_ALPHAS = new int[] {
            0, 0x40, 0x80, 0xc0, 0xff, 0xc0, 0x80, 0x40
    };

    /**
     * Controls whether draw goes on to write the debug text.
     */
    private boolean showDebugInfo = false;

    public ReticleGraphic(GraphicOverlay overlay, long frameLatency, long detectorLatency, Integer fps) {
        super(overlay);

        this.overlay = overlay;
        this.frameLatency = frameLatency;
        this.detectorLatency = detectorLatency;
        this.fps = fps;

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(60.0f);
        textPaint.setShadowLayer(5.0f, 0f, 0f, Color.BLACK);

        boxPaint = new Paint();
        boxPaint.setColor(Color.YELLOW);
        boxPaint.setStrokeWidth(4.0f);

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);

        dimPaint = new Paint();
        dimPaint.setColor(Color.BLACK);
        dimPaint.setAlpha(32);

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.YELLOW);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(5.0F);
        // 12 dp converted with the screen's horizontal dpi; see dpToPixels.
        cornerLength = dpToPixels(12);

        // The index goes from 0 to 1 here, so the first frame uses alpha 0x40.
        pulseIndex = (pulseIndex + 1) % PULSE_ALPHAS.length;
        updateRect();
        int center_y = boxRect.top + boxRect.height() / 2;
        // A 4 px tall strip centred vertically in the box and inset 1 px on each side. For
        // example, a box with top 300 and height 877 gives a centre of 738 and a strip from 736 to
        // 740.
        pulseRect = new RectF(boxRect.left + 1,
                            center_y - 2,
                            boxRect.right - 1,
                            center_y + 2);
        updateTransform();
    }

    @Override
    public synchronized void draw(Canvas canvas) {

        // The corners and pulse are drawn after the mask, so the parts of the corner lines that
        // lie on the dimmed area show at full colour.
        drawBox(canvas);
        drawMask(canvas);
        drawCorners(canvas);
        drawPulse(canvas);

        if(!showDebugInfo) return;

        // Draws other text over it (e.g. debug info, fps, latency)
        canvas.drawText("InputImage size: " + overlay.getImageHeight() + "x"
                + overlay.getImageWidth(), 30.0f, 90.0f, textPaint);

        if (fps != null) {
            canvas.drawText("FPS: " + fps + ", Frame latency: "
                    + frameLatency + " ms", 30.0f, 150.0f, textPaint);
        } else {
            canvas.drawText("Frame latency: "
                    + frameLatency + " ms", 30.0f, 150.0f, textPaint);
        }
        canvas.drawText("Detector latency: "
                + detectorLatency + " ms", 30.0f, 210.0f, textPaint);
    }

    public int dpToPixels(int dp){
        // xdpi is a float divided by 160, and the result is rounded. On a 480 xdpi screen, 12 dp
        // becomes 36 px.
        return Math.round(dp * (overlay.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void drawPulse(Canvas canvas) {

        final Paint p = new Paint();
        p.setColor(Color.RED);
        p.setAlpha(PULSE_ALPHAS[pulseIndex]);
        p.setStyle(Paint.Style.FILL);
        // Moves on by one step on every draw, wrapping from 7 back to 0.
        pulseIndex = (pulseIndex + 1) % PULSE_ALPHAS.length;
        canvas.drawRect(pulseRect, p);

        // This makes the animation keep happening
        overlay.postInvalidateDelayed(80,
                boxRect.left - 10,
                boxRect.top - 10,
                boxRect.right + 10,
                boxRect.bottom + 10);
    }

    /**
     * Each corner is drawn as two cornerLength lines meeting 1 px outside the box: one runs along
     * the vertical edge and one along the horizontal edge.
     */
    public void drawCorners(Canvas canvas) {

        // Upper left corner
        canvas.drawLine(boxRect.left - 1, boxRect.top - 1,
                boxRect.left - 1, boxRect.top - 1 + cornerLength,
                cornerPaint);
        canvas.drawLine(boxRect.left - 1, boxRect.top - 1,
                boxRect.left - 1 + cornerLength, boxRect.top - 1,
                cornerPaint);

        // Lower left corner
        canvas.drawLine(boxRect.left - 1, boxRect.bottom + 1,
                boxRect.left - 1, boxRect.bottom + 1 - cornerLength,
                cornerPaint);
        canvas.drawLine(boxRect.left - 1, boxRect.bottom + 1,
                boxRect.left - 1 + cornerLength, boxRect.bottom + 1,
                cornerPaint);

        // Upper right corner
        canvas.drawLine(boxRect.right + 1, boxRect.top - 1,
                boxRect.right + 1, boxRect.top - 1 + cornerLength,
                cornerPaint);
        canvas.drawLine(boxRect.right + 1, boxRect.top - 1,
                boxRect.right + 1 - cornerLength, boxRect.top - 1,
                cornerPaint);

        // Lower right corner
        canvas.drawLine(boxRect.right + 1, boxRect.bottom + 1,
                boxRect.right + 1, boxRect.bottom + 1 - cornerLength,
                cornerPaint);
        canvas.drawLine(boxRect.right + 1, boxRect.bottom + 1,
                boxRect.right + 1 - cornerLength, boxRect.bottom + 1,
                cornerPaint);
    }

    public void drawMask(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the dimmed rect around the scanning area
        canvas.drawRect(0, 0, width, boxRect.top, dimPaint);
        canvas.drawRect(0, boxRect.top, boxRect.left, boxRect.bottom + 1, dimPaint);
        canvas.drawRect(boxRect.right + 1, boxRect.top, width, boxRect.bottom + 1, dimPaint);
        canvas.drawRect(0, boxRect.bottom + 1, width, height, dimPaint);
    }

    /**
     * Uses the same instance lock as draw, so a new box is not assigned while a frame is being
     * drawn. If the screen size is unknown, the previous box is kept.
     */
    public synchronized void updateRect() {
        Point screenSize = ScreenUtils.getScreenSize(overlay.getContext());
        if(screenSize == null) return;

        // Example for a 1080x2340 screen: width 0.875*1080 = 945; height 0.8125*2340 = 1901,
        // capped to 877. That gives left = 135/2 = 67 and top = 1463/3 = 487.
        int dim_width = computeDimension(.875f, screenSize.x, 180, 1680);
        int dim_height = computeDimension(.8125f, screenSize.y, 180, 877);

        int left = (screenSize.x - dim_width) / 2;
        int top;
        // With a German default locale the box sits higher, because the free height is divided by
        // 3.5 instead of 3; in the example above top becomes 418.
        if (Locale.getDefault().getLanguage().equals("de")) {
            top = (int) ((screenSize.y - dim_height) / 3.5);
        } else {
            top = (int) ((screenSize.y - dim_height) / 3);
        }
        boxRect = new Rect(left,
                top,
                left + dim_width,
                top + dim_height);
    }

    /**
     * Truncates pct*screenSize to an int and clamps it to the range threshMin..threshMax.
     */
    private static int computeDimension(float pct, int screenSize,
            int threshMin, int threshMax)
    {
        int formula = (int) (pct * screenSize);
        if (formula < threshMin) {
            return threshMin;
        } else if (formula > threshMax) {
            return threshMax;
        }

        return formula;
    }

    /**
     * Fills the box with clearPaint, which is fully transparent.
     */
    public void drawBox(Canvas canvas) {
        canvas.drawRect(boxRect, clearPaint);
    }
}

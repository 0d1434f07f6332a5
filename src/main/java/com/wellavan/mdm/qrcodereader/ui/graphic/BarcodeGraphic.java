/*
 * Draws one scanned code on the overlay. Its bounds are mapped from image to view coordinates and
 * outlined in yellow. The raw text is written in green on a filled yellow label just above the
 * box's top-left corner. All three paints are built once, in the constructor.
 */
package com.wellavan.mdm.qrcodereader.ui.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import barcode.ScanResult;

public class BarcodeGraphic extends GraphicOverlay.Graphic {


    private final ScanResult barcode;

    /** Paint used to draw the box around the barcode. */
    private final Paint boxPaint;
    /**
     * Fill paint for the label strip behind the text.
     */
    private final Paint backgroundPaint;


    /** Paint used to draw the barcode value. */
    private final Paint textPaint;

    public BarcodeGraphic(GraphicOverlay overlay, ScanResult barcode) {
        super(overlay);

        this.barcode = barcode;

        boxPaint = new Paint();
        boxPaint.setColor(Color.YELLOW);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(54.0f);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.YELLOW);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /** Draws the barcode block annotations for position, size, and raw value on the supplied canvas. */
    @Override
    public void draw(Canvas canvas) {
        if (barcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        // translate (scale)
        final RectF rect = new RectF(barcode.getBounds());
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        // If translateX reverses the two x values, they are reordered so that left stays below
        // right. Top and bottom are taken as mapped, without reordering.
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);

        // actual drawing
        canvas.drawRect(rect, boxPaint);

        final float textWidth = textPaint.measureText(barcode.getRawText());
        // The label is 62 px tall and ends at the box top. It extends 4 px left of the text and 8
        // px past the measured width; for example, 200 px of text at rect.left 100 gives a label
        // from 96 to 308. The baseline sits 4 px above the box, so the 54 px text fits inside the
        // label.
        canvas.drawRect(rect.left - 4,
                    rect.top - 62,
                    rect.left + textWidth + 8,
                    rect.top,
                    backgroundPaint);

        canvas.drawText(barcode.getRawText(), rect.left, rect.top - 4.0f, textPaint);
    }
}

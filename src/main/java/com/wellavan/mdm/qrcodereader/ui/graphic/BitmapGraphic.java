package com.wellavan.mdm.qrcodereader.ui.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Contains a bitmap to show in an overlay graphic. */
public class BitmapGraphic extends GraphicOverlay.Graphic {

    private final Bitmap bitmap;

    public BitmapGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    /** Draws the bitmap on the given {@see Canvas}. */
    @Override
    public void draw(Canvas canvas) {
        // The bitmap is scaled to fill getBoundingBox(); a null Paint draws with default settings.
        canvas.drawBitmap(bitmap, getBoundingBox(), null);
    }
}

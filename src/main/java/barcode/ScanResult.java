/*
 * Wraps a detector result and maps its bounding box and corner points through an optional Matrix
 * at construction. Text and raw-format queries go straight to the wrapped result.
 */
package barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import util.MatrixUtils;

import common.ResultWrapper;

import detector.RawScanResult;

public class ScanResult {

    private final Rect bounds;
    private final Point[] points;
    private final RawScanResult result;

    public ScanResult(RawScanResult rawResult, Matrix transform) {
        result = ResultWrapper.checkNotNull(rawResult);

        Rect box = rawResult.getBoundingBox();
        // When either the box or the transform is null, the box is stored as returned with no
        // mapping; the corner points below follow the same rule.
        if (box != null && transform != null) MatrixUtils.transformRect(box, transform);
        bounds = box;

        Point[] point = rawResult.getCornerPoints();
        if (point != null && transform != null) MatrixUtils.transformPoints(point, transform);
        points = point;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public Point[] getPoints() {
        return this.points;
    }

    public String getText() {
        return result.getText();
    }

    /**
     * For example, 4096 is returned as is, while 4097 and 0 give -1; negative formats also pass
     * through unchanged.
     */
    public int getFormat() {
        int format = result.getFormat();
        // Zero and values above 4096 are reported as unknown (-1).
        return format <= 4096 && format != 0 ? format : -1;
    }

    public String getRawText() {
        return result.getRawText();
    }

    public int getRawFormat() {
        return result.getRawFormat();
    }
}

package detector;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ResultParser;

/**
 * One barcode as the ZXing decoder found it in a camera frame; positions are in frame
 * coordinates.
 */
public class RawScanResult {

    private final Result result;

    public RawScanResult(Result result) {
        this.result = result;
    }

    /** Smallest rectangle around the result points, or null when the decoder gave none. */
    public Rect getBoundingBox() {
        Point[] points = getCornerPoints();
        if (points == null) {
            return null;
        }
        Rect box = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
        for (Point point : points) {
            box.union(point.x, point.y);
        }
        return box;
    }

    /**
     * The decoder's result points (for a QR code the finder pattern centres), or null when there
     * are none.
     */
    public Point[] getCornerPoints() {
        ResultPoint[] resultPoints = result.getResultPoints();
        if (resultPoints == null || resultPoints.length == 0) {
            return null;
        }
        Point[] points = new Point[resultPoints.length];
        for (int i = 0; i < resultPoints.length; i++) {
            points[i] = new Point(Math.round(resultPoints[i].getX()), Math.round(resultPoints[i].getY()));
        }
        return points;
    }

    /** The value in a form for display (e.g. a URL, or the text of a plain text code). */
    public String getText() {
        return ResultParser.parseResult(result).getDisplayResult();
    }

    /**
     * Format as a single bit: 1 Code 128, 2 Code 39, 4 Code 93, 8 Codabar, 16 Data Matrix,
     * 32 EAN-13, 64 EAN-8, 128 ITF, 256 QR code, 512 UPC-A, 1024 UPC-E, 2048 PDF417, 4096 Aztec;
     * 0 for the other formats ZXing reads.
     */
    public int getFormat() {
        switch (result.getBarcodeFormat()) {
            case CODE_128: return 1;
            case CODE_39: return 2;
            case CODE_93: return 4;
            case CODABAR: return 8;
            case DATA_MATRIX: return 16;
            case EAN_13: return 32;
            case EAN_8: return 64;
            case ITF: return 128;
            case QR_CODE: return 256;
            case UPC_A: return 512;
            case UPC_E: return 1024;
            case PDF_417: return 2048;
            case AZTEC: return 4096;
            default: return 0;
        }
    }

    /** The decoded text exactly as encoded. */
    public String getRawText() {
        return result.getText();
    }

    /** The format as the decoder reports it: the ordinal of ZXing's BarcodeFormat. */
    public int getRawFormat() {
        return result.getBarcodeFormat().ordinal();
    }
}

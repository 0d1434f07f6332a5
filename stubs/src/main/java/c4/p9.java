// Stand-in for ML Kit's internal input-image metrics recorder (obfuscated c4.p9 in ML Kit
// vision-common), which is not served by a public registry. ML Kit sends these metrics to its
// telemetry; this stand-in writes them to the log under the library's name.
package c4;

import android.os.SystemClock;
import android.util.Log;

public final class p9 {

    private p9() {
    }

    /**
     * Records one input image creation: image format, source kind, start time (elapsedRealtime ms),
     * height, width, byte size and rotation in degrees.
     */
    public static void a(n9 logger, int format, int source, long startTimeMs, int height, int width, int byteSize, int rotation) {
        long latencyMs = SystemClock.elapsedRealtime() - startTimeMs;
        Log.v(logger.libraryName, "InputImage created: format=" + format + ", source=" + source
                + ", latency=" + latencyMs + " ms, size=" + width + "x" + height
                + ", bytes=" + byteSize + ", rotation=" + rotation);
    }
}

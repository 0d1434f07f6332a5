// Stand-in for ML Kit's internal per-library event logger (obfuscated c4.n9 in ML Kit vision-common),
// which is not served by a public registry. It only names the library whose events it records.
package c4;

import java.util.HashMap;
import java.util.Map;

public final class n9 {

    private static final Map<String, n9> loggers = new HashMap<>();

    final String libraryName;

    private n9(String libraryName) {
        this.libraryName = libraryName;
    }

    /** The one logger for the named library. */
    public static synchronized n9 b(String libraryName) {
        n9 logger = loggers.get(libraryName);
        if (logger == null) {
            logger = new n9(libraryName);
            loggers.put(libraryName, logger);
        }
        return logger;
    }
}

package util;

import java.util.Arrays;

/** Null-safe equality and hashing of field values, for equals() and hashCode(). */
public final class Objects {

    private Objects() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /** Hash code of the values in order; null values count as 0. */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}

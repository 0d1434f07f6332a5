package common;

/** Null check used where a result object is taken over. */
public final class ResultWrapper {

    private ResultWrapper() {
    }

    /** Returns the reference unchanged; throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}

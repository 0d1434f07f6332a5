/*
 * Lets other packages get a ToStringHelper, whose constructor is package-private.
 */
package helper;

/** Creates ToStringHelpers. */
public final class ToStringHelperFactory {

    private ToStringHelperFactory() {
    }

    public static ToStringHelper create(String className) {
        return new ToStringHelper(className);
    }
}

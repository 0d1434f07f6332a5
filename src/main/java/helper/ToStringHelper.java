package helper;

import java.util.ArrayList;
import java.util.List;

/** Builds "Name{a=1, b=2}" from a class name and named values, in the order they were added. */
public final class ToStringHelper {

    private final String className;
    private final List<String> parts = new ArrayList<>();

    ToStringHelper(String className) {
        this.className = className;
    }

    public ToStringHelper add(String name, Object value) {
        parts.add(name + "=" + value);
        return this;
    }

    @Override
    public String toString() {
        return className + "{" + String.join(", ", parts) + "}";
    }
}

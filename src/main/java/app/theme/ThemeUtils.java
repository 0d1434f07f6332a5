package app.theme;

import android.content.Context;
import android.util.TypedValue;

/** Reads values of the context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The boolean the theme gives the attribute, or defValue when it gives none. */
    public static boolean getBoolean(Context context, int attr, boolean defValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defValue;
    }
}

package app.color;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/** Color arithmetic on ARGB ints, and theme color lookup. */
public final class ColorMath {

    private ColorMath() {
    }

    /**
     * The color the theme gives the attribute (a color value or a color resource), or defColor
     * when it gives none.
     */
    public static int getAttrColor(Context context, int attr, int defColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defColor;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return defColor;
    }

    /** Blends each ARGB channel: ratio 0 gives color1, ratio 1 gives color2. */
    public static int mix(int color1, int color2, float ratio) {
        return ColorUtils.blendARGB(color1, color2, ratio);
    }

    /** Draws overlayColor, with its own alpha, over background ("source over"). */
    public static int overlay(int background, int overlayColor) {
        return ColorUtils.compositeColors(overlayColor, background);
    }
}

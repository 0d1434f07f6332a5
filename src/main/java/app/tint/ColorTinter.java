/*
 * Blends theme colors into surfaces drawn in the theme's background color, more strongly the
 * higher the elevation. Theme attributes and screen density are read once at construction;
 * tintIfNeeded filters colors, and tint mixes toward the primary color by an opacity from
 * computeOpacity, adds a faint overlay and restores the input's alpha.
 */
package app.tint;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import app.attrs.AttrIds;
import app.color.ColorMath;
import app.theme.ThemeUtils;

public class ColorTinter {
    /**
     * Rounds 5.1 to 5, the alpha given to the overlay color.
     */
    private static final int maxAlphaDelta = (int) Math.round(255 * 0.02);//opacity * 255

    private final boolean enabled;
    private final int primaryColor;
    private final int overlayColor;
    private final int backgroundColor;
    private final float density;

    public ColorTinter(Context context) {
        this(
                ThemeUtils.getBoolean(context, AttrIds.tintEnabled, false),
                ColorMath.getAttrColor(context, AttrIds.tintColor, 0),
        		ColorMath.getAttrColor(context, AttrIds.tintOverlayColor, 0),
                ColorMath.getAttrColor(context, AttrIds.tintBackgroundColor, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ColorTinter(boolean enabled, int primaryColor, int overlayColor, int backgroundColor, float density) {
        this.enabled = enabled;
        this.primaryColor = primaryColor;
        this.overlayColor = overlayColor;
        this.backgroundColor = backgroundColor;
        this.density = density;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean isBackgroundColor(int color) {
        // Only the input's alpha is forced to 255, so a match also requires backgroundColor itself
        // to be opaque.
        return ColorUtils.setAlphaComponent(color, 255) == backgroundColor;
    }

    public int tintIfNeeded(int color, float elevation) {
        if (!enabled || !isBackgroundColor(color)) return color;
        return tint(color, elevation);
    }

    public int tint(int color, float elevation) {
        float opacity = computeOpacity(elevation);

        int alpha = Color.alpha(color);
        int tintColor = ColorMath.mix(ColorUtils.setAlphaComponent(color, 255), primaryColor, opacity);

        // Apply overlay tint color (which has alpha)
        if (opacity > 0 && overlayColor != 0) {
            // Applied only when some tint is due and an overlay is set; 0 is the default the
            // context constructor passes when the attribute is missing.
            tintColor = ColorMath.overlay(tintColor, ColorUtils.setAlphaComponent(overlayColor, maxAlphaDelta));
        }

        return ColorUtils.setAlphaComponent(tintColor, alpha);
    }

    // Opacity grows logarithmically with elevation and is capped at 1
    public float computeOpacity(float elevation) {
        if (density <= 0 || elevation <= 0) return 0;
        // Example: density 2 and elevation 2 give ln(2) × 4.5 + 2 ≈ 5.1, so 0.051; elevation 8
        // gives ln(5) × 4.5 + 2 ≈ 9.2, so 0.092. Any positive elevation yields at least 0.02.
        return Math.min(((float) Math.log1p(elevation / density) * 4.5f + 2) / 100, 1);
    }
}

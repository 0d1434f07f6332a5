package app.attrs;

/**
 * Theme attributes ColorTinter reads: the Material elevation-overlay switch and color, the
 * primary color, and the theme's window background color.
 */
public final class AttrIds {

    public static final int tintEnabled = com.google.android.material.R.attr.elevationOverlayEnabled;
    public static final int tintColor = androidx.appcompat.R.attr.colorPrimary;
    public static final int tintOverlayColor = com.google.android.material.R.attr.elevationOverlayColor;
    public static final int tintBackgroundColor = android.R.attr.colorBackground;

    private AttrIds() {
    }
}

package display;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/** Screen measurements. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Size in pixels of the default display's area available to the app, or null when the context
     * gives no window manager.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }
}

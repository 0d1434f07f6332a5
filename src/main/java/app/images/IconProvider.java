package app.images;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import app.devicepolicy.MdmHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads row icons off the main thread: the installed app's own icon when the package is on the
 * device, otherwise the image given by the policy (an http(s) URL or Base64 image data). The
 * default icon shows until the real one is ready, and stays when none can be read.
 */
public class IconProvider {
    private final Context context;
    private final int defaultIconId;
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // touched on the main thread only
    private final Map<String, Drawable> cache = new HashMap<>();

    /**
     * @param defaultIconId drawable shown while loading and when no icon can be read
     * @param threadCount   number of icons loaded at the same time
     */
    public IconProvider(Context context, int defaultIconId, int threadCount) {
        this.context = context.getApplicationContext();
        this.defaultIconId = defaultIconId;
        // idle threads end, so a provider that is no longer used leaves no thread behind
        this.executor = new ThreadPoolExecutor(threadCount, threadCount, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Rows are recycled, so the icon is set only while the view still belongs to the same item.
     */
    public void loadIcon(final ImageView imageView, final String packageName, final String iconSource) {
        final String key = packageName + "|" + iconSource;
        imageView.setTag(key);
        Drawable cached = cache.get(key);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        imageView.setImageResource(defaultIconId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable icon = readIcon(packageName, iconSource);
                if (icon != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cache.put(key, icon);
                            if (key.equals(imageView.getTag())) {
                                imageView.setImageDrawable(icon);
                            }
                        }
                    });
                }
            }
        });
    }

    private Drawable readIcon(String packageName, String iconSource) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                return context.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: use the policy's image
            }
        }
        if (TextUtils.isEmpty(iconSource)) return null;
        try {
            Bitmap bitmap;
            if (iconSource.startsWith("http://") || iconSource.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(iconSource).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            } else {
                // drops a "data:image/png;base64," prefix if there is one
                byte[] bytes = Base64.decode(iconSource.substring(iconSource.indexOf(',') + 1), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            return (bitmap != null) ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "IconProvider::readIcon ", e);
            return null;
        }
    }
}

/*
 * Stand-in for the dylan common library's AsyncImageLoader: fetches images over HTTP on worker
 * threads, decodes them down to a width limit, keeps them in memory and delivers them on the
 * main thread.
 */
package com.dylan.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncImageLoader {

    /** Receives a loaded image on the main thread; bitmap is null when the load failed. */
    public interface OnImageLoadedListener {
        void onImageLoaded(String url, Bitmap bitmap);
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "image-loader");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The URL each image view waits for, across all loaders (main thread only). */
    private static final Map<ImageView, String> BOUND = new WeakHashMap<ImageView, String>();
    private static AsyncImageLoader sDefault;

    private volatile int mLimitWidth;
    private final LruCache<String, Bitmap> mCache;
    /** Listeners of loads in flight, by URL (main thread only). */
    private final Map<String, List<OnImageLoadedListener>> mPending = new HashMap<String, List<OnImageLoadedListener>>();

    /**
     * limitWidth: images wider than this are decoded down to about this width (0: no limit).
     * a and b: the app always passes (1, 2) and their meaning is not known; they are not used.
     */
    public AsyncImageLoader(int limitWidth, int a, int b) {
        mLimitWidth = limitWidth;
        int cacheBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        mCache = new LruCache<String, Bitmap>(cacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount());
            }
        };
    }

    /** The shared loader used when none is passed. */
    public static synchronized AsyncImageLoader theDefault() {
        if (sDefault == null)
            sDefault = new AsyncImageLoader(0, 1, 2);
        return sDefault;
    }

    public void setLimitWidth(int px) {
        mLimitWidth = px;
    }

    /** Loads url and hands the image to l on the main thread. Call on the main thread. */
    public void loadImage(final String url, OnImageLoadedListener l) {
        if (url == null || url.trim().isEmpty() || l == null)
            return;
        Bitmap cached = mCache.get(url);
        if (cached != null) {
            l.onImageLoaded(url, cached);
            return;
        }
        List<OnImageLoadedListener> waiting = mPending.get(url);
        if (waiting != null) {
            waiting.add(l);
            return;
        }
        waiting = new ArrayList<OnImageLoadedListener>();
        waiting.add(l);
        mPending.put(url, waiting);
        final int limitWidth = mLimitWidth;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url, limitWidth);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null)
                            mCache.put(url, bitmap);
                        List<OnImageLoadedListener> listeners = mPending.remove(url);
                        if (listeners != null)
                            for (OnImageLoadedListener one : listeners)
                                one.onImageLoaded(url, bitmap);
                    }
                });
            }
        });
    }

    /**
     * Loads url into iv. The view is bound to the last URL given, so an image that arrives after
     * the view was bound to another URL (or to none: url null) is dropped. Call on the main thread.
     */
    public void loadImage(ImageView iv, String url) {
        loadImage(iv, url, false);
    }

    /** The same; with circle the image is cropped to a circle (avatars). */
    public void loadImage(final ImageView iv, String url, final boolean circle) {
        if (iv == null)
            return;
        if (url == null || url.trim().isEmpty()) {
            BOUND.remove(iv);
            return;
        }
        BOUND.put(iv, url);
        loadImage(url, new OnImageLoadedListener() {
            @Override
            public void onImageLoaded(String loadedUrl, Bitmap bitmap) {
                if (bitmap == null || !loadedUrl.equals(BOUND.get(iv)))
                    return;
                iv.setImageBitmap(circle ? toCircle(bitmap) : bitmap);
            }
        });
    }

    private static Bitmap fetch(String url, int limitWidth) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            byte[] data = readAll(conn.getInputStream());
            return decode(data, limitWidth);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Decodes with a power-of-two sample size, then scales down to limitWidth if still wider. */
    private static Bitmap decode(byte[] data, int limitWidth) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (limitWidth > 0)
            while (bounds.outWidth / (options.inSampleSize * 2) >= limitWidth)
                options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null || limitWidth <= 0 || bitmap.getWidth() <= limitWidth)
            return bitmap;
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * limitWidth / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, limitWidth, height, true);
        if (scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }

    private static Bitmap toCircle(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (src.getWidth() != size || src.getHeight() != size) {
            Matrix m = new Matrix();
            m.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
            shader.setLocalMatrix(m);
        }
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}

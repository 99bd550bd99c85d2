/*
 * Stand-in for the dylan uiparts NetImageView: an ImageView that downloads its picture from a URL
 * off the main thread and shows it on the main thread.
 */
package com.dylan.uiparts.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NetImageView extends ImageView {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "NetImageView");
            t.setDaemon(true);
            return t;
        }
    });
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32);

    /** The URL this view should show now; a download for any other URL is dropped. */
    private String mUrl;

    public NetImageView(Context context) {
        super(context);
    }

    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Loads url over the current drawable; a null or blank url keeps it. */
    public void setImage(String url) {
        load(url);
    }

    /** Shows defaultResId (0: keeps the current drawable), then loads url over it. */
    public void setImageUrl(String url, int defaultResId) {
        if (defaultResId != 0) {
            setImageResource(defaultResId);
        }
        load(url);
    }

    @Override
    public void setImageResource(int resId) {
        // A placeholder set by the caller replaces any pending download.
        mUrl = null;
        super.setImageResource(resId);
    }

    private void load(String url) {
        if (url == null || url.trim().length() == 0) {
            mUrl = null;
            return;
        }
        final String u = url.trim();
        mUrl = u;
        Bitmap cached = CACHE.get(u);
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        final int limit = getResources().getDisplayMetrics().widthPixels;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = download(u, limit);
                if (bmp == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CACHE.put(u, bmp);
                        if (u.equals(mUrl)) {
                            setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    /** Downloads and decodes the image, scaled down by powers of two to about limitWidth. */
    static Bitmap download(String url, int limitWidth) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            while (limitWidth > 0 && opts.outWidth / (sample * 2) >= limitWidth) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

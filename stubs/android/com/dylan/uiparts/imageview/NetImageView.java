/*
 * Stand-in for the dylan uiparts NetImageView: an ImageView that downloads its picture from a URL
 * off the main thread (through AsyncImageLoader) and shows it on the main thread.
 */
package com.dylan.uiparts.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dylan.common.utils.AsyncImageLoader;

public class NetImageView extends ImageView {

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
        AsyncImageLoader.theDefault().loadImage(this, url);
    }

    /** Shows defaultResId (0: keeps the current drawable), then loads url over it. */
    public void setImageUrl(String url, int defaultResId) {
        if (defaultResId != 0) {
            setImageResource(defaultResId);
        }
        setImage(url);
    }

    @Override
    public void setImageResource(int resId) {
        // A placeholder set by the caller replaces any pending download.
        AsyncImageLoader.theDefault().loadImage(this, null);
        super.setImageResource(resId);
    }
}

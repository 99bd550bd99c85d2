/*
 * Stand-in for the dylan common library's Drawables: drawables with their bounds already set,
 * ready for setCompoundDrawables.
 */
package com.dylan.common.sketch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Drawables {

    /** The drawable at its intrinsic size. */
    public static Drawable getDrawable(Context c, int res) {
        Drawable d = c.getResources().getDrawable(res);
        if (d != null)
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    /** The bitmap as a drawable width pixels wide, aspect ratio kept. */
    public static Drawable getDrawable(Bitmap b, int width) {
        if (b == null)
            return null;
        int height = b.getWidth() > 0 ? Math.round((float) b.getHeight() * width / b.getWidth()) : 0;
        Drawable d = new BitmapDrawable(Resources.getSystem(), b);
        d.setBounds(0, 0, width, height);
        return d;
    }
}

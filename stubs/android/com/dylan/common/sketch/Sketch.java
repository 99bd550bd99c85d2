/*
 * Stand-in for the dylan common library's Sketch: short static helpers that find a child view by
 * id and set or read its text, visibility, image, listeners and state.
 */
package com.dylan.common.sketch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dylan.common.utils.AsyncImageLoader;
import com.dylan.uiparts.imageview.NetImageView;

import org.json.JSONObject;

public class Sketch {

    private static View find(Activity a, int id) {
        return a == null ? null : a.findViewById(id);
    }

    private static View find(View parent, int id) {
        return parent == null ? null : parent.findViewById(id);
    }

    /** o[key] as text; def when o or the key is missing or JSON null. */
    private static String jsonText(JSONObject o, String key, String def) {
        if (o == null || key == null)
            return def;
        Object value = o.opt(key);
        if (value == null || value == JSONObject.NULL)
            return def;
        return String.valueOf(value);
    }

    // ---- text ----

    public static void set_tv(TextView tv, String text) {
        if (tv != null)
            tv.setText(text == null ? "" : text);
    }

    private static void setText(View v, String text) {
        if (v instanceof TextView)
            set_tv((TextView) v, text);
    }

    public static void set_tv(Activity a, int id, String text) {
        setText(find(a, id), text);
    }

    public static void set_tv(View parent, int id, String text) {
        setText(find(parent, id), text);
    }

    public static void set_tv(Activity a, int id, JSONObject o, String key) {
        setText(find(a, id), jsonText(o, key, ""));
    }

    public static void set_tv(View parent, int id, JSONObject o, String key) {
        setText(find(parent, id), jsonText(o, key, ""));
    }

    public static void set_tv(View parent, int id, JSONObject o, String key, String def) {
        setText(find(parent, id), jsonText(o, key, def));
    }

    private static String text(View v) {
        if (!(v instanceof TextView))
            return "";
        CharSequence text = ((TextView) v).getText();
        return text == null ? "" : text.toString();
    }

    public static String get_tv(Activity a, int id) {
        return text(find(a, id));
    }

    public static String get_tv(View parent, int id) {
        return text(find(parent, id));
    }

    private static int toInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int get_tvi(Activity a, int id, int def) {
        return toInt(text(find(a, id)), def);
    }

    public static int get_tvi(View parent, int id, int def) {
        return toInt(text(find(parent, id)), def);
    }

    public static int get_tvi(TextView tv, int def) {
        return toInt(text(tv), def);
    }

    public static float get_tvf(Activity a, int id, float def) {
        try {
            return Float.parseFloat(text(find(a, id)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- visibility, enabled ----

    private static void visible(View v, boolean show) {
        if (v != null)
            v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void set_visible(Activity a, int id, boolean show) {
        visible(find(a, id), show);
    }

    public static void set_visible(View parent, int id, boolean show) {
        visible(find(parent, id), show);
    }

    public static void set_visible(Activity a, boolean show, int... ids) {
        if (ids != null)
            for (int id : ids)
                visible(find(a, id), show);
    }

    public static void set_visible(View parent, boolean show, int... ids) {
        if (ids != null)
            for (int id : ids)
                visible(find(parent, id), show);
    }

    public static void set_enable(Activity a, boolean enabled, int... ids) {
        if (ids == null)
            return;
        for (int id : ids) {
            View v = find(a, id);
            if (v != null)
                v.setEnabled(enabled);
        }
    }

    // ---- listeners, tags, background ----

    public static void set_click(View v, View.OnClickListener l) {
        if (v != null)
            v.setOnClickListener(l);
    }

    public static void set_click(View parent, int id, View.OnClickListener l) {
        set_click(find(parent, id), l);
    }

    public static void set_click(View parent, View.OnClickListener l, int... ids) {
        if (ids != null)
            for (int id : ids)
                set_click(find(parent, id), l);
    }

    public static void set_tag(View parent, int id, Object tag) {
        View v = find(parent, id);
        if (v != null)
            v.setTag(tag);
    }

    public static void set_tag(View parent, Object tag, int... ids) {
        if (ids != null)
            for (int id : ids)
                set_tag(parent, id, tag);
    }

    public static void set_bg(View v, int drawableRes) {
        if (v != null)
            v.setBackgroundResource(drawableRes);
    }

    // ---- check boxes ----

    public static void set_cb(View parent, int id, boolean checked) {
        View v = find(parent, id);
        if (v instanceof CompoundButton)
            ((CompoundButton) v).setChecked(checked);
    }

    public static boolean get_cb(Activity a, int id) {
        View v = find(a, id);
        return v instanceof CompoundButton && ((CompoundButton) v).isChecked();
    }

    public static void set_check(View parent, int id, CompoundButton.OnCheckedChangeListener l) {
        View v = find(parent, id);
        if (v instanceof CompoundButton)
            ((CompoundButton) v).setOnCheckedChangeListener(l);
    }

    // ---- images ----

    public static void set_iv(View parent, int id, int drawableRes) {
        View v = find(parent, id);
        if (v instanceof ImageView) {
            AsyncImageLoader.theDefault().loadImage((ImageView) v, null);
            ((ImageView) v).setImageResource(drawableRes);
        }
    }

    public static void set_iv(ImageView iv, Bitmap bmp) {
        if (iv != null) {
            AsyncImageLoader.theDefault().loadImage(iv, null);
            iv.setImageBitmap(bmp);
        }
    }

    /** Net image into v: NetImageView loads it itself, a plain ImageView through the loader. */
    private static void netImage(View v, String url, int defRes, AsyncImageLoader loader) {
        if (loader == null && v instanceof NetImageView) {
            ((NetImageView) v).setImageUrl(url, defRes);
        } else if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            if (defRes != 0)
                iv.setImageResource(defRes);
            (loader == null ? AsyncImageLoader.theDefault() : loader).loadImage(iv, url);
        }
    }

    public static void set_niv(Activity a, int id, String url) {
        netImage(find(a, id), url, 0, null);
    }

    public static void set_niv(View parent, int id, String url) {
        netImage(find(parent, id), url, 0, null);
    }

    public static void set_niv(View parent, int id, String url, AsyncImageLoader l) {
        netImage(find(parent, id), url, 0, l);
    }

    public static void set_niv(View parent, int id, JSONObject o, String key) {
        netImage(find(parent, id), jsonText(o, key, null), 0, null);
    }

    public static void set_niv(View parent, int id, JSONObject o, String key, AsyncImageLoader l) {
        netImage(find(parent, id), jsonText(o, key, null), 0, l);
    }

    public static void set_niv(View parent, int id, int defRes, JSONObject o, String key) {
        netImage(find(parent, id), jsonText(o, key, null), defRes, null);
    }

    private static void circleImage(View v, String url) {
        if (v instanceof ImageView)
            AsyncImageLoader.theDefault().loadImage((ImageView) v, url, true);
    }

    public static void set_civ(Activity a, int id, String url) {
        circleImage(find(a, id), url);
    }

    public static void set_civ(View parent, int id, JSONObject o, String key) {
        circleImage(find(parent, id), jsonText(o, key, null));
    }
}

/*
 * Stand-in for the dylan common library's Actions: starts activities with extras given as
 * key/value pairs, and phones or dials a number.
 */
package com.dylan.common.sketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.io.Serializable;

public class Actions {

    private static Intent intent(Context c, Class<?> cls) {
        Intent intent = new Intent(c, cls);
        if (!(c instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Puts the extra with the type of the value, so a boxed Double is read back with getDouble. */
    private static void putExtra(Intent intent, String key, Object value) {
        if (value == null || value instanceof String)
            intent.putExtra(key, (String) value);
        else if (value instanceof Integer)
            intent.putExtra(key, (Integer) value);
        else if (value instanceof Long)
            intent.putExtra(key, (Long) value);
        else if (value instanceof Double)
            intent.putExtra(key, (Double) value);
        else if (value instanceof Float)
            intent.putExtra(key, (Float) value);
        else if (value instanceof Boolean)
            intent.putExtra(key, (Boolean) value);
        else if (value instanceof Parcelable)
            intent.putExtra(key, (Parcelable) value);
        else if (value instanceof Serializable)
            intent.putExtra(key, (Serializable) value);
        else
            intent.putExtra(key, value.toString());
    }

    private static void putPairs(Intent intent, Object[] keyValues) {
        if (keyValues == null)
            return;
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            putExtra(intent, String.valueOf(keyValues[i]), keyValues[i + 1]);
    }

    public static void startActivity(Context c, Class<?> cls) {
        c.startActivity(intent(c, cls));
    }

    public static void startActivity(Context c, Class<?> cls, Object... keyValues) {
        Intent intent = intent(c, cls);
        putPairs(intent, keyValues);
        c.startActivity(intent);
    }

    public static void startActivityForResult(Activity a, int requestCode, Class<?> cls) {
        a.startActivityForResult(new Intent(a, cls), requestCode);
    }

    public static void startActivityForResult(Activity a, int requestCode, Class<?> cls, Object... keyValues) {
        Intent intent = new Intent(a, cls);
        putPairs(intent, keyValues);
        a.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Activity a, int requestCode, Class<?> cls, String[] keys, Object[] values) {
        Intent intent = new Intent(a, cls);
        if (keys != null && values != null)
            for (int i = 0; i < keys.length && i < values.length; i++)
                putExtra(intent, keys[i], values[i]);
        a.startActivityForResult(intent, requestCode);
    }

    /** Calls the number; without the call permission it opens the dialer instead. */
    public static void call(Context c, String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + (phone == null ? "" : phone)));
        if (!(c instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
        } catch (SecurityException e) {
            dial(c, phone);
        }
    }

    public static void dial(Context c, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phone == null ? "" : phone)));
        if (!(c instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }
}

/*
 * Stand-in for the dylan common library's Utility: wait dialogs, screen sizes, keyboard, network
 * state, a device id and string preferences.
 */
package com.dylan.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.UUID;
import java.util.regex.Pattern;

public class Utility {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
    private static final String DEVICE_ID_KEY = "com.dylan.common.utils.Utility.deviceId";

    // ---- wait dialog ----

    public static Dialog showWait(Context c) {
        return showWait(c, "请稍候…");
    }

    /** A modal dialog with a spinner and the message; the caller dismisses it. */
    public static Dialog showWait(Context c, String msg) {
        LinearLayout content = new LinearLayout(c);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dip2px(c, 16);
        content.setPadding(pad, pad, pad, pad);
        content.addView(new ProgressBar(c));
        TextView text = new TextView(c);
        text.setText(msg == null ? "" : msg);
        text.setPadding(pad, 0, 0, 0);
        content.addView(text);

        Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** The same with the caller's layout and dialog style. */
    public static Dialog showWait(Context c, int layoutRes, int styleRes) {
        Dialog dialog = new Dialog(c, styleRes);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    // ---- screen ----

    public static int dip2px(Context c, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                c.getResources().getDisplayMetrics()));
    }

    public static int screenWidth(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidth(Context c) {
        return screenWidth(c);
    }

    public static int getScreenHeight(Context c) {
        return c.getResources().getDisplayMetrics().heightPixels;
    }

    public static void hideSoftKeyboard(Activity a) {
        if (a == null)
            return;
        View focus = a.getCurrentFocus();
        View target = focus != null ? focus : a.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    // ---- checks ----

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The device's ANDROID_ID, or else an id made once and kept in the preferences. */
    public static String getImei(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty())
            return id;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).apply();
        }
        return id;
    }

    // ---- preferences ----

    /** The values of the keys, in order, from the default preferences; null for a missing key. */
    public static String[] readPreference(Context c, String[] keys) {
        if (keys == null)
            return new String[0];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            values[i] = prefs.getString(keys[i], null);
        return values;
    }

    public static void savePreference(Context c, String[] keys, String[] values) {
        if (keys == null || values == null)
            return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        for (int i = 0; i < keys.length && i < values.length; i++)
            editor.putString(keys[i], values[i]);
        editor.apply();
    }
}

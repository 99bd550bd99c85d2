/*
 * Static helpers used across screens: status bar colouring, dialogs built from a layout, dates
 * formatted and parsed in the China locale, and opening a prop or set detail screen from a JSON
 * entry. Nothing is kept between calls, and each date method builds its own SimpleDateFormat, so
 * no formatter is shared.
 */
package com.ixvabex.uprops.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dylan.common.sketch.Actions;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.props.PropsDetailActivity;
import com.ixvabex.uprops.set.SetDetailActivity;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 公共方法：状态栏、对话框、日期和首页入口跳转
 */
public class Utils {
    private static final int STATUS_BAR_COLOR = 0xFFFF5000;

    public interface OnSettingDialogListener {
        void onSettingDialog(View contentView);
    }

    public interface OnDialogItemClickedListener {
        void onClick(Dialog dialog, View contentView, View clickedView);
    }

    /**
     * Colours the status bar; window features are left alone because the content is already set.
     */
    public static void initStatusBar(Activity a) {
        // setStatusBarColor exists only from Lollipop on, so older versions keep the default bar;
        // the draw-background flag must be set for the colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            a.getWindow().setStatusBarColor(STATUS_BAR_COLOR);
        }
    }

    /**
     * Returns the dialog unshown; it is dismissed only by the caller.
     */
    public static Dialog createDialog(Activity a, int layoutRes, OnSettingDialogListener setup, int[] clickIds,
                                      final OnDialogItemClickedListener l) {
        final View contentView = LayoutInflater.from(a).inflate(layoutRes, null);
        final Dialog dialog = new Dialog(a, R.style.CenterDialog);
        dialog.setContentView(contentView);
        // setup runs after setContentView, so it can fill in the attached content views before any
        // click handler is wired.
        if (setup != null)
            setup.onSettingDialog(contentView);
        if (clickIds != null) {
            // Ids absent from the layout are skipped without error; every found view shares one
            // listener, which tells clicks apart by clickedView, and a null l leaves the views
            // clickable with no effect.
            for (int id : clickIds) {
                View v = contentView.findViewById(id);
                if (v == null)
                    continue;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        if (l != null)
                            l.onClick(dialog, contentView, clickedView);
                    }
                });
            }
        }
        return dialog;
    }

    public static String formatDateWeek(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.CHINA).format(c.getTime());
    }

    public static String formatDateHour(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(c.getTime());
    }

    /**
     * A text that does not match pattern becomes an IllegalArgumentException with the
     * ParseException as its cause; for example pattern yyyy-MM-dd with text abc throws.
     */
    public static Calendar parseDate(String pattern, String text) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat(pattern, Locale.CHINA).parse(text));
            return c;
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Opens a home or discount entry: a prop (sid and type) or a set (sid alone); anything else is
     * ignored.
     */
    public static void jumpEntry(Activity a, JSONObject entry) {
        if (entry == null || !entry.has("sid"))
            return;
        String sid = entry.optString("sid");
        // Only the presence of type picks the screen, not its value: with it the prop screen gets
        // sid and type, without it the set screen gets sid under the key setId.
        if (entry.has("type"))
            Actions.startActivity(a, PropsDetailActivity.class, "sid", sid, "type", entry.optString("type"));
        else
            Actions.startActivity(a, SetDetailActivity.class, "setId", sid);
    }
}

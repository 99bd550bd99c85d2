/*
 * Stand-in for the dylan common library's SPHelper: long values in the app's default
 * SharedPreferences, reached through the context the Application base keeps.
 */
package com.dylan.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dylan.common.application.Application;

public class SPHelper {

    private static SharedPreferences prefs() {
        Context c = Application.getAppContext();
        return c == null ? null : PreferenceManager.getDefaultSharedPreferences(c);
    }

    /** The stored long, 0 when absent or before the Application is created. */
    public static long getLongValue(String key) {
        SharedPreferences p = prefs();
        return p == null ? 0 : p.getLong(key, 0);
    }

    public static void putLongValue(String key, long v) {
        SharedPreferences p = prefs();
        if (p != null)
            p.edit().putLong(key, v).apply();
    }
}

/*
 * Stand-in for the dylan uiparts ToastEx: text toasts placed with the Application's toast
 * gravity and offset, and toasts with a custom content layout.
 */
package com.dylan.uiparts.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dylan.common.application.Application;

public class ToastEx {

    public interface SetupContentViewListener {
        void setupContentView(View contentView);
    }

    public static Toast makeText(Context c, CharSequence text, int duration) {
        return makeText(c, text, duration, Application.getToastGravity());
    }

    public static Toast makeText(Context c, CharSequence text, int duration, int gravity) {
        Toast toast = Toast.makeText(c, text == null ? "" : text, duration);
        toast.setGravity(gravity, 0, Application.getToastOffsetY());
        return toast;
    }

    /**
     * Inflates layoutRes into a FrameLayout (so its root gets LayoutParams the listener can
     * change), lets the listener set it up and shows the FrameLayout as the toast's view.
     */
    public static Toast makeToast(Context c, int layoutRes, int duration, SetupContentViewListener l) {
        FrameLayout content = new FrameLayout(c);
        LayoutInflater.from(c).inflate(layoutRes, content, true);
        if (l != null) {
            l.setupContentView(content);
        }
        Toast toast = new Toast(c);
        toast.setView(content);
        toast.setDuration(duration);
        toast.setGravity(Application.getToastGravity(), 0, Application.getToastOffsetY());
        return toast;
    }
}

/*
 * Stand-in for the dylan common library's LoadIndicator: a loading overlay, and an error overlay
 * that retries on tap, laid over an activity's content or a fragment's root view.
 */
package com.dylan.common.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dylan.common.application.Application;

public class LoadIndicator {

    public enum AnimationMode {
        Rotate
    }

    private static final String LOADING_TAG = "com.dylan.common.utils.LoadIndicator.loading";
    private static final String ERROR_TAG = "com.dylan.common.utils.LoadIndicator.error";

    private static ViewGroup content(Activity a) {
        if (a == null)
            return null;
        View v = a.findViewById(android.R.id.content);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    private static ViewGroup container(View root) {
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    /** The direct child of parent with the tag (not one inside a nested fragment). */
    private static View child(ViewGroup parent, String tag) {
        for (int i = 0; i < parent.getChildCount(); i++)
            if (tag.equals(parent.getChildAt(i).getTag()))
                return parent.getChildAt(i);
        return null;
    }

    private static void remove(ViewGroup parent, String tag) {
        View v = child(parent, tag);
        if (v != null) {
            v.clearAnimation();
            parent.removeView(v);
        }
    }

    /** A full-cover overlay that takes the touches and sits above the parent's other children. */
    private static FrameLayout overlay(ViewGroup parent, String tag) {
        FrameLayout overlay = new FrameLayout(parent.getContext());
        overlay.setTag(tag);
        overlay.setClickable(true);
        if (Build.VERSION.SDK_INT >= 21)
            overlay.setTranslationZ(1000f);
        parent.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    private static void addLoading(ViewGroup parent) {
        if (parent == null)
            return;
        remove(parent, ERROR_TAG);
        if (child(parent, LOADING_TAG) != null)
            return;
        FrameLayout overlay = overlay(parent, LOADING_TAG);
        FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int icon = Application.getLoadingIcon();
        View indicator;
        if (icon != 0) {
            ImageView iv = new ImageView(parent.getContext());
            iv.setImageResource(icon);
            indicator = iv;
        } else {
            indicator = new ProgressBar(parent.getContext());
        }
        if (Application.getLoadingBackground() != 0)
            indicator.setBackgroundResource(Application.getLoadingBackground());
        overlay.addView(indicator, center);
        if (icon != 0 && Application.getLoadAnimation() == AnimationMode.Rotate) {
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            indicator.startAnimation(rotate);
        }
    }

    private static void removeOverlays(ViewGroup parent) {
        if (parent == null)
            return;
        remove(parent, LOADING_TAG);
        remove(parent, ERROR_TAG);
    }

    private static void addError(final ViewGroup parent, String msg, final View.OnClickListener retry) {
        if (parent == null)
            return;
        removeOverlays(parent);
        FrameLayout overlay = overlay(parent, ERROR_TAG);
        overlay.setBackgroundColor(Color.rgb(0xf5, 0xf5, 0xf5));
        TextView text = new TextView(parent.getContext());
        text.setText(msg == null ? "" : msg);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        overlay.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(parent, ERROR_TAG);
                if (retry != null)
                    retry.onClick(v);
            }
        });
    }

    /** Shows the loading overlay over the activity's content; does nothing if already shown. */
    public static void showLoading(Activity a) {
        addLoading(content(a));
    }

    /** Shows the loading overlay as a child of root (a fragment's root view). */
    public static void showLoading(View root) {
        addLoading(container(root));
    }

    /** Removes the loading and the error overlay. */
    public static void hideLoading(Activity a) {
        removeOverlays(content(a));
    }

    public static void hideLoading(View root) {
        removeOverlays(container(root));
    }

    /** Replaces the loading overlay with msg; a tap removes it and calls retry. */
    public static void showNetError(Activity a, String msg, View.OnClickListener retry) {
        addError(content(a), msg, retry);
    }

    public static void showNetError(View root, String msg, View.OnClickListener retry) {
        addError(container(root), msg, retry);
    }
}

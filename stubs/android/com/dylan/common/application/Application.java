/*
 * Stand-in for the dylan common library's Application base: keeps the app context and the
 * look of the loading overlay and of toasts, which LoadIndicator, SPHelper and ToastEx read.
 */
package com.dylan.common.application;

import android.content.Context;
import android.view.Gravity;

import com.dylan.common.utils.LoadIndicator;

public class Application extends android.app.Application {
    private static Context sAppContext;
    private static int sLoadingIcon;
    private static int sLoadingBackground;
    private static LoadIndicator.AnimationMode sLoadAnimation;
    private static int sToastGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private static int sToastOffsetY;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    /** The application context, or null before the Application has been created. */
    public static Context getAppContext() {
        return sAppContext;
    }

    public void setLoadingIcon(int drawableRes) {
        sLoadingIcon = drawableRes;
    }

    public static int getLoadingIcon() {
        return sLoadingIcon;
    }

    public void setLoadingBackground(int drawableRes) {
        sLoadingBackground = drawableRes;
    }

    public static int getLoadingBackground() {
        return sLoadingBackground;
    }

    public void setLoadAnimation(LoadIndicator.AnimationMode mode) {
        sLoadAnimation = mode;
    }

    public static LoadIndicator.AnimationMode getLoadAnimation() {
        return sLoadAnimation;
    }

    public void setToastGravity(int gravity) {
        sToastGravity = gravity;
    }

    public static int getToastGravity() {
        return sToastGravity;
    }

    public void setToastOffsetY(int px) {
        sToastOffsetY = px;
    }

    public static int getToastOffsetY() {
        return sToastOffsetY;
    }
}

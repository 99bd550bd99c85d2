/*
 * Stand-in for the dylan uiparts TabHost: the platform TabHost whose tab content slides in from
 * the side of the new tab once initSwitchAnimation has been given the screen width.
 */
package com.dylan.uiparts.tabhost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class TabHost extends android.widget.TabHost {

    private int mSwitchWidth;

    public TabHost(Context context) {
        super(context);
    }

    public TabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns on the switch animation: the new content moves in over this distance (px). */
    public void initSwitchAnimation(int screenWidthPx) {
        mSwitchWidth = screenWidthPx;
    }

    @Override
    public void setCurrentTab(int index) {
        int old = getCurrentTab();
        if (index == old) {
            // As in the platform: re-selecting the current tab does not call the listener.
            return;
        }
        super.setCurrentTab(index);
        View content = getCurrentView();
        if (mSwitchWidth > 0 && old >= 0 && getCurrentTab() != old && content != null) {
            TranslateAnimation slide = new TranslateAnimation(
                    getCurrentTab() > old ? mSwitchWidth : -mSwitchWidth, 0, 0, 0);
            slide.setDuration(250);
            content.startAnimation(slide);
        }
    }
}

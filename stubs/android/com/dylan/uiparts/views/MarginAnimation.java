/*
 * Stand-in for the dylan uiparts MarginAnimation: moves one margin of a view from its current
 * value to a target value; the target value stays set afterwards.
 */
package com.dylan.uiparts.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MarginAnimation extends Animation {

    public enum Margin { Left, Top, Right, Bottom }

    private final View mTarget;
    private final Margin mWhich;
    private final int mTo;
    private int mFrom;

    public MarginAnimation(View target, Margin which, int toPx, int durationMs) {
        mTarget = target;
        mWhich = which;
        mTo = toPx;
        setDuration(durationMs);
        mFrom = get();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mFrom = get();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        set(interpolatedTime >= 1f ? mTo : (int) (mFrom + (mTo - mFrom) * interpolatedTime));
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    private ViewGroup.MarginLayoutParams params() {
        if (mTarget != null && mTarget.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) mTarget.getLayoutParams();
        }
        return null;
    }

    private int get() {
        ViewGroup.MarginLayoutParams lp = params();
        if (lp == null || mWhich == null) {
            return 0;
        }
        switch (mWhich) {
            case Left: return lp.leftMargin;
            case Right: return lp.rightMargin;
            case Bottom: return lp.bottomMargin;
            default: return lp.topMargin;
        }
    }

    private void set(int value) {
        ViewGroup.MarginLayoutParams lp = params();
        if (lp == null || mWhich == null) {
            return;
        }
        switch (mWhich) {
            case Left: lp.leftMargin = value; break;
            case Right: lp.rightMargin = value; break;
            case Bottom: lp.bottomMargin = value; break;
            default: lp.topMargin = value; break;
        }
        mTarget.requestLayout();
    }
}

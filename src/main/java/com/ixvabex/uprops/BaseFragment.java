/*
 * Base class for tab fragments that draw their own title bar inside the fragment view. onAttach
 * keeps the host activity typed as T. onActivityCreated wires the left and right buttons in
 * mFragment to the doLeft and doRight hooks, and the setTitle overloads set the title text and
 * choose which side buttons show. MainActivity calls onSwitchIn when a tab whose fragment already
 * exists is selected again.
 */
package com.ixvabex.uprops;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;

public abstract class BaseFragment<T extends Activity> extends Fragment {
    /**
     * Shared empty drawable used to blank every compound-drawable slot so that an earlier icon is
     * removed.
     */
    private static Drawable mCleanDrawable = new ColorDrawable();

    protected T mActivity = null;
    /**
     * Root view of the fragment. A subclass must assign it before onActivityCreated, which reads
     * it at once, and every setTitle lookup searches only inside it.
     */
    protected View mFragment = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Because of erasure, the cast to T is unchecked, so a host of the wrong type fails only
        // where mActivity is used as T.
        mActivity = (T) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mFragment.findViewById(R.id.titlebar_left_btn) != null)
            mFragment.findViewById(R.id.titlebar_left_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLeft(v);
                }
            });
        if (mFragment.findViewById(R.id.titlebar_right_btn) != null)
            mFragment.findViewById(R.id.titlebar_right_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRight(v);
                }
            });
    }

    public void setTitlebarColor(int color) {
        mFragment.findViewById(R.id.titlebar).setBackgroundColor(color);
    }

    protected void setTitle(String title) {
        if (mFragment.findViewById(R.id.titlebar_title) != null)
            ((TextView) mFragment.findViewById(R.id.titlebar_title)).setText(title);
    }

    /**
     * The layout must contain the title view and both the left and right button views.
     */
    protected void setTitle(String title, boolean showBack) {
        ((TextView) mFragment.findViewById(R.id.titlebar_title)).setText(title);
        if (showBack) {
            ((TextView) mFragment.findViewById(R.id.titlebar_left_btn)).setText("");
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
        } else {
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        }
        mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    protected void setTitle(String title, String right) {
        setTitle(title, right, 0);
    }

    /**
     * The left button is hidden, the right text is set or cleared, and the right button shows when
     * it has text or an icon. For example, ("Plans", "", 0) hides it.
     */
    protected void setTitle(String title, String right, int rightResId) {
        ((TextView) mFragment.findViewById(R.id.titlebar_title)).setText(title);
        mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        if (StrUtil.isNotBlank(right))
            ((TextView) mFragment.findViewById(R.id.titlebar_right_btn)).setText(right);
        else
            ((TextView) mFragment.findViewById(R.id.titlebar_right_btn)).setText("");
        if (rightResId != 0) {
            Drawable drawable = getResources().getDrawable(rightResId, null);
            // setCompoundDrawables draws using the drawable's own bounds, so the icon is sized
            // here to an 18 dp square.
            drawable.setBounds(0, 0, Utility.dip2px(mActivity, 18), Utility.dip2px(mActivity, 18));
            ((TextView) mFragment.findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(null, null, drawable, null);
        } else
            ((TextView) mFragment.findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(
                    mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        if (StrUtil.isNotBlank(right) || rightResId != 0)
            mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.VISIBLE);
        else
            mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    protected void setTitle(String title, String left, int leftResId, String right, int rightResId) {
        // This call runs first because it hides the left button. The left side is then set up
        // after it and is visible only with text or an icon.
        setTitle(title, right, rightResId);

        if (StrUtil.isNotBlank(left))
            ((TextView) mFragment.findViewById(R.id.titlebar_left_btn)).setText(left);
        else
            ((TextView) mFragment.findViewById(R.id.titlebar_left_btn)).setText("");
        if (leftResId != 0) {
            Drawable drawable = getResources().getDrawable(leftResId, null);
            drawable.setBounds(0, 0, Utility.dip2px(mActivity, 18), Utility.dip2px(mActivity, 18));
            ((TextView) mFragment.findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(
                    drawable, null, null, null);
        } else
            ((TextView) mFragment.findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(
                    mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        if (StrUtil.isNotBlank(left) || leftResId != 0)
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
        else
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
    }

    public void doLeft(View v) {
        ;
    }

    public void doRight(View v) {
        ;
    }

    /**
     * Hook run by MainActivity when the user returns to this tab and its fragment already exists;
     * no-op by default.
     */
    public void onSwitchIn() {
        ;
    }
}

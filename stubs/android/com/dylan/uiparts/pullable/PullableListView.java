/*
 * Stand-in for the dylan uiparts PullableListView: a plain ListView (no header or footer views)
 * that tells its PullToRefreshLayout whether it sits at its top or bottom and when the user
 * scrolls to its last item.
 */
package com.dylan.uiparts.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class PullableListView extends ListView {

    private OnScrollListener mUserScrollListener;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public PullableListView(Context context) {
        super(context);
        init();
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                if (mUserScrollListener != null) {
                    mUserScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Only a scroll made by the user counts, not a layout pass of a short list.
                if (mScrollState != SCROLL_STATE_IDLE && total > 0 && first + visible >= total
                        && getParent() instanceof PullToRefreshLayout) {
                    ((PullToRefreshLayout) getParent()).onListEndReached();
                }
                if (mUserScrollListener != null) {
                    mUserScrollListener.onScroll(view, first, visible, total);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mUserScrollListener = l;
    }

    /** True when the first item is fully shown (or the list is empty). */
    public boolean isAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    /** True when the last item is fully shown (or the list is empty). */
    public boolean isAtBottom() {
        int count = getCount();
        if (count == 0 || getChildCount() == 0) {
            return true;
        }
        View last = getChildAt(getChildCount() - 1);
        return getLastVisiblePosition() == count - 1
                && last.getBottom() <= getHeight() - getPaddingBottom();
    }
}

/*
 * Stand-in for the dylan uiparts PullToRefreshLayout: a vertical container around one
 * PullableListView with its own header and footer; pulling down at the top refreshes, pulling
 * up at the bottom or scrolling to the last item loads more.
 */
package com.dylan.uiparts.pullable;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PullToRefreshLayout extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    private static final int MODE_NONE = 0;
    private static final int MODE_PULL_DOWN = 1;
    private static final int MODE_PULL_UP = 2;
    private static final int MODE_CHILD = 3;

    private OnRefreshListener mListener;
    private boolean mAllowRefresh = true;
    private boolean mAllowLoadmore = true;
    private boolean mIsOutter;
    private int mState = IDLE;

    private TextView mHeader;
    private TextView mFooter;
    private PullableListView mList;
    private final int mThreshold;
    private final int mTouchSlop;

    private int mMode = MODE_NONE;
    private boolean mDisallowed;
    private float mDownX;
    private float mDownY;
    private float mPullStartY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = makeBar(context, "下拉刷新");
        mFooter = makeBar(context, "正在加载...");
    }

    private TextView makeBar(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setText(text);
        tv.setVisibility(GONE);
        return tv;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PullableListView) {
                mList = (PullableListView) child;
                // The list takes the room left by the header and footer.
                mList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
        }
        addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        mListener = l;
    }

    public void setAllowRefresh(boolean allow) {
        mAllowRefresh = allow;
    }

    public void setAllowLoadmore(boolean allow) {
        mAllowLoadmore = allow;
    }

    /** True: horizontal drags belong to inner views (a banner in a row) and never start a pull. */
    public void setIsOutter(boolean outter) {
        mIsOutter = outter;
    }

    /** Enters the refreshing state and calls the listener's onRefresh. */
    public void autoRefresh() {
        mState = REFRESHING;
        setBar(mHeader, mThreshold, "正在刷新...");
        setBar(mFooter, 0, null);
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    public void refreshFinish() {
        refreshFinish(0);
    }

    /** Ends a refresh (result 0 success, 1 failure); nothing happens when not refreshing. */
    public void refreshFinish(int result) {
        if (mState == REFRESHING) {
            mState = IDLE;
            setBar(mHeader, 0, "下拉刷新");
        }
    }

    public void loadmoreFinish() {
        loadmoreFinish(0);
    }

    /** Ends a load-more (result 0 success, 1 failure); nothing happens when not loading. */
    public void loadmoreFinish(int result) {
        if (mState == LOADING) {
            mState = IDLE;
            setBar(mFooter, 0, "正在加载...");
        }
    }

    /** Called by the PullableListView when the user scrolls to its last item. */
    void onListEndReached() {
        if (mState == IDLE && mAllowLoadmore) {
            startLoadMore();
        }
    }

    private void startLoadMore() {
        mState = LOADING;
        setBar(mFooter, mThreshold, "正在加载...");
        if (mListener != null) {
            mListener.onLoadMore(this);
        }
    }

    private void setBar(TextView bar, int height, String text) {
        if (text != null) {
            bar.setText(text);
        }
        LayoutParams lp = (LayoutParams) bar.getLayoutParams();
        if (lp != null) {
            lp.height = height;
            bar.setLayoutParams(lp);
        }
        bar.setVisibility(height > 0 ? VISIBLE : GONE);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        mDisallowed = disallow;
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mMode = MODE_NONE;
                mDisallowed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_NONE && !mDisallowed && mState == IDLE && mList != null) {
                    float dx = x - mDownX;
                    float dy = y - mDownY;
                    if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                        if (dy > 0 && mAllowRefresh && mList.isAtTop()) {
                            startPull(MODE_PULL_DOWN, y, ev);
                        } else if (dy < 0 && mAllowLoadmore && mList.isAtBottom()) {
                            startPull(MODE_PULL_UP, y, ev);
                        }
                    } else if (mIsOutter && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mMode = MODE_CHILD;
                    }
                }
                if (mMode == MODE_PULL_DOWN) {
                    int pull = (int) Math.max(0, (y - mPullStartY) / 2);
                    setBar(mHeader, pull, pull >= mThreshold ? "释放立即刷新" : "下拉刷新");
                    return true;
                }
                if (mMode == MODE_PULL_UP) {
                    int pull = (int) Math.max(0, (mPullStartY - y) / 2);
                    setBar(mFooter, pull, pull >= mThreshold ? "释放立即加载" : "上拉加载更多");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int mode = mMode;
                mMode = MODE_NONE;
                boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (mode == MODE_PULL_DOWN) {
                    if (release && ((LayoutParams) mHeader.getLayoutParams()).height >= mThreshold) {
                        autoRefresh();
                    } else {
                        setBar(mHeader, 0, "下拉刷新");
                    }
                    return true;
                }
                if (mode == MODE_PULL_UP) {
                    if (release && ((LayoutParams) mFooter.getLayoutParams()).height >= mThreshold) {
                        startLoadMore();
                    } else {
                        setBar(mFooter, 0, "正在加载...");
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Takes the gesture over: the children get a cancel and see no more of it. */
    private void startPull(int mode, float y, MotionEvent ev) {
        mMode = mode;
        mPullStartY = y;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }
}

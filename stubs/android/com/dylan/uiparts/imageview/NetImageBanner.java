/*
 * Stand-in for the dylan uiparts NetImageBanner: a paged banner of network or local images with
 * a title line, page dots, and a tap callback that hands back the slide's tag.
 */
package com.dylan.uiparts.imageview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dylan.common.utils.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NetImageBanner extends FrameLayout {

    public interface OnItemClickListener {
        void onClick(NetImageBanner banner, int position, Object tag);
    }

    private static class Slide {
        String url;
        int resId;
        String title;
        Object tag;
    }

    private final List<Slide> mSlides = new ArrayList<Slide>();
    private final ViewPager mPager;
    private final LinearLayout mBar;
    private final TextView mTitle;
    private final LinearLayout mDots;
    private boolean mShowDot;
    private int mDotNormal;
    private int mDotFocus;
    private OnItemClickListener mListener;

    public NetImageBanner(Context context) {
        this(context, null);
    }

    public NetImageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        int dp = (int) context.getResources().getDisplayMetrics().density;
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBar = new LinearLayout(context);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setPadding(8 * dp, 4 * dp, 8 * dp, 4 * dp);
        mBar.setBackgroundColor(0x80000000);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mBar.addView(mTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mDots = new LinearLayout(context);
        mDots.setOrientation(LinearLayout.HORIZONTAL);
        mBar.addView(mDots, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a fixed height (e.g. wrap_content in a list row) the banner is half as high as wide.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int h = MeasureSpec.getSize(widthMeasureSpec) / 2;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setShowDot(boolean show) {
        mShowDot = show;
    }

    public void setTitleBackgroundColor(int color) {
        mBar.setBackgroundColor(color);
    }

    public void setDotResId(int normalRes, int focusRes) {
        mDotNormal = normalRes;
        mDotFocus = focusRes;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mListener = l;
    }

    /** Removes all slides. */
    public void cleanAll() {
        mSlides.clear();
        updateLayout();
    }

    /** URL slide; the flag and the loader are accepted, the slide's view loads the image itself. */
    public void addItem(String url, boolean flag, AsyncImageLoader l, String title, Object tag) {
        add(url, 0, title, tag);
    }

    public void addItem(String url, boolean flag, AsyncImageLoader l, String title) {
        add(url, 0, title, null);
    }

    public void addItem(String url, String title, Object tag) {
        add(url, 0, title, tag);
    }

    public void addItem(String url, String title) {
        add(url, 0, title, null);
    }

    public void addItem(int drawableRes, String title) {
        add(null, drawableRes, title, null);
    }

    private void add(String url, int resId, String title, Object tag) {
        Slide s = new Slide();
        s.url = url;
        s.resId = resId;
        s.title = title;
        s.tag = tag;
        mSlides.add(s);
    }

    /** Rebuilds the pages and dots from the slides added so far and shows the first one. */
    public void updateLayout() {
        final List<View> pages = new ArrayList<View>();
        for (int i = 0; i < mSlides.size(); i++) {
            Slide s = mSlides.get(i);
            NetImageView iv = new NetImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (s.resId != 0) {
                iv.setImageResource(s.resId);
            }
            iv.setImage(s.url);
            final int position = i;
            final Object tag = s.tag;
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(NetImageBanner.this, position, tag);
                    }
                }
            });
            pages.add(iv);
        }
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });

        mDots.removeAllViews();
        int dp = (int) getResources().getDisplayMetrics().density;
        for (int i = 0; i < mSlides.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 3 * dp;
            lp.rightMargin = 3 * dp;
            mDots.addView(dot, lp);
        }
        mDots.setVisibility(mShowDot && mSlides.size() > 1 ? VISIBLE : GONE);
        select(0);
    }

    private void select(int position) {
        String title = position < mSlides.size() ? mSlides.get(position).title : null;
        mTitle.setText(title == null ? "" : title);
        mTitle.setVisibility(TextUtils.isEmpty(title) ? INVISIBLE : VISIBLE);
        for (int i = 0; i < mDots.getChildCount(); i++) {
            int res = i == position ? mDotFocus : mDotNormal;
            if (res != 0) {
                ((ImageView) mDots.getChildAt(i)).setImageResource(res);
            }
        }
    }
}

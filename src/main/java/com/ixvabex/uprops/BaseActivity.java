/*
 * Base class for screens that use a shared title bar. setContentView wraps the layout with a
 * custom window title, injects annotated views through xUtils, applies the status-bar setup, and
 * wires the title bar's left and right buttons to doLeft and doRight. The setTitle overloads then
 * fill in the title text and decide which side buttons show; a button is visible only when it has
 * text, an icon or the back flag. Subclasses override doRight, and doLeft if back should do
 * something else; by default doLeft goes back with a slide-out animation.
 */
package com.ixvabex.uprops;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.dylan.common.sketch.Drawables;
import com.dylan.common.utils.StrUtil;
import com.ixvabex.uprops.utils.Utils;

import org.xutils.x;

public class BaseActivity extends FragmentActivity {
    /**
     * One empty drawable shared by all instances, used to overwrite every compound-drawable slot
     * so that an icon from an earlier setTitle call does not linger.
     */
    private static Drawable mCleanDrawable = new ColorDrawable();

    @Override
    public void setContentView(int layoutResID) {
        // Every plain setContentView call in a subclass gets the default title bar layout.
        setContentView(layoutResID, R.layout.layout_titlebar);
    }

    public void setContentView(int layoutResID, int titlebarResId) {
        // Android accepts window features only before content is added, so this must come before
        // super.setContentView. The title layout itself can be set only after content exists,
        // which is why setFeatureInt comes later.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.setContentView(layoutResID);

        // Injection runs after the layout is inflated so that annotated fields can find their
        // views.
        x.view().inject(this);

        Utils.initStatusBar(this);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titlebarResId);
        // The buttons are looked up after setFeatureInt so that the title bar views exist. A
        // layout without a given button simply skips its listener.
        if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLeft(v);
                }
            });
        if (findViewById(R.id.titlebar_right_btn) != null)
            findViewById(R.id.titlebar_right_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRight(v);
                }
            });
    }

    /**
     * Same view injection and button wiring, but with no custom window title. This suits layouts
     * that place their own title bar views, which still route to doLeft and doRight when present.
     */
    public void setContentViewNoTitlebar(int layoutResID) {
        super.setContentView(layoutResID);

        x.view().inject(this);

        Utils.initStatusBar(this);

        if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLeft(v);
                }
            });
        if (findViewById(R.id.titlebar_right_btn) != null)
            findViewById(R.id.titlebar_right_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRight(v);
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Requires a view with the titlebar id in the current layout.
     */
    public void setTitlebarColor(int color) {
        findViewById(R.id.titlebar).setBackgroundColor(color);
    }

    /**
     * Title only: both side buttons are hidden, which suits screens with no navigation.
     */
    protected void setTitle(String title) {
        if (findViewById(R.id.titlebar_title) != null)
            ((TextView) findViewById(R.id.titlebar_title)).setText(title);
        if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        if (findViewById(R.id.titlebar_right_btn) != null)
            findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    /**
     * With showBack true the left button must exist in the layout; its text is cleared so that
     * only the back icon shows.
     */
    protected void setTitle(String title, boolean showBack) {
        if (findViewById(R.id.titlebar_title) != null)
            ((TextView) findViewById(R.id.titlebar_title)).setText(title);
        if (showBack) {
            ((TextView) findViewById(R.id.titlebar_left_btn)).setText("");
            findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
            Drawable drawable = Drawables.getDrawable(this, R.drawable.titlebar_back);
            ((TextView) findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(drawable, null, null, null);
        } else if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);

        if (findViewById(R.id.titlebar_right_btn) != null)
            findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    protected void setTitle(String title, String right) {
        setTitle(title, right, 0);
    }

    /**
     * The left button is always hidden. The right text is replaced only when it is non-blank, and
     * the right button shows when it has text or an icon. For example, ("Cart", null, 0) hides it,
     * while ("Cart", null, iconId) shows the icon alone.
     */
    protected void setTitle(String title, String right, int rightResId) {
        if (findViewById(R.id.titlebar_title) != null)
            ((TextView) findViewById(R.id.titlebar_title)).setText(title);
        if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);

        if (StrUtil.isNotBlank(right))
            ((TextView) findViewById(R.id.titlebar_right_btn)).setText(right);
        if (rightResId != 0) {
            Drawable drawable = Drawables.getDrawable(this, rightResId);
            ((TextView) findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(null, null, drawable, null);
        } else {
            if (findViewById(R.id.titlebar_right_btn) != null)
                ((TextView) findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(
                        mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        }

        if (StrUtil.isNotBlank(right) || rightResId != 0)
            findViewById(R.id.titlebar_right_btn).setVisibility(View.VISIBLE);
        else if (findViewById(R.id.titlebar_right_btn) != null)
            findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    protected void setTitle(final String title, final boolean showBack, final String right) {
        setTitle(title, showBack, right, 0);
    }

    /**
     * Unlike the three-argument form, blank right text is cleared here, so a call that passes only
     * an icon does not keep an earlier label.
     */
    protected void setTitle(final String title, final boolean showBack, final String right, final int rightResId) {
        if (findViewById(R.id.titlebar_title) != null)
            ((TextView) findViewById(R.id.titlebar_title)).setText(title);
        if (showBack) {
            ((TextView) findViewById(R.id.titlebar_left_btn)).setText("");
            findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
            Drawable drawable = Drawables.getDrawable(this, R.drawable.titlebar_back);
            ((TextView) findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(drawable, null, null, null);
        } else if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);

        if (StrUtil.isNotBlank(right)) {
            ((TextView) findViewById(R.id.titlebar_right_btn)).setText(right);
        } else {
            if (findViewById(R.id.titlebar_right_btn) != null)
                ((TextView) findViewById(R.id.titlebar_right_btn)).setText("");
        }
        if (rightResId != 0) {
            Drawable drawable = Drawables.getDrawable(this, rightResId);
            ((TextView) findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(
                    mCleanDrawable, mCleanDrawable, drawable, mCleanDrawable);
        } else {
            if (findViewById(R.id.titlebar_right_btn) != null)
                ((TextView) findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(
                        mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        }

        if (StrUtil.isNotBlank(right) || rightResId != 0)
            findViewById(R.id.titlebar_right_btn).setVisibility(View.VISIBLE);
        else if (findViewById(R.id.titlebar_right_btn) != null)
            findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    /**
     * The delegated call hides the left button, so the left side must be configured after it. The
     * left button then follows the same rule as the right: it is visible only with text or an
     * icon.
     */
    protected void setTitle(String title, String left, int leftResId, String right, int rightResId) {
        setTitle(title, right, rightResId);

        if (StrUtil.isNotBlank(left))
            ((TextView) findViewById(R.id.titlebar_left_btn)).setText(left);
        else if (findViewById(R.id.titlebar_left_btn) != null)
            ((TextView) findViewById(R.id.titlebar_left_btn)).setText("");
        if (leftResId != 0) {
            Drawable drawable = Drawables.getDrawable(this, leftResId);
            ((TextView) findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(
                    drawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        } else {
            if (findViewById(R.id.titlebar_left_btn) != null)
                ((TextView) findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(
                        mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        }

        if (StrUtil.isNotBlank(left) || leftResId != 0)
            findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
        else if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after the back navigation so that the closing screen slides out with these
        // animations.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The default left-button action is the same as pressing back.
     */
    public void doLeft(View v) {
        onBackPressed();
    }

    /**
     * No-op by default; subclasses override it to react to the right title-bar button.
     */
    public void doRight(View v) {
        ;
    }
}

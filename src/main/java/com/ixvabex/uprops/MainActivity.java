/*
 * Main screen built on a four-tab host. initTabs builds one indicator per tab from parallel arrays
 * of icons, titles and container ids, using each title as the tab tag. onTabChanged creates a
 * tab's fragment lazily on its first selection and places it in that tab's own container; on later
 * selections it only calls the fragment's onSwitchIn. Back needs two presses within two seconds to
 * close the screen.
 */
package com.ixvabex.uprops;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.tabhost.TabHost;
import com.pgyersdk.update.PgyUpdateManager;
import com.ixvabex.uprops.cart.CartFragment;
import com.ixvabex.uprops.home.HomeFragment;
import com.ixvabex.uprops.plan.PlanFragment;
import com.ixvabex.uprops.self.SelfFragment;
import com.ixvabex.uprops.utils.Utils;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
    /**
     * The three arrays are read by the same index and must stay the same length and order. The
     * switch in onTabChanged also assumes indices 0 to 3.
     */
    private static final int[] mTabResId = {R.drawable.main_tab_home,
            R.drawable.main_tab_plan, R.drawable.main_tab_cart,
            R.drawable.main_tab_self};
    private static final String[] mTabTitle = {"首页", "方案", "购物车", "我的"};
    private static final int[] mTabIds = {R.id.tab_home, R.id.tab_plan,
            R.id.tab_cart, R.id.tab_self};
    long waitTime = 2000;
    long touchTime = 0;
    private TabHost mTabHost = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Utils.initStatusBar(this);

        PgyUpdateManager.register(this);

        initTabs();
    }

    private void initTabs() {
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mTabTitle.length; i++) {
            View item = inflater.inflate(R.layout.tabitem_main, null);
            Sketch.set_iv(item, R.id.image, mTabResId[i]);
            Sketch.set_tv(item, R.id.text, mTabTitle[i]);
            mTabHost.addTab(mTabHost.newTabSpec(mTabTitle[i]).setIndicator(item)
                    .setContent(mTabIds[i]));
        }

        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(0);
        // Called directly so that the first tab's fragment is created at startup.
        this.onTabChanged(mTabTitle[0]);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mTabHost.initSwitchAnimation(metrics.widthPixels);
    }

    @Override
    public void onTabChanged(String tag) {
        Utility.hideSoftKeyboard(this);

        FragmentManager fm = getSupportFragmentManager();
        BaseFragment<?> frag = (BaseFragment<?>) fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        if (frag == null) {
            // Each tab has its own container, so replace affects only this tab. Fragments of other
            // tabs stay in the manager and can be found by tag later.
            int viewID = mTabIds[mTabHost.getCurrentTab()];
            switch (mTabHost.getCurrentTab()) {
                case 0:
                    frag = new HomeFragment();
                    break;

                case 1:
                    frag = new PlanFragment();
                    break;

                case 2:
                    frag = new CartFragment();
                    break;

                case 3:
                    frag = new SelfFragment();
                    break;
            }
            // frag is null only for an index outside 0 to 3, in which case nothing is committed.
            if (frag != null) {
                ft.replace(viewID, frag, tag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        } else
            frag.onSwitchIn();
    }

    @Override
    public void onBackPressed() {
        // Exit only when back is pressed twice within waitTime
        long currentTime = System.currentTimeMillis();
        // touchTime starts at 0, so the first press always shows the hint. For example, a second
        // press 1500 ms later finishes the screen, while one 2500 ms later shows the hint again
        // and restarts the window.
        if ((currentTime - touchTime) >= waitTime) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            touchTime = currentTime;
        } else {
            this.finish();
        }
    }
}

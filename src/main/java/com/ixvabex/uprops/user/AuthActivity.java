/*
 * Hosts a two-tab screen for person and merchant verification, with two TextViews acting as the
 * visible tab bar. initTabs builds the TabHost from two parallel arrays and then calls
 * onTabChanged itself. Each tab change restyles the bar, hides the keyboard, and adds that tab's
 * fragment under the tab name, but only when no fragment is stored under that tag yet.
 */
package com.ixvabex.uprops.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.dylan.common.utils.Utility;
import com.dylan.uiparts.tabhost.TabHost;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 认证选择页面
 */
public class AuthActivity extends BaseActivity implements TabHost.OnTabChangeListener {
	
	/**
	 * Tab tags, also used as fragment tags; index i here matches index i in mTabIds and the case
	 * numbers in onTabChanged.
	 */
	private static final String[] mTabNames = {"个人认证", "企业认证"};
	private static final int[] mTabIds = {R.id.tab_person, R.id.tab_merchant};
	
	@ViewInject(R.id.person)
	private TextView mPerson = null;
	
	@ViewInject(R.id.merchant)
	private TextView mMerchant = null;

	private TabHost mTabHost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_auth);

		setTitle("实名认证", true);
		
		x.view().inject(this);
		initTabs();
	}
	
	public void doPerson(View view) {
		// Index 0 is the person tab, following the order of mTabNames.
		mTabHost.setCurrentTab(0);
	}
	
	public void doMerchant(View view) {
		mTabHost.setCurrentTab(1);
	}


	private void initTabs() {
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();

		for (int i = 0; i < mTabIds.length; i++) {
			mTabHost.addTab(mTabHost.newTabSpec(mTabNames[i])
					.setIndicator("")
					.setContent(mTabIds[i]));
		}

		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(0);
		// Called directly with the first tab's tag so the bar style and the first fragment are set
		// up at start; that fragment is stored under that tag.
		onTabChanged(mTabNames[0]);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mTabHost.initSwitchAnimation(metrics.widthPixels);
	}

	@Override
	public void onTabChanged(String tag) {
		updateTabbar();
		
		// 如果生硬切换页面，则需要隐藏键盘
		Utility.hideSoftKeyboard(this);

		// 设置(加载)tab内容
		// 注意，用getXXXFragmentManager()获取的不是从布局中自动添加的tag，而是利用FragmentTransaction类手动添加的tag。
		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentByTag(tag);
		FragmentTransaction ft = fm.beginTransaction();

		// A fragment already stored under this tag is left where it is, so each tab's fragment is
		// created only once.
		if (frag == null) {
			// Both the container and the fragment type come from the current index, which keeps
			// them in step with mTabIds.
			int viewID = mTabIds[mTabHost.getCurrentTab()];

			switch (mTabHost.getCurrentTab()) {
			case 0:
				frag = new AuthPersonFragment();
				break;
			case 1:
				frag = new AuthMerchantFragment();		
				break;
			}

			if (frag != null) {
				ft.replace(viewID, frag, tag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}
	}
	
	private void updateTabbar() {
		// Both backgrounds are set on every change, so neither keeps the previous tab's style; any
		// index other than 0 takes the second branch.
		if (mTabHost.getCurrentTab() == 0) {
			mPerson.setBackgroundResource(R.drawable.selector_ffda44_d9b521_round_5dp_lt_lb);
			mMerchant.setBackgroundResource(R.drawable.selector_ffffff_eeeeee_round_5dp_rt_rb);
		} else {
			mPerson.setBackgroundResource(R.drawable.selector_ffffff_eeeeee_round_5dp_lt_lb);
			mMerchant.setBackgroundResource(R.drawable.selector_ffda44_d9b521_round_5dp_rt_rb);			
		}	
	}
	
}

/*
 * Lists the user's orders as swipeable tabs, one page per status filter. mCatalogs defines each
 * tab's title and the type code passed to OrderListFragment.newInstance; the empty type is the
 * all-orders tab. initTabbar builds the pager adapter once and binds the tab bar to the pager. It
 * relies on x.view().inject having filled the view fields first.
 */
package com.ixvabex.uprops.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dylan.uiparts.special.CategoryTabbar;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class OrderListActivity extends BaseActivity {
	@ViewInject(R.id.categoryTabbar)
	private CategoryTabbar mTabbar = null;
	@ViewInject(R.id.viewPager)
	private ViewPager mViewPager = null;
	private FragmentPagerAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		x.view().inject(this);

		setTitle("我的订单", true);

		initTabbar();
	}

	/**
	 * Pairs a tab title with the status filter string handed to that tab's fragment.
	 */
	private class Catalog {
		Catalog(String name, String type) {
			this.name = name;
			this.type = type;
		}

		String name;
		String type;
	}

	/**
	 * Array positions are the pager positions, so the "06" tab comes before "04". Type codes are
	 * zero-padded two-digit strings.
	 */
	private Catalog[] mCatalogs = new Catalog[] { new Catalog("全部订单", ""),
			new Catalog("待审核", "00"),
			new Catalog("待付款", "01"),
			new Catalog("待出库", "02"),
			new Catalog("待回库", "03"),
			new Catalog("已完成", "06"),
			new Catalog("待赔偿", "04") };

	private void initTabbar() {
		// Created only once; FragmentPagerAdapter calls getItem only when the fragment manager
		// does not already hold that page.
		if (mAdapter == null) {
			mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
				@Override
				public CharSequence getPageTitle(int position) {
					return mCatalogs[position].name;
				}

				@Override
				public int getCount() {
					return mCatalogs.length;
				}

				@Override
				public Fragment getItem(int position) {
					return OrderListFragment.newInstance(mCatalogs[position].type);
				}
			};
		}
		mViewPager.setAdapter(mAdapter);
		// The pager must have its adapter before the tab bar is bound to it.
		mTabbar.setViewPager(mViewPager);
	}

	@Event(R.id.left)
	@Override
	public void doLeft(View v) {
		// The left title button behaves like the back key.
		onBackPressed();
	}

	@Event(R.id.right)
	@Override
	public void doRight(View v) {
	}
}

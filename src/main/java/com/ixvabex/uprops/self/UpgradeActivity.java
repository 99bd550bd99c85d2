/*
 * Shows the membership-privileges page. doCall passes a fixed number to Actions.dial.
 */
package com.ixvabex.uprops.self;

import android.os.Bundle;
import android.view.View;

import com.dylan.common.sketch.Actions;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;

import org.xutils.x;

public class UpgradeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_self_upgrade);
		x.view().inject(this);

		setTitle("会员特权", true);
	}

	/**
	 * Public with a single View parameter, matching a layout onClick handler. Nothing in this
	 * class calls it.
	 */
	public void doCall(View v){
		Actions.dial(this, "000-00000000");
	}
}

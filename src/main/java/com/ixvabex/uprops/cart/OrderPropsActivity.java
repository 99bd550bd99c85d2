/*
 * Shows a read-only list of cart items passed in the intent as a parcelable ArrayList under
 * "items". onCreate loads mItems, then initListView binds an adapter that reads that list by
 * position for each row's name, image, rent, price, spec and amount.
 */
package com.ixvabex.uprops.cart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.StrUtil;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;

import java.util.ArrayList;

import org.xutils.x;

public class OrderPropsActivity extends BaseActivity {
	private ArrayList<CartItem> mItems = null;
	private BaseAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_props);
		x.view().inject(this);
		setTitle("商品清单", true);
		try {
			// If the intent has no extras, the exception finishes the activity, and the return
			// keeps initListView from running.
			mItems = getIntent().getExtras().getParcelableArrayList("items");
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
			return;
		}
		initListView();
	}
	
	private void initListView() {
		final ListView lv = (ListView) findViewById(R.id.listView);
		mAdapter = new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater.from(OrderPropsActivity.this);
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) convertView = mInflater.inflate(R.layout.listitem_order_props_item, null);
				try {
					CartItem item = mItems.get(position);
					Sketch.set_tv(convertView, R.id.name, item.name);
					// Items without an image URL get the default drawable, so a recycled row never
					// keeps the previous item's picture.
					if(item.image != null) Sketch.set_niv(convertView, R.id.image, item.image);
					else Sketch.set_iv(convertView, R.id.image, R.drawable.default_cart);
					// Rent and price are shown with two decimals, e.g. 30 becomes 30.00.
					Sketch.set_tv(convertView, R.id.rent, String.format("商品租金：￥%.2f", item.rent));
					Sketch.set_tv(convertView, R.id.price, String.format("商品价值：￥%.2f", item.price));
					Sketch.set_tv(convertView, R.id.spec, "商品规格：" + item.spec);
					// The spec text is always set, but its view is hidden when the spec is blank.
					Sketch.set_visible(convertView, R.id.spec, StrUtil.isNotBlank(item.spec));
					Sketch.set_tv(convertView, R.id.count, "数量：" + item.amount);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return convertView;
			}
			// Ids are unused; all lookups go through the position.
			@Override public long getItemId(int position) { return 0; }
			@Override public Object getItem(int position) { return mItems.get(position); }
			@Override public int getCount() { return mItems.size(); }
		};
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
}

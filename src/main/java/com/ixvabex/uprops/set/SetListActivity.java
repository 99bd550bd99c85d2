/*
 * Shows a paged, pull-to-refresh list of discounted sets for the catalog id read from the
 * launching intent, and opens the detail page for a tapped row. onCreate binds the views, wires
 * the adapter and listeners, then calls loadData. loadData resets the shared mPageIndex and mProps
 * and hands off to loadMore, which asks Set.caseList for one page and appends its rows in the
 * callback. Pulling down runs loadData again, pulling up runs loadMore, and load more is switched
 * off once the reported page count is reached.
 */
package com.ixvabex.uprops.set;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Set;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 特惠套装列表页面
 */
public class SetListActivity extends BaseActivity {

	/**
	 * Sent with every page request; stays 0 when the extra is absent or is not an integer, because
	 * that exception is only printed.
	 */
	private int mCatalogId = 0;
	
	@ViewInject(R.id.refreshView)
	private PullToRefreshLayout mRefreshView = null;
	
	@ViewInject(R.id.listView)
	private PullableListView mListView = null;

	private BaseAdapter mAdapter = null;
	/**
	 * Index of the next page to request, starting at 0; loadMore sends it and then increments it.
	 */
	private int mPageIndex = 0;
	private ArrayList<JSONObject> mProps = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_set_list);
		// Runs after setContentView so the @ViewInject fields can be found, and before
		// initListView, which uses them.
		x.view().inject(this);
		setTitle("特惠套装", true);
		
		try {
			// 解析参数（分类ID）
			mCatalogId = Integer.valueOf(this.getIntent().getExtras().getString("catalogId"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Hidden by whichever callback of the first page request runs.
		LoadIndicator.showLoading(this);
		
		initListView();
		// Must follow initListView, because loadData calls notifyDataSetChanged on mAdapter, which
		// is created there.
		loadData();
	}
	
	private void initListView() {
		mAdapter = new BaseAdapter() {
			LayoutInflater mInflater = LayoutInflater.from(SetListActivity.this);
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.listitem_set_item, null);
				}
				try {
					JSONObject props = mProps.get(position);
					Sketch.set_tv(convertView, R.id.desc, props, "name");
					// Rent is shown with two decimals, so 12.5 becomes ￥12.50元/次.
					Sketch.set_tv(convertView, R.id.price, String.format("￥%.2f元/次", props.getDouble("rent")));

					// Takes the first entry of the picture array; a missing, null or empty array,
					// or a blank first entry, falls back to the default drawable.
					String img = null;
					if (props.has("picture") && !props.isNull("picture")) {
						JSONArray imgs = props.getJSONArray("picture");
						if (imgs.length() > 0)
							img = imgs.getString(0);
					}

					if (!StrUtil.isBlank(img)) {
						Sketch.set_niv(convertView, R.id.image, img);
					} else {
						Sketch.set_iv(convertView, R.id.image, R.drawable.default_set);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return convertView;
			}
			
			@Override
			public long getItemId(int position) { 
				return 0; 
			}
			
			@Override
			public Object getItem(int position) { 
				return mProps.get(position); 
			}
			
			@Override
			public int getCount() { 
				return mProps.size(); 
			}
		};
		
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// 点击套装条目，跳转至套装详细页面
					JSONObject props = (JSONObject) parent.getAdapter().getItem(position);
					Actions.startActivity(SetListActivity.this, SetDetailActivity.class, 
							                  "setId", props.getString("sid"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadData();
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				loadMore();
			}
		});
	}
	
	/** 加载数据：清空老数据，加载第一页数据 */
	private void loadData() {
		// Resets paging and empties the list before page 0 is fetched again, and turns load more
		// back on after an earlier last page turned it off.
		mPageIndex = 0;
		mProps.clear();
		mAdapter.notifyDataSetChanged();
		mRefreshView.setAllowLoadmore(true);		
		loadMore();
	}
	
	/** 加载更多数据 */
	private void loadMore() {
		// The page sent is the value before the increment, so the first call asks for page 0.
		Set.caseList(mCatalogId, mPageIndex++, this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				try {
					// 解析分页信息，判断是否出现最后一页。如果是最后一页，就禁止上拉加载。
					int pageMax = result.getJSONObject("page").getInt("pageMax");
					// Pages count from 0: after asking for page 2 mPageIndex is 3, so a pageMax of
					// 3 ends load more.
					if (mPageIndex >= pageMax)
						mRefreshView.setAllowLoadmore(false);
					
					// 解析数据，加载至列表中
					JSONArray data = result.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						mProps.add(data.getJSONObject(i));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// These steps run even when parsing fails, so both refresh spinners and the
				// loading indicator are released in this callback.
				mAdapter.notifyDataSetChanged();
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(SetListActivity.this);
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				// The failed page is asked for again on the next load more.
				mPageIndex--;
				ToastEx.makeText(SetListActivity.this, reason, Toast.LENGTH_SHORT).show();
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(SetListActivity.this);
			}
		});
	}
}

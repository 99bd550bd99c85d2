/*
 * Shows a pull-to-refresh list of entries returned by Props.customIndex. onCreate injects the
 * views, then initListView binds an adapter over mProps and a refresh listener, then loadData
 * sends the first request. The success callback refills mProps from the first element of "data",
 * notifies the adapter and ends the refresh and loading states. mProps is shared between the
 * adapter and that callback.
 */
package com.ixvabex.uprops.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Props;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CustomListActivity extends BaseActivity {
	@ViewInject(R.id.refreshView)
	private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)
	private PullableListView mListView = null;
	private BaseAdapter mAdapter =null;
	/**
	 * Read by the adapter on every bind; loadData clears and refills it after each successful
	 * response.
	 */
	private ArrayList<JSONObject> mProps = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_list);
		// Must run before initListView, because mRefreshView and mListView stay null until
		// injected.
		x.view().inject(this);
		
		setTitle("定制服务", true);
		// Both loadData callbacks hide this indicator, so it also clears after a failed first
		// load.
		LoadIndicator.showLoading(this);
		initListView();
		loadData();
	}
	
	private void initListView() {
		mAdapter = new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater.from(CustomListActivity.this);
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: a layout is inflated only when no old view is passed in, and
				// every field below is rebound on each call.
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.listitem_custom_item, null);
				}
				
				try	{
					JSONObject item = mProps.get(position);
					Sketch.set_tv(convertView, R.id.desc, item, "name");	
					
					// img stays null when the key is absent or JSON null, so the default drawable
					// is shown in both cases as well as for a blank string.
					String img = null;
					if (item.has("img") && !item.isNull("img")) {
						img = item.getString("img");
					}
					if(!StrUtil.isBlank(img)) {
						Sketch.set_niv(convertView, R.id.image, img);
					} else {
						Sketch.set_iv(convertView, R.id.image, R.drawable.default_set);
					}
					Sketch.set_tv(convertView, R.id.tel, item, "describe", "");
				} catch(Exception e) {
					e.printStackTrace();
				}
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {return 0;}
			@Override
			public Object getItem(int position) {return mProps.get(position);	}
			@Override
			public int getCount() {return mProps.size();	}
		};

		mListView.setAdapter(mAdapter);
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) { }
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadData();
			}});
		mRefreshView.setAllowLoadmore(false);
	}
	
	private void loadData() {		
		Props.customIndex(this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject jResult, Object tag) {
				try	{
					// Cleared before parsing, so a response that throws partway leaves a partial
					// or empty list rather than stale rows.
					mProps.clear();
					JSONArray jData = jResult.getJSONArray("data");
					// Only the first element of "data" is read, and its "items" become the rows;
					// an empty "data" array yields an empty list.
					if(jData.length() > 0) {
						JSONArray jItems = jData.getJSONObject(0).getJSONArray("items");
						for (int i = 0; i < jItems.length(); i++) {
							mProps.add(jItems.getJSONObject(i));
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Runs even after a parse exception, so the list redraws and the refresh state is
				// always ended.
				mAdapter.notifyDataSetChanged();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(CustomListActivity.this);
			}
			@Override
			public void onNG(int nRetCode, String errReason) {
				// mProps is left untouched here, so the previously loaded rows stay visible.
				ToastEx.makeText(CustomListActivity.this, errReason, Toast.LENGTH_SHORT).show();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(CustomListActivity.this);
			}});	
	}
}

/*
 * Lets the user pick one of their plans and hands its id back to the caller. The list comes from
 * Plan.planList and is loaded on creation, on pull-down, after a plan is created, and from the
 * error screen's retry through the refresh layout's autoRefresh. Tapping a row sets RESULT_OK with
 * a "planId" extra and finishes. The right title button opens PlanCreateActivity under request
 * code 100, which onActivityResult watches so it can reload.
 */
package com.ixvabex.uprops.plan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Plan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PlanListActivity extends BaseActivity {

	@ViewInject(R.id.refreshView)
	private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)
	private PullableListView mListView = null;

	private BaseAdapter mAdapter = null;
	
	/**
	 * Row data in server order, replaced wholesale on each successful load.
	 */
	private ArrayList<JSONObject> mPlans = new ArrayList<JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_list);
		setTitle("添加到方案", true, "新建");
		
		x.view().inject(this);
		initListView();
		LoadIndicator.showLoading(this);
		loadData();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 matches the request from doRight; a cancelled creation leaves the list untouched.
		if(requestCode == 100){
			if(resultCode == RESULT_OK){
				LoadIndicator.showLoading(this);
				loadData();
			}
		}
	}
	
	private void initListView(){
		mAdapter = new BaseAdapter() {
			
			private LayoutInflater mInflater = LayoutInflater.from(PlanListActivity.this);
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused, so each call rewrites all three fields.
				if(convertView == null)
					convertView = mInflater.inflate(R.layout.listitem_plan_item, null);
				
				JSONObject jsonObj = mPlans.get(position);
				Sketch.set_tv(convertView, R.id.title, jsonObj, "title");
				Sketch.set_tv(convertView, R.id.time, jsonObj, "useTime");
				Sketch.set_tv(convertView, R.id.addr, jsonObj, "address");
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				// All rows report id 0; selection reads the id from the row's JSON instead.
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return mPlans.get(position);
			}
			
			@Override
			public int getCount() {
				return mPlans.size();
			}
		};
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// A row without an "id" string throws here, so no result is set, the activity
					// stays open and only the stack trace is printed.
					String planId = ((JSONObject) parent.getAdapter().getItem(position)).getString("id");
					Intent data = new Intent();
					data.putExtra("planId", planId);
					setResult(RESULT_OK, data);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Also triggered when the error screen's retry calls autoRefresh.
				loadData();
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				
			}
		});
		// Load-more is switched off, matching the empty onLoadMore.
		mRefreshView.setAllowLoadmore(false);
	}
	
	private void loadData(){
		Plan.planList(this, new JsonInvoke.OnResultListener() {
			
			@Override
			public void onOK(JSONObject result, Object tag) {
				// Clearing first means a missing "data" array ends with an empty list, and rows
				// parsed before a malformed entry are kept.
				mPlans.clear();
				try {
					JSONArray jsonArray = result.getJSONArray("data");
					for(int i = 0; i < jsonArray.length(); i++)
						mPlans.add(jsonArray.getJSONObject(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(PlanListActivity.this);
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				// Failures are not split by error code here: a toast shows the server reason, and
				// the error screen beneath it always uses the fixed network message.
				ToastEx.makeText(PlanListActivity.this, reason, Toast.LENGTH_SHORT).show();
				mRefreshView.refreshFinish(1);
				LoadIndicator.showNetError(PlanListActivity.this, "网络错误，点击重新加载", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry goes through the refresh layout rather than calling loadData and
						// showLoading directly.
						mRefreshView.autoRefresh();
					}
				});
			}
		});
	}
	
	@Override
	public void doRight(View v) {
		// The result comes back through onActivityResult under request code 100.
		Intent intent = new Intent(this, PlanCreateActivity.class);
		startActivityForResult(intent, 100);
	}
}

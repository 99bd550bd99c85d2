/*
 * Shows the signed-in user's plans in a pull-to-refresh list filled from the JSON returned by
 * Plan.planList. Each reload path (view creation, switch-in, a UserEvent with reason User, a
 * list-type PlanEvent, pull-down and the error screen's retry) calls loadData. loadData replaces
 * mPlans wholesale, then ends the pull state and the loading indicator. Login state gates most of
 * these loads and drives the login_notice overlay, and a token failure clears the login and brings
 * that overlay back. EventBus registration lasts from onCreateView to onDestroyView, so events
 * reach the fragment only while its view exists.
 */
package com.ixvabex.uprops.plan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.ixvabex.uprops.BaseFragment;
import com.ixvabex.uprops.MainActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Plan;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.user.LogonActivity;
import com.ixvabex.uprops.user.UserEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PlanFragment extends BaseFragment<MainActivity>{
	
	@ViewInject(R.id.refreshView)
	private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)
	private PullableListView mListView = null;

	private BaseAdapter mAdapter = null;
	
	/**
	 * Holds one JSONObject per row, which the adapter reads by position; only loadData's success
	 * path clears and refills it, just before notifying the adapter.
	 */
	private ArrayList<JSONObject> mPlans = new ArrayList<JSONObject>();
	
	@Override
	public void onSwitchIn() {
		// Reloads on every switch-in, whatever the login state.
		LoadIndicator.showLoading(mFragment);
		loadData();
	}
	
	@Subscribe
	public void onEventMainThread(UserEvent event){
		// Only User-reason events matter here; the notice is re-evaluated whether the user logged
		// in or out, but a reload happens only when logged in.
		if(event.getReason() == UserEvent.EventReason.User){
			Sketch.set_visible(mFragment, R.id.login_notice, !LoginActivity.hasLogin(mActivity));
			if(LoginActivity.hasLogin(mActivity)){
				LoadIndicator.showLoading(mFragment);
				loadData();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mFragment must be set before injection and the Sketch calls below, because they look up
		// their views inside it.
		mFragment = inflater.inflate(R.layout.fragment_plan, container, false);
		setTitle("我的方案", null, 0, "新建", 0);
		x.view().inject(this, mFragment);
		// Paired with the unregister in onDestroyView so each view lifetime registers once;
		// EventBus rejects a second registration of the same subscriber.
		EventBus.getDefault().register(this);
		initListView();
		initLoginNotice();
		// When logged out nothing is fetched, and the notice made visible by initLoginNotice
		// stands in for the list.
		if(LoginActivity.hasLogin(mActivity)){
			LoadIndicator.showLoading(mFragment);
			loadData();
		}
		return mFragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}
	
	@Subscribe
	public void onEventMainThread(PlanEvent event){
		if(event.getType() == PlanEvent.EventType_List && LoginActivity.hasLogin(mActivity)){
			LoadIndicator.showLoading(mFragment);
			loadData();
		}
	}
	
	private void initListView(){
		mAdapter = new BaseAdapter() {
			
			private LayoutInflater mInflater = LayoutInflater.from(mActivity);
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused as they are, so each call rewrites all three text
				// fields to keep stale values from showing.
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
				// Every row reports id 0, so the click handler reads the plan id from the item's
				// JSON instead.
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
					// If the row has no "id" string, getString throws and the empty catch turns
					// the tap into a no-op.
					String planId = ((JSONObject) parent.getAdapter().getItem(position)).getString("id");
					Intent intent = new Intent(mActivity, PlanDetailActivity.class);
					intent.putExtra("planId", planId);
					startActivityForResult(intent, 100);
				} catch (Exception e) {
				}
			}
		});
		
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Pull-down reloads without the full-screen indicator; loadData's callbacks end
				// the pull state through refreshFinish.
				loadData();
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				
			}
		});
		// With load-more switched off, the empty onLoadMore above has nothing to handle.
		mRefreshView.setAllowLoadmore(false);
	}
	
	private void loadData(){
		Plan.planList(mActivity, new JsonInvoke.OnResultListener() {
			
			@Override
			public void onOK(JSONObject result, Object tag) {
				// Clearing before parsing means a response without "data" leaves an empty list,
				// while rows read before a malformed entry are kept: three entries with the third
				// malformed show two rows.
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
				LoadIndicator.hideLoading(mFragment);
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				// -2: login expired, show the login notice instead of an error
				if(errCode == JsonInvoke.ENO_InvalidToken){
					// The stored login is cleared and the notice with its login and logon buttons
					// replaces the list instead of an error screen.
					LoginActivity.clean(mActivity);
					Sketch.set_visible(mFragment, R.id.login_notice, true);
					LoadIndicator.hideLoading(mFragment);
				}else
					LoadIndicator.showNetError(mFragment, reason + "\n点击屏幕重试！", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LoadIndicator.showLoading(mFragment);
							loadData();
						}
					});
				mRefreshView.refreshFinish(1);
			}
		});
	}
	
	private void initLoginNotice(){
		// Sets the initial notice visibility; the User event handler keeps it current afterwards.
		Sketch.set_visible(mFragment, R.id.login_notice, !LoginActivity.hasLogin(mActivity));
		Sketch.set_click(mFragment, R.id.login, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Actions.startActivity(mActivity, LoginActivity.class);
			}
		});
		Sketch.set_click(mFragment, R.id.logon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Actions.startActivity(mActivity, LogonActivity.class);
			}
		});
	}
	
	@Override
	public void doRight(View v) {
		Intent intent = new Intent(mActivity, PlanCreateActivity.class);
		startActivityForResult(intent, 100);
	}
}

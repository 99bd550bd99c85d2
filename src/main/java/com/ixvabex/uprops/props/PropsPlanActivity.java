/*
 * Lists plans, checking login and reloading from the server every time the screen resumes.
 * Returning from the plan detail or plan creation screens therefore shows current data. Tapping a
 * row opens PlanDetailActivity with the plan id, and doRight opens PlanCreateActivity; both use
 * request code 100. Pull-down refresh reloads the whole list. There is no paging, so load-more is
 * off.
 */
package com.ixvabex.uprops.props;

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
import com.ixvabex.uprops.plan.PlanCreateActivity;
import com.ixvabex.uprops.plan.PlanDetailActivity;
import com.ixvabex.uprops.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 搭配方案列表
 */
public class PropsPlanActivity extends BaseActivity {

    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
    @ViewInject(R.id.listView)
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;

    private ArrayList<JSONObject> mPlans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_props_plan);

        x.view().inject(this);
        setTitle("我的方案", true, "新建", 0);

        // Only the adapter and listeners are set here; the first load happens in onResume, which
        // always follows onCreate.
        initListView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When hasLogin reports false, the screen closes instead of loading.
        if(LoginActivity.hasLogin(this)) {
            LoadIndicator.showLoading(this);
            loadData();
        } else {
            finish();
        }
    }

    private void initListView() {
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(PropsPlanActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows get their title, use time and address rewritten for each position.
                if(convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_plan_item, null);
                }

                JSONObject plan = mPlans.get(position);
                Sketch.set_tv(convertView, R.id.title, plan, "title");
                Sketch.set_tv(convertView, R.id.time, plan, "useTime");
                Sketch.set_tv(convertView, R.id.addr, plan, "address");

                return convertView;
            }

            @Override
            public long getItemId(int position) {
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
                    // A plan without an "id" throws, and the tap is ignored without any message.
                    JSONObject plan = (JSONObject) parent.getAdapter().getItem(position);
                    String planId = plan.getString("id");
                    Intent intent = new Intent(PropsPlanActivity.this, PlanDetailActivity.class);
                    intent.putExtra("planId", planId);
                    // Request code 100 matches doRight; the refreshed list comes from onResume
                    // when this screen returns to the front.
                    startActivityForResult(intent, 100);
                } catch (Exception ex) {
                }
            }
        });
        mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down replaces the list with the server's current one.
                loadData();
            }
            // Left empty because load-more is disabled below.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        });
        mRefreshView.setAllowLoadmore(false);
    }

    private void loadData() {
        Plan.planList(PropsPlanActivity.this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                // Cleared before parsing, so a reply with no readable "data" array leaves the list
                // empty rather than showing the old rows.
                mPlans.clear();
                try {
                    JSONArray data = result.getJSONArray("data");
                    for(int i = 0; i < data.length(); i++) {
                        mPlans.add(data.getJSONObject(i));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(PropsPlanActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                // Any failure, including one from a pull-down refresh, shows the reason and closes
                // the screen.
                ToastEx.makeText(PropsPlanActivity.this, reason, Toast.LENGTH_SHORT).show();
                LoadIndicator.hideLoading(PropsPlanActivity.this);
                finish();
            }
        });
    }

    @Override
    public void doRight(View v) {
        // Opens plan creation; a new plan shows up through the reload in onResume.
        Intent intent = new Intent(this, PlanCreateActivity.class);
        startActivityForResult(intent, 100);
    }
}

/*
 * Shows a wallet screen as a pull-to-refresh list. Its first row sums up referral income and total
 * assets, and paged bill records follow it. onCreate builds the adapter and then starts loadAsset
 * and loadData side by side; each callback refreshes the adapter and hides the loading indicator.
 * Pulling down reloads both, and pulling up calls loadMore for the next page. A withdraw action in
 * the title bar opens WithdrawActivity with the current total, and a successful return triggers
 * another asset load.
 */
package com.ixvabex.uprops.self;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.DateUtil;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 我的钱包
 */
public class WalletActivity extends BaseActivity {
    /**
     * Matched in onActivityResult to recognise the return from WithdrawActivity.
     */
    private static final int RequestCode_Withdraw = 100;

    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
    @ViewInject(R.id.listView)
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;

    /**
     * Filled only by loadAsset, so it stays 0.0 in the summary row until the first successful
     * asset response.
     */
    private double mIncome = 0.0; //推荐收益
    private double mAsset = 0.0;  //总资产
    /**
     * Last page requested. loadMore pre-increments it before sending, so after loadData resets it
     * to 0 the first request asks for page 1.
     */
    private int mPageIndex = 0;
    /**
     * Bills in arrival order across pages. Adapter position p shows mBills.get(p - 1) because
     * position 0 is the summary row.
     */
    private ArrayList<JSONObject> mBills = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_wallet);
        x.view().inject(this);
        // Any exception during setup closes the screen instead of leaving a half-built list.
        try {
            setTitle("我的钱包", true);
            LoadIndicator.showLoading(this);
            initListView();
            // Both requests share one loading indicator, and whichever callback runs hides it.
            loadAsset();
            loadData();
        } catch(Exception ex){
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful withdrawal reloads the assets; the bill list is not reloaded here.
        if (requestCode == RequestCode_Withdraw && resultCode == Activity.RESULT_OK) {
            LoadIndicator.showLoading(this);
            loadAsset();
        }
    }

    @Override
    public void doRight(View v) {
        // Passes the current mAsset under "asset", which WithdrawActivity uses as the upper limit
        // for the amount.
        Actions.startActivityForResult(this, RequestCode_Withdraw, WithdrawActivity.class, new String[]{"asset"}, new Object[]{mAsset});
    }

    private void initListView(){
        // Uses two view types, the summary row at position 0 and bill rows after it, so recycled
        // views are only reused within the same type.
        mAdapter = new BaseAdapter() {
            private static final int ViewType_Count = 2;
            private static final int ViewType_Thumb = 0;
            private static final int ViewType_Bill = 1;
            private LayoutInflater mInflater = LayoutInflater.from(WalletActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null){
                    if (getItemViewType(position) == ViewType_Thumb)
                        convertView = mInflater.inflate(R.layout.listitem_wallet_thumb, null);
                    else
                        convertView = mInflater.inflate(R.layout.listitem_wallet_item, null);
                }
                try {
                    if (getItemViewType(position) == ViewType_Thumb){
                        updateThumb(convertView);
                    } else {
                        // Offset by one for the summary row, so for example position 3 shows
                        // mBills.get(2).
                        JSONObject bill = mBills.get(position - 1);
                        // A type of "+" is labelled income; any other value is labelled expense.
                        String value = bill.getString("type").equals("+") ? "收益" : "支出";
                        Sketch.set_tv(convertView, R.id.type, value + "(" + bill.getString("typeName") + ")");
                        Sketch.set_tv(convertView, R.id.reason, bill, "name");
                        Sketch.set_tv(convertView, R.id.price, String.format("￥%.2f", bill.getDouble("money")));
                        // The server date text is parsed with the pattern shown and then
                        // reformatted in short form.
                        Sketch.set_tv(convertView, R.id.date, DateUtil.formatDateShort(DateUtil.toDate(bill.getString("date"), "yyyy-MM-dd'T'HH:mm:ss")));
                    }
                } catch(Exception ex){
                    //ignore
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return position == 0 ? null : mBills.get(position - 1);
            }

            @Override
            public int getCount() {
                // The extra row is the summary, so an empty bill list still shows income and
                // assets.
                return mBills.size() + 1;
            }

            @Override
            public int getViewTypeCount() {
                return ViewType_Count;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? ViewType_Thumb : ViewType_Bill;
            }
        };
        mListView.setAdapter(mAdapter);

        mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                loadAsset();
                loadData();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                loadMore();
            }
        });
        // Load-more stays off until loadData turns it on.
        mRefreshView.setAllowLoadmore(false);
    }

    private void updateThumb(View convertView) {
        Sketch.set_tv(convertView, R.id.income, String.format("￥%.2f", mIncome));
        Sketch.set_tv(convertView, R.id.total, String.format("￥%.2f", mAsset));
    }

    private void loadAsset(){
        User.myAssets(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    JSONObject data = result.getJSONObject("data");
                    mIncome = data.getDouble("earnings");
                    mAsset = data.getDouble("totalMoney");
                    // The withdraw button is added to the title only when status is "N"; no path
                    // here removes it once added.
                    boolean canWithdraw = data.getString("status").equals("N");
                    if (canWithdraw)
                        setTitle("我的钱包", true, "提现");
                } catch(Exception ex){
                    ex.printStackTrace();
                }
                // The adapter is refreshed even when parsing fails, so the summary shows whatever
                // values were assigned before the exception.
                mAdapter.notifyDataSetChanged();
                LoadIndicator.hideLoading(WalletActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                LoadIndicator.hideLoading(WalletActivity.this);
                // A failed asset request closes the whole screen.
                finish();
            }
        });
    }

    private void loadData(){
        // Resets paging and empties the list at once, then loadMore fetches page 1.
        mPageIndex = 0;
        mBills.clear();
        mAdapter.notifyDataSetChanged();
        // Turned back on because reaching the last page earlier may have turned it off.
        mRefreshView.setAllowLoadmore(true);
        loadMore();
    }

    private void loadMore(){
        User.myBills(++mPageIndex, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    JSONObject page = result.getJSONObject("page");
                    int maxPage = page.getInt("pageMax");
                    // For example, with pageMax 3, once page 3 arrives pull-up loading stops.
                    if (mPageIndex >= maxPage)
                        mRefreshView.setAllowLoadmore(false);
                    JSONArray data = result.getJSONArray("data");
                    for(int i = 0; i < data.length(); ++i){
                        mBills.add(data.getJSONObject(i));
                    }
                } catch(Exception ex){
                    ex.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
                // Both finish calls are made because this callback serves pull-down refresh and
                // pull-up loading alike.
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(WalletActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                // Undoes the pre-increment so the next pull-up asks for the same page again.
                --mPageIndex;
                ToastEx.makeText(WalletActivity.this, reason, Toast.LENGTH_SHORT).show();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(WalletActivity.this);
            }
        });
    }
}

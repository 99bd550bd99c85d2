/*
 * Shows the compensation breakdown for the order number in the intent, and starts payment for it.
 * onCreate sets up the list, then loadData fetches the details once, fills the header and appends
 * each returned item to mItems for the adapter. The pay button opens OrderPayActivity in
 * reparation mode. A RESULT_OK coming back is passed to this activity's caller and closes the
 * screen.
 */
package com.ixvabex.uprops.cart;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Order;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class OrderCompensateActivity extends BaseActivity {
    /**
     * This request code links doPay's startActivityForResult to the check in onActivityResult.
     */
    private static final int RequestCode_Pay = 100;

    private String mOrderNo = null;
    @ViewInject(R.id.listView)
    private ListView mListView = null;
    private BaseAdapter mAdapter = null;
    /**
     * Holds the "countPrice" value from the response. It is shown in R.id.total with two decimals.
     */
    private double mTotalPay = 0;
    /**
     * JSON rows from the response, which the adapter's getCount and getView read directly.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_compensate);
        x.view().inject(this);
        setTitle("订单赔偿", true);

        try {
            // A missing extras bundle throws here, and the activity finishes before any request is
            // made.
            mOrderNo = getIntent().getExtras().getString("orderNo");
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
            return;
        }

        initListView();

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful payment from this screen closes it. Other results leave it open.
        if (requestCode == RequestCode_Pay && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Event(R.id.pay)
    private void doPay(View v) {
        Intent intent = new Intent(this, OrderPayActivity.class);
        intent.putExtra("orderNo", mOrderNo);
        // The "reparation" flag is passed with the order number to OrderPayActivity.
        intent.putExtra("reparation", true);
        startActivityForResult(intent, RequestCode_Pay);
    }

    private void initListView() {
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(OrderCompensateActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused and only new rows are inflated.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_compensate_item, null);
                }
                try {
                    JSONObject item = mItems.get(position);
                    Sketch.set_tv(convertView, R.id.name, item, "title");
                    Sketch.set_tv(convertView, R.id.code, item, "code");
                    // Shows used and allowed counts as "used / total", for example usedCount 2 and
                    // useCount 5 give "2 / 5".
                    Sketch.set_tv(convertView, R.id.used, String.format("%d / %d", item.getInt("usedCount"), item.getInt("useCount")));
                    Sketch.set_tv(convertView, R.id.price, String.format("%.2f元", item.getDouble("price")));
                    Sketch.set_tv(convertView, R.id.pay, String.format("%.2f元", item.getDouble("payPrice")));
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
                return null;
            }

            @Override
            public int getCount() {
                return mItems.size();
            }
        };
        mListView.setAdapter(mAdapter);
    }

    private void loadData() {
        LoadIndicator.showLoading(this);
        Order.compensateDetail(mOrderNo, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject jsonObject, Object tag) {
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // A missing key throws into the catch. The header and list then stay unfilled,
                    // but the loading indicator is still hidden.
                    mTotalPay = data.getDouble("countPrice");
                    Sketch.set_tv(OrderCompensateActivity.this, R.id.code, mOrderNo);
                    Sketch.set_tv(OrderCompensateActivity.this, R.id.total, String.format("%.2f", mTotalPay));
                    JSONArray items = data.getJSONArray("items");
                    // Rows are appended to mItems. loadData runs once from onCreate, so nothing is
                    // duplicated.
                    for (int i = 0; i < items.length(); ++i) {
                        mItems.add(items.getJSONObject(i));
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                LoadIndicator.hideLoading(OrderCompensateActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(OrderCompensateActivity.this, reason, Toast.LENGTH_SHORT).show();
                // A failed request shows the server reason and closes the screen.
                finish();
            }
        });
    }
}

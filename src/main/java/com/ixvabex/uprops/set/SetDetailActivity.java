/*
 * Shows one discount set fetched by the "setId" intent extra: banner images, name, member price
 * and the list of goods it contains. The buy action sends a member-level-0 user to the upgrade
 * screen. For other users it builds a single cart item from the loaded detail and opens
 * OrderBookActivity. A RESULT_OK from that order screen closes this screen as well.
 */
package com.ixvabex.uprops.set;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.uiparts.imageview.NetImageBanner;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Set;
import com.ixvabex.uprops.cart.CartItem;
import com.ixvabex.uprops.cart.OrderBookActivity;
import com.ixvabex.uprops.self.UpgradeActivity;
import com.ixvabex.uprops.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * 套装详情
 */
public class SetDetailActivity extends BaseActivity {
    /**
     * Matched in onActivityResult to recognise the return from OrderBookActivity.
     */
    private static final int RequestCode_Order = 100;
    private String mSetId = null;
    private BaseAdapter mAdapter = null;
    private ArrayList<JSONObject> mItems = new ArrayList<>();
    /**
     * Set by showData from the response; doBuy reads every cart field from it.
     */
    private JSONObject mDetail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_detail);
        setTitle("套装详情", true);
        x.view().inject(this);
        try {
            // A missing extra is only logged, and loadData still sends the request with mSetId
            // null.
            mSetId = getIntent().getExtras().getString("setId");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        initListView();
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed order also closes this detail screen.
        if (requestCode == RequestCode_Order && resultCode == Activity.RESULT_OK)
            finish();
    }

    /**
     * 点击购买
     */
    public void doBuy(View v){
        int level = LoginActivity.getLevel(this);
        // Level 0 means the user is not a member yet, as the toast says, so no cart item is built.
        if (level == 0){
            ToastEx.makeText(this, "你当前还不是会员，请升级会员后再抢单！", Toast.LENGTH_SHORT, Gravity.BOTTOM).show();
            Actions.startActivity(this, UpgradeActivity.class);
        } else {
            try {
                CartItem item = new CartItem();
                item.sid = mDetail.getString("sid");
                item.name = mDetail.getString("name");
                // The first picture is used only when the array exists, is not null and is not
                // empty; otherwise item.image is left unset.
                if (mDetail.has("picture") && !mDetail.isNull("picture") && mDetail.getJSONArray("picture").length() > 0)
                    item.image = mDetail.getJSONArray("picture").getString(0);
                // A set is ordered as one unit with no spec, so spec stays empty, specId is 0 and
                // amount is 1.
                item.spec = "";
                item.price = mDetail.getDouble("price");
                item.rent = mDetail.getDouble("rent");
                item.amount = 1;
                item.specId = 0;
                item.itemType = "02"; //特惠套装
                ArrayList<CartItem> items = new ArrayList<>();
                items.add(item);
                Intent intent = new Intent(this, OrderBookActivity.class);
                // putParcelableArrayListExtra requires CartItem to be Parcelable; the order screen
                // receives the list under "items".
                intent.putParcelableArrayListExtra("items", items);
                startActivityForResult(intent, RequestCode_Order);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void initListView(){
        ListView lv = (ListView)this.findViewById(R.id.listView);
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(SetDetailActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = mInflater.inflate(R.layout.listitem_set_goods_item, null);
                try {
                    JSONObject item = mItems.get(position);
                    Sketch.set_tv(convertView, R.id.name, item, "name");
                    Sketch.set_tv(convertView, R.id.count, item, "amount");
                    // Prices are shown with two decimals followed by the yuan unit.
                    Sketch.set_tv(convertView, R.id.price, String.format("%.2f元", item.getDouble("price")));
                }catch(Exception ex){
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
                // Returns null because no click handler reads items from this list.
                return null;
            }

            @Override
            public int getCount() {
                return mItems.size();
            }
        };
        lv.setAdapter(mAdapter);
    }

    private void loadData(){
        LoadIndicator.showLoading(this);
        Set.caseDetail(mSetId, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                // showData also hides the loading indicator; on failure the screen closes instead.
                showData(result);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(SetDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void showData(JSONObject result){
        try {
            mDetail = result.getJSONObject("data");
            Sketch.set_tv(this, R.id.detail, mDetail, "name");
            // Rent is shown as the raw string from the response, not reformatted, with a
            // member-only note.
            Sketch.set_tv(this, R.id.rent, mDetail.getString("rent") + "元（仅限会员）");
            // The banner is built before the items are read, so a missing "picture" array throws
            // and skips the goods list too.
            showBanner(mDetail.getJSONArray("picture"));
            JSONArray items = mDetail.getJSONArray("items");
            // Items are appended without clearing; loadData runs only from onCreate, so the list
            // starts empty.
            for(int i = 0; i < items.length(); ++i)
                mItems.add(items.getJSONObject(i));
        } catch(Exception ex){
            ex.printStackTrace();
        }
        // Notifies even after a parse failure so that any items already added still appear.
        mAdapter.notifyDataSetChanged();
        LoadIndicator.hideLoading(this);
    }

    private void showBanner(JSONArray imgs) throws JSONException {
        NetImageBanner banner = (NetImageBanner)this.findViewById(R.id.images);
        banner.setShowDot(true);
        banner.setTitleBackgroundColor(Color.TRANSPARENT);
        banner.cleanAll();
        banner.setDotResId(R.drawable.override_banner_dot_normal, R.drawable.override_banner_dot_focus);
        for(int i = 0; i < imgs.length(); ++i)
            banner.addItem(imgs.getString(i), "");
        banner.updateLayout();
        banner.setVisibility(View.VISIBLE);
        // The banner is made visible only after all images are added.
        Sketch.set_visible(this, R.id.images, true);
    }
}

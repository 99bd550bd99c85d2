/*
 * Shows one plan's props as a list under a summary header and lets the user check rows, change
 * amounts, delete props, delete the plan or check out the checked props. loadData fetches the
 * plan, rebuilds mProps and keeps earlier check marks by sid. The adapter puts the header at
 * position 0 and maps each later position p to mProps[p - 1]. Amount changes and deletions go to
 * the server first and touch local state only once it answers OK; updateTotal then recomputes the
 * totals shown in the header. A PlanEvent of the detail type for this plan id triggers a reload,
 * and deleting the plan posts a list-type event.
 */
package com.ixvabex.uprops.plan;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.DateUtil;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Plan;
import com.ixvabex.uprops.cart.CartItem;
import com.ixvabex.uprops.cart.OrderBookActivity;
import com.ixvabex.uprops.props.PropsDetailActivity;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PlanDetailActivity extends BaseActivity {

    /**
     * Read from the "planId" intent extra; used to fetch and delete the plan and to filter
     * incoming PlanEvents.
     */
    private String mPlanId = null;

    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
    @ViewInject(R.id.listView)
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;

    // Set while the "check all" box is changed from code, so onCheckAll ignores it
    private boolean mCheckAllWithCode = false;
    /**
     * Totals of the checked rows, rebuilt by updateTotal: rent after the user's discount, and
     * deposit forced to 0 when the user's level is above 0.
     */
    private double mTotalRent = 0;
    private double mTotalDeposit = 0;
    /**
     * False as soon as any row is unchecked; it drives the header's check-all box.
     */
    private boolean mAllChecked = true;
    /**
     * Last header view that was bound; it stays null until row 0 is first drawn, and until then
     * updateTotal skips the UI writes.
     */
    private View mThumbView = null;
    /**
     * The "data" object from the last successful load, read by initThumb; before the first load
     * initThumb throws inside its try and only logs.
     */
    private JSONObject mDetail = null;
    private ArrayList<CartItem> mProps = new ArrayList<>();
    /**
     * Sids that were checked just before a reload, so a refresh keeps the user's selection.
     */
    private HashSet<String> mCheckedSid = new HashSet<>();
    /**
     * True until the first successful response, which checks every prop.
     */
    private boolean mFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_detail);
        setTitle("方案详情", true, "删除方案");
        // Registered before the try, so the finish() path still pairs with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);

        try {
            // A missing extras bundle throws here and the catch closes the screen.
            mPlanId = getIntent().getExtras().getString("planId");
            // Injection must come before initListView, because mListView and mRefreshView stay
            // null until it runs.
            x.view().inject(this);

            initListView();
            LoadIndicator.showLoading(this);
            loadData();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code doAccount uses for the order screen; a successful checkout
        // reloads the plan.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            LoadIndicator.showLoading(this);
            loadData();
        }
    }

    @Subscribe
    public void onEventMainThread(PlanEvent event) {
        if (event.getType() == PlanEvent.EventType_Detail) {
            // Only a detail event for this same plan id reloads; events for other plans are
            // ignored.
            if (mPlanId != null && mPlanId.equals(event.getPlanId())) {
                LoadIndicator.showLoading(this);
                loadData();
            }
        }
    }

    private void initListView() {
        mAdapter = new BaseAdapter() {
            private static final int ViewType_Count = 2;
            private static final int ViewType_Thumb = 0;
            private static final int ViewType_Item = 1;
            private LayoutInflater mInflater = LayoutInflater.from(PlanDetailActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Listeners are attached once, when a view is inflated; recycled views keep
                    // theirs.
                    if (getItemViewType(position) == ViewType_Thumb) {
                        convertView = mInflater.inflate(R.layout.listitem_plan_detail_thumb, null);
                        Sketch.set_check(convertView, R.id.checkAll, new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                onCheckAll(isChecked);
                            }
                        });

                        Sketch.set_click(convertView, R.id.account, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAccount(v);
                            }
                        });
                    } else {
                        convertView = mInflater.inflate(R.layout.listitem_cart_item, null);
                        // The holder is set as the tag of every control, so each shared listener
                        // finds its row's current item through vh.item, which is rebound on every
                        // getView.
                        ViewHolder vh = new ViewHolder();
                        vh.sub = convertView.findViewById(R.id.sub);
                        vh.add = convertView.findViewById(R.id.add);
                        vh.delete = convertView.findViewById(R.id.del);
                        vh.count = (TextView) convertView.findViewById(R.id.count);
                        vh.sub.setTag(vh);
                        vh.add.setTag(vh);
                        vh.delete.setTag(vh);
                        vh.count.setTag(vh);

                        Sketch.set_click(vh.sub, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewHolder vh = (ViewHolder) v.getTag();
                                int count = Sketch.get_tvi(vh.count, 0);
                                // At 1 the button does nothing and sends no request; from 3 it
                                // shows 2 and sends 2.
                                if (count == 1) {
                                    return;
                                }

                                if ((--count) < 1) {
                                    count = 1;
                                }

                                // The new count is shown before the server answers; on failure
                                // afterCountModified rebinds the rows from the unchanged
                                // item.amount, which restores the old number.
                                Sketch.set_tv(vh.count, String.valueOf(count));
                                afterCountModified(vh.item, count);
                            }
                        });

                        Sketch.set_click(vh.add, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewHolder vh = (ViewHolder) v.getTag();
                                int count = Sketch.get_tvi(vh.count, 0);
                                ++count;
                                Sketch.set_tv(vh.count, String.valueOf(count));
                                afterCountModified(vh.item, count);
                            }
                        });

                        Sketch.set_click(vh.delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewHolder vh = (ViewHolder) v.getTag();
                                deleteCartItem(vh.item);
                            }
                        });

                        Sketch.set_click(vh.count, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewHolder vh = (ViewHolder) v.getTag();
                                modifyCount(vh);
                            }
                        });

                        CheckBox check = (CheckBox) convertView.findViewById(R.id.checkIt);
                        check.setTag(vh);
                        // Checking a row is local only: it writes item.checked and recomputes the
                        // totals without any request.
                        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                                ViewHolder vh = (ViewHolder) v.getTag();
                                vh.item.checked = isChecked;
                                updateTotal();
                            }
                        });
                        convertView.setTag(vh);
                    }
                }

                // Binding runs for both new and recycled views, so every row reflects the current
                // mProps.
                if (getItemViewType(position) == ViewType_Thumb) {
                    initThumb(convertView);
                } else {
                    try {
                        ViewHolder vh = (ViewHolder) convertView.getTag();
                        // Subtract one for the header row, so position 3 shows mProps[2].
                        CartItem item = mProps.get(position - 1);

                        Sketch.set_tv(convertView, R.id.name, item.name);
                        if (item.image != null) {
                            Sketch.set_niv(convertView, R.id.image, item.image);
                        } else {
                            Sketch.set_iv(convertView, R.id.image, R.drawable.default_cart);
                        }
                        Sketch.set_tv(convertView, R.id.price, String.format("商品价值：%.2f元", item.price));
                        Sketch.set_tv(convertView, R.id.rent, String.format("租金：%.2f", item.rent));
                        Sketch.set_tv(convertView, R.id.count, String.valueOf(item.amount));

                        // vh.item is set before the box state, so if setting the box fires the
                        // change listener, that listener updates this row's item and not the one
                        // bound to the view before.
                        vh.item = item;
                        Sketch.set_cb(convertView, R.id.checkIt, item.checked);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                // The header returns null, so a tap on it ends in the caught exception in
                // onItemClick and opens nothing.
                return position > 0 ? mProps.get(position - 1) : null;
            }

            @Override
            public int getCount() {
                // One extra row for the header, so the header still shows when the plan has no
                // props.
                return mProps.size() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? ViewType_Thumb : ViewType_Item;
            }

            @Override
            public int getViewTypeCount() {
                return ViewType_Count;
            }

            private void modifyCount(final ViewHolder vh) {
                Utils.createDialog(PlanDetailActivity.this, R.layout.dialog_modify_count, new Utils.OnSettingDialogListener() {
                    @Override
                    public void onSettingDialog(View contentView) {
                        // The dialog starts from item.amount, the last value the server confirmed,
                        // not from the row's displayed text.
                        Sketch.set_tv(contentView, R.id.count, String.valueOf(vh.item.amount));
                    }
                }, new int[]{R.id.cancel, R.id.ok, R.id.add, R.id.sub}, new Utils.OnDialogItemClickedListener() {
                    @Override
                    public void onClick(Dialog dialog, View contentView, View clickedView) {
                        switch (clickedView.getId()) {
                            case R.id.sub: {
                                int count = Sketch.get_tvi(contentView, R.id.count, 0);
                                // Minus stops at 1; plus has no upper bound.
                                if ((--count) < 1) {
                                    count = 1;
                                }
                                Sketch.set_tv(contentView, R.id.count, String.valueOf(count));
                                break;
                            }
                            case R.id.add: {
                                int count = Sketch.get_tvi(contentView, R.id.count, 0);
                                Sketch.set_tv(contentView, R.id.count, String.valueOf(count + 1));
                                break;
                            }
                            case R.id.cancel: {
                                dialog.dismiss();
                                break;
                            }
                            case R.id.ok: {
                                int count = Sketch.get_tvi(contentView, R.id.count, 0);
                                // A value below 1, such as 0, is rejected and the dialog stays
                                // open.
                                if (count < 1) {
                                    ToastEx.makeText(PlanDetailActivity.this, "商品数量必须大于0！", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                Sketch.set_tv(vh.count, String.valueOf(count));
                                afterCountModified(vh.item, count);
                                dialog.dismiss();
                                break;
                            }
                        }
                    }
                }).show();
            }

            class ViewHolder {
                View sub, add, delete;
                TextView count;
                CartItem item;
            }
        };
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    CartItem props = (CartItem) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(PlanDetailActivity.this, PropsDetailActivity.class);
                    // "00" matches the itemType set on every prop at load.
                    intent.putExtra("sid", props.sid);
                    intent.putExtra("type", "00");
                    startActivity(intent);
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
            }
        });
        // Only pull-to-refresh is used, and it reloads the whole plan.
        mRefreshView.setAllowLoadmore(false);
    }

    /**
     * Collects the checked props in list order and opens the order screen with request code 100,
     * which onActivityResult handles; with none checked it only shows a toast.
     */
    public void doAccount(View v) {
        ArrayList<CartItem> items = new ArrayList<>();
        for (int i = 0; i < mProps.size(); ++i) {
            CartItem item = mProps.get(i);
            if (item.checked) {
                items.add(item);
            }
        }

        if (items.size() < 1) {
            ToastEx.makeText(this, "请选择需要结算的道具！", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, OrderBookActivity.class);
            intent.putParcelableArrayListExtra("items", items);
            startActivityForResult(intent, 100);
        }
    }

    private void onCheckAll(boolean checked) {
        // The flag skips changes made by updateTotal and initThumb; without it, unchecking one row
        // would set the box to false and this method would uncheck every row. With an empty list
        // it does nothing.
        if (!mCheckAllWithCode && mProps.size() >= 1) {
            for (CartItem item : mProps) {
                item.checked = checked;
            }
            // Redraws the rows so their boxes show the new state.
            mAdapter.notifyDataSetChanged();
            updateTotal();
        }
    }

    private void deleteCartItem(final CartItem item) {
        final Dialog waiting = Utility.showWait(this);
        Plan.delProps(item.id, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                // The prop leaves the list only after the server confirms; on failure the list
                // stays as it was.
                mProps.remove(item);
                mAdapter.notifyDataSetChanged();
                updateTotal();
                waiting.dismiss();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(PlanDetailActivity.this, "删除道具失败！", Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    private void afterCountModified(final CartItem item, final int count) {
        final Dialog waiting = Utility.showWait(this);
        Plan.updatePlan(item.id, count, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                // item.amount changes only on success, and the totals are computed from it.
                item.amount = count;
                updateTotal();
                waiting.dismiss();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(PlanDetailActivity.this, "更新道具数量失败！", Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                waiting.dismiss();
            }
        });
    }

    /**
     * Sums rent × amount over the checked rows. Example: amounts 2 and 1 with rents 10 and 5 give
     * 25, and the deposit is 25 × depositMultiple(). With a discount of 0.9 the rent total shows
     * as 22.50. The deposit is built from the rent before the discount.
     */
    private void updateTotal() {
        mTotalRent = 0;
        mTotalDeposit = 0;
        mAllChecked = true;

        for (int i = 0; i < mProps.size(); ++i) {
            CartItem item = mProps.get(i);
            if (item.checked) {
                mTotalRent += item.amount * item.rent;
                mTotalDeposit += item.amount * item.rent * LoginActivity.depositMultiple();
            } else {
                mAllChecked = false;
            }
        }
        mTotalRent *= LoginActivity.getDiscount(this);
        // Users with a level above 0 pay no deposit.
        if (LoginActivity.getLevel(this) > 0) {
            mTotalDeposit = 0;
        }

        if (mThumbView != null) {
            // The set_cb call is wrapped in the flag so onCheckAll ignores the change it causes.
            mCheckAllWithCode = true;
            Sketch.set_cb(mThumbView, R.id.checkAll, mAllChecked);
            mCheckAllWithCode = false;
            Sketch.set_tv(mThumbView, R.id.totalRent, String.format("%.2f元", mTotalRent));
            Sketch.set_tv(mThumbView, R.id.totalDeposit, String.format("%.2f元", mTotalDeposit));
            Sketch.set_tv(mThumbView, R.id.total, String.format("%.2f元", mTotalRent + mTotalDeposit));
        }
    }

    private void initThumb(View convertView) {
        // Kept so updateTotal can refresh the header without rebinding the list.
        mThumbView = convertView;

        try {
            Sketch.set_tv(convertView, R.id.title, mDetail, "title");
            // useTime is parsed with a pattern that has no time zone, then shown in the short date
            // format.
            Sketch.set_tv(convertView, R.id.time, DateUtil.formatDateShort(DateUtil.toDate(mDetail.getString("useTime"), "yyyy-MM-dd'T'HH:mm:ss")));
            Sketch.set_tv(convertView, R.id.addr, mDetail, "address");

            // Same guard as in updateTotal, so drawing the header never checks or unchecks the
            // rows.
            mCheckAllWithCode = true;
            Sketch.set_cb(mThumbView, R.id.checkAll, mAllChecked);
            mCheckAllWithCode = false;
            Sketch.set_tv(mThumbView, R.id.totalRent, String.format("%.2f元", mTotalRent));
            Sketch.set_tv(mThumbView, R.id.totalDeposit, String.format("%.2f元", mTotalDeposit));
            Sketch.set_tv(mThumbView, R.id.total, String.format("%.2f元", mTotalRent + mTotalDeposit));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadData() {
        // Records the current check marks before mProps is cleared by the response.
        mCheckedSid.clear();
        for (CartItem item : mProps) {
            if (item.checked) {
                mCheckedSid.add(item.sid);
            }
        }

        Plan.planDetail(mPlanId, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    mDetail = result.getJSONObject("data");
                    mProps.clear();
                    JSONArray body = mDetail.getJSONArray("items");
                    mTotalRent = 0;
                    mTotalDeposit = 0;
                    mAllChecked = true;

                    for (int i = 0; i < body.length(); ++i) {
                        CartItem item = new CartItem();
                        JSONObject props = body.getJSONObject(i);
                        item.sid = props.getString("sid");
                        item.name = props.getString("name");
                        item.image = props.getString("itemImg");
                        item.id = props.getInt("id");
                        item.price = props.getDouble("price");
                        item.rent = props.getDouble("rent");
                        item.amount = props.getInt("amount");
                        item.specId = props.getInt("aid");
                        item.itemType = "00";
                        // Joins the name of each attribute's value with ", ", so "Red" and "L"
                        // give "Red, L"; spec stays as CartItem left it when no attribute has a
                        // value.
                        if (props.has("attrs") && !props.isNull("attrs")) {
                            JSONArray attrs = props.getJSONArray("attrs");
                            for (int j = 0; j < attrs.length(); ++j) {
                                JSONObject attr = attrs.getJSONObject(j);
                                if (attr != null && attr.has("value") && !attr.isNull("value")) {
                                    JSONObject value = attr.getJSONObject("value");
                                    if (item.spec != null) {
                                        item.spec += ", ";
                                    } else {
                                        item.spec = "";
                                    }
                                    item.spec += value.getString("name");
                                }
                            }
                        }

                        // The first load checks every prop; later loads check only props whose sid
                        // was checked before the reload.
                        if (mFirst) {
                            item.checked = true;
                        } else if (mCheckedSid.contains(item.sid)) {
                            item.checked = true;
                        }

                        if (item.checked) {
                            mTotalRent += item.amount * item.rent;
                            mTotalDeposit += item.amount * item.rent * LoginActivity.depositMultiple();
                        } else {
                            mAllChecked = false;
                        }
                        mProps.add(item);
                    }
                    updateTotal();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Runs even after a parse error, so the refresh spinner and the loading indicator
                // always stop.
                mAdapter.notifyDataSetChanged();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                // Cleared even when parsing failed, so the next load keeps only saved selections.
                mFirst = false;
                LoadIndicator.hideLoading(PlanDetailActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                // Any failed load, including a pull-to-refresh, closes the screen.
                ToastEx.makeText(PlanDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void doRight(View v) {
        Plan.delPlan(mPlanId, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                ToastEx.makeText(PlanDetailActivity.this, "删除方案成功！", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new PlanEvent(PlanEvent.EventType_List));
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(PlanDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

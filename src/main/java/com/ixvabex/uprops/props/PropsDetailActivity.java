/*
 * Shows one product's detail page, lets the user pick one attribute per spec, and adds the chosen
 * quantity to the cart or to a plan. onCreate reads the type and id from the intent and calls
 * loadData; showData fills the views and builds mSpecItems and mValidAttrs from the response. Each
 * tap in the spec grid changes a SpecItem's selection and runs checkValidAttr, which recomputes in
 * the background which attributes can still be picked, the price and rent ranges and mSpecId, then
 * refreshes the labels and list. doCart and doPlan need a login and, when the product has specs, a
 * selection in every spec before they send the count with mSpecId; the plan path goes through
 * PlanListActivity and onActivityResult to addPlan. The spec panel slides on its top margin
 * between mBasicPanelHeight (closed) and 0 (open), and the back key closes it before leaving.
 */
package com.ixvabex.uprops.props;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Observers;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.AsyncImageLoader;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.imageview.NetImageBanner;
import com.dylan.uiparts.views.MarginAnimation;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Order;
import com.ixvabex.uprops.api.Plan;
import com.ixvabex.uprops.api.Props;
import com.ixvabex.uprops.cart.CartEvent;
import com.ixvabex.uprops.plan.PlanEvent;
import com.ixvabex.uprops.plan.PlanListActivity;
import com.ixvabex.uprops.user.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PropsDetailActivity extends BaseActivity {
    /**
     * Request code for PlanListActivity; onActivityResult reacts to a result only when it carries
     * this code, RESULT_OK and data.
     */
    private static final int RequestCode_AddPlan = 100;

    /**
     * Overlay icon that afterAddCart and afterAddPlan show, animate and hide again when the
     * animation ends.
     */
    @ViewInject(R.id.cart_anim_icon)
    private ImageView mAnimImageView = null;
    private Animation mAnimation = null;

    /**
     * Product type and id sent to Props.propsDetail and, for the id, to the cart and plan
     * requests. "00" and null stay only when the intent has no extras bundle.
     */
    private String mPropsType = "00", mPropsId = null;
    private AsyncImageLoader mLoader = null;
    /**
     * Re-entry guard shared by the two quantity watchers, so a write from one watcher into the
     * other field is not copied back again.
     */
    private boolean mIsModifyCount = false;
    /**
     * Measured height of the basic panel; used as the spec panel's closed top margin by every
     * animation that closes it.
     */
    private int mBasicPanelHeight = 0;
    @ViewInject(R.id.specs_panel)
    private View mSpecsPanel = null;
    private BaseAdapter mSpecAdapter = null;
    /**
     * Combination id sent with cart and plan requests. It is 0 unless checkValidAttr's last run
     * found exactly one matching combination.
     */
    private int mSpecId = 0;
    /**
     * One entry per spec from the response's "attr" array; null until showData loads a product
     * that has specs.
     */
    private SpecItem[] mSpecItems = null;
    /**
     * Allowed combinations from "attrArray": empty when that key is missing, null when the product
     * has no specs.
     */
    private ValidAttr[] mValidAttrs = null;
    /**
     * The response's "data" object, kept so addPlan can read the name and first image later.
     */
    private JSONObject mProps = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewNoTitlebar(R.layout.activity_props_detail);
        setTitle("商品详情", true, "", R.drawable.props_goto_plan);
        x.view().inject(this);

        // The loader reads banner images at screen width.
        mLoader = new AsyncImageLoader(Utility.screenWidth(this), 1, 2);
        // getExtras() throws when the intent has no extras; the catch then keeps the field
        // defaults.
        try {
            mPropsType = getIntent().getExtras().getString("type");
            mPropsId = getIntent().getExtras().getString("sid");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The spec panel stays hidden until the layout observer below has moved it down to its
        // closed margin, so it never shows open before the basic panel's height is known.
        Sketch.set_visible(this, R.id.specs_panel, false);
        // Runs on each layout of the basic panel: records its height and sets it as the spec
        // panel's top margin, which places the panel just below it in the closed position, then
        // makes it visible.
        Observers.observeLayout(findViewById(R.id.basic_panel), new Observers.OnLayoutChangedListener() {
            @Override
            public boolean onLayoutChanged(View view) {
                mBasicPanelHeight = view.getHeight();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mSpecsPanel.getLayoutParams();
                lp.topMargin = mBasicPanelHeight;
                mSpecsPanel.setVisibility(View.VISIBLE);
                return false;
            }
        });

        LoadIndicator.showLoading(this);
        loadData();

        // Two quantity fields, count and count1, mirror each other; each watcher copies its own
        // value into the other field.
        EditText count = (EditText) findViewById(R.id.count);
        count.setSelection(count.getText().length());
        count.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without this guard, writing count1 would fire count1's watcher, which writes
                // count back, and the two watchers would keep calling each other. A non-numeric or
                // empty field reads as 0.
                if (!mIsModifyCount) {
                    mIsModifyCount = true;
                    int count = Sketch.get_tvi(PropsDetailActivity.this, R.id.count, 0);
                    Sketch.set_tv(PropsDetailActivity.this, R.id.count1, String.valueOf(count));
                    mIsModifyCount = false;
                }
            }
        });
        TextView tv = (TextView) findViewById(R.id.count1);
        tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirror of the count watcher above, sharing the same guard so only the first
                // change is copied.
                if (!mIsModifyCount) {
                    mIsModifyCount = true;
                    int count = Sketch.get_tvi(PropsDetailActivity.this, R.id.count1, 0);
                    Sketch.set_tv(PropsDetailActivity.this, R.id.count, String.valueOf(count));
                    mIsModifyCount = false;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The plan list returns the picked plan's id under "planId"; addPlan then sends the
        // product to that plan.
        if ((requestCode == RequestCode_AddPlan) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            String planId = data.getExtras().getString("planId");
            addPlan(planId);
        }
    }

    /**
     * Closes the spec panel by animating its top margin back to the basic panel's height.
     */
    @Event(R.id.bt_specs)
    private void onSpecsPanel(View view) {
        MarginAnimation anim = new MarginAnimation(mSpecsPanel, MarginAnimation.Margin.Top, mBasicPanelHeight, 500);
        mSpecsPanel.startAnimation(anim);
    }

    /**
     * Opens the spec panel by animating its top margin to 0, and on the first call builds the
     * adapter for the list of specs. The adapter is kept in mSpecAdapter so checkValidAttr can
     * refresh it.
     */
    public void doSpecs(View view) {
        MarginAnimation anim = new MarginAnimation(mSpecsPanel, MarginAnimation.Margin.Top, 0, 500);
        mSpecsPanel.startAnimation(anim);
        // Created once: each row shows one SpecItem's name and a grid of its attributes.
        if (mSpecAdapter == null) {
            mSpecAdapter = new BaseAdapter() {
                private LayoutInflater mInflater = LayoutInflater.from(PropsDetailActivity.this);

                // Shared by a row and its grid through their tags. mSpecItem is swapped when the
                // row is reused, and the grid adapter reads it on each bind.
                class ViewHolder {
                    SpecItem mSpecItem = null;
                    BaseAdapter mGridAdapter = null;
                    TextView mNameTextView = null;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup viewGroup) {
                    // A new row gets its own grid adapter and click listener; a reused row keeps
                    // both and only has its ViewHolder repointed below.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.listitem_specs_type, null);
                        ViewHolder vh = new ViewHolder();
                        vh.mNameTextView = (TextView) convertView.findViewById(R.id.name);
                        vh.mGridAdapter = initGridView(vh);
                        GridView gv = (GridView) convertView.findViewById(R.id.gridView);
                        gv.setAdapter(vh.mGridAdapter);
                        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> gv, View view, int position, long id) {
                                try {
                                    // The grid's tag holds the same ViewHolder as the row, so a
                                    // click resolves to whichever SpecItem the row shows at that
                                    // moment.
                                    ViewHolder vh = (ViewHolder) gv.getTag();
                                    SpecItem spec = vh.mSpecItem;
                                    AttrItem ai = (AttrItem) gv.getAdapter().getItem(position);
                                    // Taps on attributes marked invalid are ignored. A valid tap
                                    // toggles: tapping the selected attribute again clears the
                                    // spec's selection.
                                    if (ai.valid) {
                                        if (spec.selected == ai) {
                                            spec.selected = null;
                                        } else {
                                            spec.selected = ai;
                                        }
                                        vh.mGridAdapter.notifyDataSetChanged();
                                        // Recomputes validity, prices and mSpecId in the
                                        // background; its onPostExecute redraws the whole list.
                                        checkValidAttr();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        gv.setTag(vh);
                        convertView.setTag(vh);
                    }
                    try {
                        // Binding points the row's ViewHolder at this position's spec, then the
                        // grid redraws from that spec's attributes.
                        SpecItem si = mSpecItems[position];
                        ViewHolder vh = (ViewHolder) convertView.getTag();
                        vh.mNameTextView.setText(si.name);
                        vh.mSpecItem = si;
                        vh.mGridAdapter.notifyDataSetChanged();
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
                    return mSpecItems == null ? 0 : mSpecItems.length;
                }

                // Builds the grid adapter for one row. It reads attributes through the ViewHolder,
                // so it always lists the spec currently bound to that row.
                private BaseAdapter initGridView(ViewHolder vh) {
                    return new BaseAdapter() {
                        // Weak link to the row's ViewHolder; the row view's tag holds the strong
                        // reference.
                        private WeakReference<ViewHolder> mViewHolder;

                        {
                            mViewHolder = new WeakReference<ViewHolder>(vh);
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup viewGroup) {
                            if (convertView == null) {
                                convertView = mInflater.inflate(R.layout.griditem_specs_item, null);
                            }
                            try {
                                ViewHolder vh = mViewHolder.get();
                                AttrItem attr = vh.mSpecItem.attrs[position];
                                // Background order: the selected attribute is highlighted even if
                                // it is marked invalid, then invalid ones are greyed, then the
                                // rest use the normal selector.
                                if (vh.mSpecItem.selected == attr) {
                                    Sketch.set_bg(convertView, R.drawable.shade_ff5000_round_3dp);
                                } else if (!attr.valid) {
                                    Sketch.set_bg(convertView, R.drawable.shape_aaaaaa_round_3dp);
                                } else {
                                    Sketch.set_bg(convertView, R.drawable.selector_ff5000_eeeeee_round_3dp);
                                }
                                Sketch.set_tv(convertView, R.id.name, attr.name);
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
                            try {
                                return mViewHolder.get().mSpecItem.attrs[position];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        public int getCount() {
                            ViewHolder vh = mViewHolder.get();
                            // An empty grid when the holder is gone or no spec is bound yet.
                            return (vh == null || (vh.mSpecItem == null) ? 0 : vh.mSpecItem.attrs.length);
                        }
                    };
                }
            };
            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(mSpecAdapter);
        }
    }

    /**
     * Runs in three passes. First every attribute is reset to valid. Then, for each selected spec,
     * every attribute of the other specs is marked invalid unless some ValidAttr contains both
     * that attribute's key and the selected key. Finally, price and rent ranges are taken over the
     * ValidAttrs that contain every selected key. A key counts only as a whole key, so "1_3" is not
     * found in "11_3" or "1_33".
     */
    private void checkValidAttr() {
        new AsyncTask<Void, Void, Void>() {
            // Start values outside any real range, so the first matching combination replaces
            // them. Example: with no match the maxima stay 0 and the minima 1e9; the clamps below
            // then set each minimum to 0, so "0.00元" is shown.
            double minRent = 1e9, maxRent = 0, minPrice = 1e9, maxPrice = 0;
            String selectedName = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                super.onPreExecute();
                // Pass one: every attribute starts valid, so validity depends only on the current
                // selections.
                for (SpecItem si : mSpecItems) {
                    for (AttrItem ai : si.attrs) {
                        ai.valid = true;
                    }
                }
                StringBuilder selectedName = new StringBuilder();
                ArrayList<String> selectedSpec = new ArrayList<String>();
                for (SpecItem spec : mSpecItems) {
                    // Read once: a tap on the UI thread may clear it while this runs.
                    AttrItem selected = spec.selected;
                    if (selected != null) {
                        // Same "specId_attrId" key format that loadSpecItem stores in
                        // AttrItem.compare. It is matched as a whole key within ValidAttr.compare.
                        selectedSpec.add(String.format("%d_%d", spec.id, selected.id));
                        selectedName.append(selected.name).append(" ");
                        // Pass two: an attribute of another spec stays valid only if some allowed
                        // combination holds both it and this selection. With several selections an
                        // attribute must pass for each one, since a failure in any pass marks it
                        // invalid.
                        for (SpecItem si : mSpecItems) {
                            if (si == spec) continue;
                            for (AttrItem ai : si.attrs) {
                                boolean found = false;
                                for (ValidAttr va : mValidAttrs) {
                                    if (va.compare.matches("(.*\\D)?" + ai.compare + "(\\D.*)?") && va.compare.matches("(.*\\D)?" + selected.compare + "(\\D.*)?")) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    ai.valid = false;
                                }
                            }
                        }
                    }
                }
                this.selectedName = selectedName.toString();
                // Pass three: a combination counts when it holds every selected key. With nothing
                // selected every combination counts, so the full price and rent ranges are shown.
                int matched = 0, specId = 0;
                for (ValidAttr va : mValidAttrs) {
                    boolean found = true;
                    for (String ss : selectedSpec) {
                        if (!va.compare.matches("(.*\\D)?" + ss + "(\\D.*)?")) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        ++matched;
                        specId = va.specId;
                        if (va.price < minPrice) {
                            minPrice = va.price;
                        }
                        if (va.price > maxPrice) {
                            maxPrice = va.price;
                        }
                        if (va.rent < minRent) {
                            minRent = va.rent;
                        }
                        if (va.rent > maxRent) {
                            maxRent = va.rent;
                        }
                    }
                }
                // Applies only when nothing matched; the minimum is pulled down to the maximum so
                // the label shows one value instead of a reversed range.
                if (maxRent < minRent) {
                    minRent = maxRent;
                }
                if (maxPrice < minPrice) {
                    minPrice = maxPrice;
                }
                // mSpecId is set only when the selection narrows to a single combination.
                // Otherwise it goes back to 0, so no earlier selection's combination is sent.
                if (matched == 1) {
                    mSpecId = specId;
                } else {
                    mSpecId = 0;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The spec label shows the chosen attribute names, or the prompt to choose when
                // nothing is selected.
                if (StrUtil.isNotBlank(selectedName)) {
                    Sketch.set_tv(PropsDetailActivity.this, R.id.specLabel, "已选择：");
                    Sketch.set_tv(PropsDetailActivity.this, R.id.specDesc, selectedName);
                } else {
                    Sketch.set_tv(PropsDetailActivity.this, R.id.specLabel, "选择规格");
                    Sketch.set_tv(PropsDetailActivity.this, R.id.specDesc, "");
                }
                String rent, price;
                // Ranges narrower than 0.01 print as one value. Example: rents 20 and 35 print
                // "20.00-35.00", while 20 and 20.004 print "20.00".
                if (Math.abs(maxRent - minRent) < 0.01) {
                    rent = String.format("%.2f", minRent);
                } else {
                    rent = String.format("%.2f-%.2f", minRent, maxRent);
                }
                if (Math.abs(maxPrice - minPrice) < 0.01) {
                    price = String.format("%.2f", minPrice);
                } else {
                    price = String.format("%.2f-%.2f", minPrice, maxPrice);
                }
                Sketch.set_tv(PropsDetailActivity.this, R.id.specs_rent, rent + "元");
                Sketch.set_tv(PropsDetailActivity.this, R.id.rent, rent + "元");
                Sketch.set_tv(PropsDetailActivity.this, R.id.price, price + "元");
                if (mSpecAdapter != null) {
                    mSpecAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Validates the quantity and spec selection, then after login opens the plan list for a
     * result. The chosen plan comes back through onActivityResult to addPlan.
     */
    public void doPlan(View view) {
        int count = Sketch.get_tvi(this, R.id.count, 0);
        if (count < 1) {
            ToastEx.makeText(this, "请填写数量！", Toast.LENGTH_SHORT).show();
        } else {
            // Products without specs skip this check. If any spec has no selection, the panel is
            // opened; the toast appears only when it was already open, so the first tap just shows
            // the choices.
            if (mSpecItems != null) {
                boolean isSure = true;
                for (SpecItem spec : mSpecItems) {
                    if (spec.selected == null) {
                        isSure = false;
                        break;
                    }
                }
                if (!isSure) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mSpecsPanel.getLayoutParams();
                    if (lp.topMargin < 10) {
                        Toast.makeText(this, "请选择规格！", Toast.LENGTH_SHORT).show();
                    }
                    doSpecs(view);
                    return;
                }
            }
            // The spec panel is closed once the plan list has been started.
            LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
                @Override
                public void onLogin(String token) {
                    Intent intent = new Intent(PropsDetailActivity.this, PlanListActivity.class);
                    startActivityForResult(intent, RequestCode_AddPlan);
                    MarginAnimation anim = new MarginAnimation(mSpecsPanel, MarginAnimation.Margin.Top, mBasicPanelHeight, 500);
                    mSpecsPanel.startAnimation(anim);
                }
            });
        }
    }

    /**
     * Sends the current quantity, mSpecId and the product's name and first image to the given plan
     * after login. On success it posts a PlanEvent for that plan and plays the plan animation.
     */
    private void addPlan(final String planId) {
        final int count = Sketch.get_tvi(this, R.id.count, 0);
        if (count < 1) {
            ToastEx.makeText(this, "请填写数量！", Toast.LENGTH_SHORT).show();
        } else {
            LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
                @Override
                public void onLogin(String token) {
                    try {
                        String name = mProps.getString("name"), img = "";
                        // The image is optional: a missing, null or empty "img" array sends an
                        // empty string.
                        if (mProps.has("img") && !mProps.isNull("img") && (mProps.getJSONArray("img").length() > 0)) {
                            img = mProps.getJSONArray("img").getString(0);
                        }
                        // Shown only once the request goes out, so missing product data leaves no
                        // wait dialog behind.
                        final Dialog waiting = Utility.showWait(PropsDetailActivity.this);
                        Plan.addProps(mPropsId, name, img, count, mSpecId, planId, PropsDetailActivity.this, new JsonInvoke.OnResultListener() {
                            @Override
                            public void onOK(JSONObject result, Object tag) {
                                Toast.makeText(PropsDetailActivity.this, "添加到方案成功！", Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new PlanEvent(PlanEvent.EventType_Detail, planId));
                                waiting.dismiss();
                                afterAddPlan();
                            }

                            @Override
                            public void onNG(int errCode, String reason) {
                                ToastEx.makeText(PropsDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
                                waiting.dismiss();
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Adds one to the quantity and writes both fields. An empty field reads as 0, so the first tap
     * gives 1.
     */
    public void doAddCount(View view) {
        int count = Sketch.get_tvi(this, R.id.count, 0);
        ++count;
        Sketch.set_tv(this, R.id.count, String.valueOf(count));
        Sketch.set_tv(this, R.id.count1, String.valueOf(count));
    }

    /**
     * Subtracts one but never goes below 1. Example: 1 becomes 0, which is clamped back to 1.
     */
    public void doSubCount(View view) {
        int count = Sketch.get_tvi(this, R.id.count, 0);
        --count;
        if (count < 1) count = 1;
        Sketch.set_tv(this, R.id.count, String.valueOf(count));
        Sketch.set_tv(this, R.id.count1, String.valueOf(count));
    }

    /**
     * Same quantity and spec checks as doPlan, then adds the product to the cart after login. On
     * success it closes the spec panel, posts a CartEvent and plays the cart animation.
     */
    public void doCart(View view) {
        final int count = Sketch.get_tvi(this, R.id.count, 0);
        if (count < 1) {
            ToastEx.makeText(this, "请填写数量！", Toast.LENGTH_SHORT).show();
        } else {
            // If any spec has no selection, the panel is opened, with a toast only when it was
            // already open.
            if (mSpecItems != null) {
                boolean isSure = true;
                for (SpecItem spec : mSpecItems) {
                    if (spec.selected == null) {
                        isSure = false;
                        break;
                    }
                }
                if (!isSure) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mSpecsPanel.getLayoutParams();
                    if (lp.topMargin < 10) {
                        Toast.makeText(this, "请选择规格！", Toast.LENGTH_SHORT).show();
                    }
                    doSpecs(view);
                    return;
                }
            }
            LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
                @Override
                public void onLogin(String token) {
                    final Dialog waiting = Utility.showWait(PropsDetailActivity.this);
                    Order.addCart(mPropsId, count, mSpecId, true, PropsDetailActivity.this, new JsonInvoke.OnResultListener() {
                        @Override
                        public void onOK(JSONObject result, Object tag) {
                            Toast.makeText(PropsDetailActivity.this, "添加到购物车成功！", Toast.LENGTH_SHORT).show();
                            waiting.dismiss();
                            MarginAnimation anim = new MarginAnimation(mSpecsPanel, MarginAnimation.Margin.Top, mBasicPanelHeight, 500);
                            mSpecsPanel.startAnimation(anim);
                            EventBus.getDefault().post(new CartEvent());
                            afterAddCart();
                        }

                        @Override
                        public void onNG(int errCode, String reason) {
                            ToastEx.makeText(PropsDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
                            waiting.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads a fresh cart animation for the overlay icon on each call and hides the icon when the
     * animation ends.
     */
    private void afterAddCart() {
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.cart_anim);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimImageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAnimImageView.setImageResource(R.drawable.cart_anim_icon);
        mAnimImageView.setVisibility(View.VISIBLE);
        mAnimImageView.startAnimation(mAnimation);
    }

    /**
     * Same as afterAddCart, with the plan animation and icon.
     */
    private void afterAddPlan() {
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.plan_anim);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimImageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAnimImageView.setImageResource(R.drawable.plan_anim_icon);
        mAnimImageView.setVisibility(View.VISIBLE);
        mAnimImageView.startAnimation(mAnimation);
    }

    /**
     * Fetches the product detail. Both outcomes hide the loading indicator that onCreate showed.
     */
    private void loadData() {
        Props.propsDetail(mPropsId, mPropsType, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                showData(result);
                LoadIndicator.hideLoading(PropsDetailActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(PropsDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
                LoadIndicator.hideLoading(PropsDetailActivity.this);
                // A failed load closes the page, since nothing on it can be shown.
                finish();
            }
        });
    }

    /**
     * One allowed combination, parsed from a "$"-separated string. Fields 1 to 4 are price, rent,
     * deposit and specId. The whole raw string is kept in compare for matching whole keys.
     */
    private class ValidAttr {
        String compare;
        double price, rent, deposit;
        int specId;
    }

    /**
     * One attribute of a spec. compare is its "specId_attrId" key, and valid is recomputed by each
     * checkValidAttr run.
     */
    private class AttrItem {
        int id;
        String name;
        String compare;
        boolean valid = true;
    }

    /**
     * One spec with its attributes; selected is one of attrs or null.
     */
    private class SpecItem {
        int id;
        String name;
        AttrItem[] attrs = null;
        AttrItem selected = null;
    }

    /**
     * Expects each entry to hold "id", "name" and a "value" array of objects with "id" and "name".
     * A missing key throws JSONException to showData's catch.
     */
    private void loadSpecItem(JSONArray specs) throws JSONException {
        int i, j;
        mSpecItems = new SpecItem[specs.length()];
        for (i = 0; i < specs.length(); ++i) {
            JSONObject spec = specs.getJSONObject(i);
            SpecItem si = new SpecItem();
            si.id = spec.getInt("id");
            si.name = spec.getString("name");
            JSONArray attrs = spec.getJSONArray("value");
            si.attrs = new AttrItem[attrs.length()];
            for (j = 0; j < attrs.length(); ++j) {
                JSONObject attr = attrs.getJSONObject(j);
                AttrItem ai = new AttrItem();
                ai.id = attr.getInt("id");
                ai.name = attr.getString("name");
                // Example: spec 3 with attribute 12 gives the key "3_12".
                ai.compare = String.format("%d_%d", si.id, ai.id);
                si.attrs[j] = ai;
            }
            mSpecItems[i] = si;
        }
    }

    /**
     * Each string must have at least five "$"-separated fields with numbers in fields 1 to 4. A
     * shorter or non-numeric string throws, and showData's catch then skips the rest of its steps.
     */
    private void loadValidAttr(JSONArray attrArray) throws JSONException {
        int i;
        mValidAttrs = new ValidAttr[attrArray.length()];
        for (i = 0; i < attrArray.length(); ++i) {
            String attr = attrArray.getString(i);
            // "$" is escaped because split takes a regular expression.
            String[] values = attr.split("\\$");
            ValidAttr va = new ValidAttr();
            va.compare = attr;
            va.price = Double.parseDouble(values[1]);
            va.rent = Double.parseDouble(values[2]);
            va.deposit = Double.parseDouble(values[3]);
            va.specId = Integer.parseInt(values[4]);
            mValidAttrs[i] = va;
        }
    }

    /**
     * Pre-selects when there is only one choice: exactly one allowed combination and one attribute
     * in every spec. checkValidAttr then finds a single match, so mSpecId is set without any tap.
     */
    private void setDefaultCheck() {
        if ((mValidAttrs == null) || (mValidAttrs.length != 1)) return;
        boolean allOnlyOne = true;
        for (SpecItem si : mSpecItems) {
            if (si.attrs.length != 1) {
                allOnlyOne = false;
                break;
            }
        }
        if (allOnlyOne) {
            for (SpecItem si : mSpecItems) {
                si.selected = si.attrs[0];
            }
            checkValidAttr();
        }
    }

    /**
     * Fills the page from the response's "data" object. Any exception is caught here, so a failure
     * leaves the later views unchanged.
     */
    private void showData(JSONObject result) {
        try {
            boolean hasAttrs = false;
            mProps = result.getJSONObject("data");
            // The spec row is shown only when "attr" is a non-empty array; otherwise mSpecItems
            // stays as it was and the cart and plan checks skip specs.
            if (mProps.has("attr") && (mProps.getJSONArray("attr").length() > 0)) {
                hasAttrs = true;
            }
            Sketch.set_visible(this, R.id.specs, hasAttrs);
            Sketch.set_tv(this, R.id.name, mProps, "name");
            Sketch.set_tv(this, R.id.specs_name, mProps, "title");
            Sketch.set_tv(this, R.id.detail, mProps, "detail");
            // Base price and rent from the product; checkValidAttr overwrites these labels once a
            // spec selection is made.
            Sketch.set_tv(this, R.id.price, mProps.getString("price") + "元");
            Sketch.set_tv(this, R.id.rent, mProps.getString("rent") + "元");
            Sketch.set_tv(this, R.id.specs_deposit, mProps.getString("price") + "元");
            Sketch.set_tv(this, R.id.specs_rent, mProps.getString("rent") + "元");
            if (hasAttrs) {
                loadSpecItem(mProps.getJSONArray("attr"));
                if (mProps.has("attrArray")) {
                    loadValidAttr(mProps.getJSONArray("attrArray"));
                } else {
                    mValidAttrs = new ValidAttr[0];
                }
                setDefaultCheck();
            } else {
                mValidAttrs = null;
            }
            // getJSONArray throws when "img" is missing, and the banner and spec-panel image are
            // then not set. The first image also fills the spec panel's thumbnail.
            JSONArray images = mProps.getJSONArray("img");
            showBanner(images);
            if (images.length() > 0) {
                Sketch.set_niv(this, R.id.specs_image, images.getString(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the banner from the image URLs, with dots and a transparent title background, then
     * makes it visible.
     */
    private void showBanner(JSONArray imgs) throws JSONException {
        NetImageBanner banner = (NetImageBanner) findViewById(R.id.images);
        banner.setShowDot(true);
        banner.setTitleBackgroundColor(Color.TRANSPARENT);
        // Cleared first so a repeated call does not append the same images twice.
        banner.cleanAll();
        banner.setDotResId(R.drawable.override_banner_dot_normal, R.drawable.override_banner_dot_focus);
        for (int i = 0; i < imgs.length(); ++i) {
            banner.addItem(imgs.getString(i), true, mLoader, "");
        }
        banner.updateLayout();
        banner.setVisibility(View.VISIBLE);
        Sketch.set_visible(this, R.id.images, true);
    }

    /**
     * The back button in the title bar calls the base back handler, so it leaves the page even
     * while the spec panel is open.
     */
    @Override
    public void doLeft(View view) {
        super.onBackPressed();
    }

    @Override
    public void doRight(View view) {
        Actions.startActivity(this, PropsPlanActivity.class);
    }

    public void doGoCart(View view) {
        Actions.startActivity(this, PropsCartActivity.class);
    }

    /**
     * A top margin under 10 means the spec panel is open; the back key then closes it instead of
     * leaving the page.
     */
    @Override
    public void onBackPressed() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mSpecsPanel.getLayoutParams();
        if (lp.topMargin < 10) {
            MarginAnimation anim = new MarginAnimation(mSpecsPanel, MarginAnimation.Margin.Top, mBasicPanelHeight, 500);
            mSpecsPanel.startAnimation(anim);
        } else {
            super.onBackPressed();
        }
    }
}

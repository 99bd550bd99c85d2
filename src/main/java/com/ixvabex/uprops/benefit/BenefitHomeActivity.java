/*
 * Shows a grid of discount categories under an ad banner. onCreate shows the loading indicator,
 * fills the banner with a placeholder and attaches the grid adapter to the shared mTypes list. It
 * then starts two requests: the category request fills mTypes and hides the indicator, or closes
 * the screen on failure, and the banner request rebuilds the banner from the reply. Tapping a
 * category opens BenefitListActivity with its sid and name, and tapping a banner item passes that
 * item's JSON to Utils.jumpEntry.
 */
package com.ixvabex.uprops.benefit;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.AsyncImageLoader;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.imageview.NetImageBanner;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.Benefit;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

/**
 * 特惠专区
 */
public class BenefitHomeActivity extends BaseActivity {
    /**
     * Image loader shared by every grid cell. It is created in onCreate, sized from the screen
     * width.
     */
    private AsyncImageLoader mLoader = null;
    private BaseAdapter mAdapter = null;
    /**
     * Category objects backing the grid. The adapter reads this list directly, so each change is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<JSONObject> mTypes = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefit_home);
        setTitle("特惠专区", true);
        x.view().inject(this);

        mLoader = new AsyncImageLoader(Utility.screenWidth(this), 1, 2);
        LoadIndicator.showLoading(this);
        // Shows the placeholder banner until loadBannerData replies. If that request fails, the
        // placeholder stays, because its onNG does nothing.
        initBanner(null);
        // Must run before loadData so that mAdapter exists when the category callback calls
        // notifyDataSetChanged.
        initGridView();
        loadData();
        loadBannerData();
    }

    private void initGridView() {
        final GridView gv = (GridView) findViewById(R.id.gridView);
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(BenefitHomeActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when one is given, and inflates a new one only when there
                // is none.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.griditem_benefit_type, null);
                }
                JSONObject type = mTypes.get(position);
                Sketch.set_tv(convertView, R.id.name, type, "name");
                Sketch.set_niv(convertView, R.id.image, type, "img", mLoader);
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Every item reports id 0. The click handler ignores the id and looks the item up
                // by position.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return mTypes.get(position);
            }

            @Override
            public int getCount() {
                return mTypes.size();
            }
        };
        gv.setAdapter(mAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getString throws if "sid" or "name" is absent. The catch then only prints,
                    // so the tap opens nothing.
                    JSONObject type = (JSONObject) parent.getAdapter().getItem(position);
                    Actions.startActivity(BenefitHomeActivity.this, BenefitListActivity.class, "sid", type.getString("sid"), "name", type.getString("name"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void initBanner(JSONArray data) {
        final NetImageBanner banner = (NetImageBanner) findViewById(R.id.ads);
        banner.setShowDot(true);
        banner.setTitleBackgroundColor(Color.TRANSPARENT);
        // Clears existing items so that the second call, from loadBannerData, replaces the
        // placeholder instead of appending to it.
        banner.cleanAll();
        banner.setDotResId(R.drawable.override_banner_dot_normal, R.drawable.override_banner_dot_focus);
        // A null or empty array falls back to a single placeholder item with an empty title.
        if (data == null || data.length() == 0) {
            // add default
            banner.addItem(R.drawable.default_banner, "");
        } else {
            // One try wraps the whole loop, so a malformed entry stops it. Items added before that
            // entry stay in the banner.
            try {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject ad = data.getJSONObject(i);
                    // The ad object is stored as the item tag and read back in the click listener
                    // below.
                    banner.addItem(ad.getString("img"), ad.getString("name"), ad);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        banner.setOnItemClickListener(new NetImageBanner.OnItemClickListener() {
            @Override
            public void onClick(NetImageBanner nivb, int position, Object tag) {
                JSONObject ad = (JSONObject) tag;
                Utils.jumpEntry(BenefitHomeActivity.this, ad);
            }
        });
        banner.updateLayout();
        banner.setVisibility(View.VISIBLE);
        Sketch.set_visible(this, R.id.ads, true);
    }

    private void loadBannerData() {
        Benefit.discountIndex(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    // Only the first group's "items" array is used. For example, data
                    // [{items:[a,b]},{items:[c]}] shows a and b. An empty data array leaves the
                    // placeholder in place.
                    JSONArray data = result.getJSONArray("data");
                    if (data.length() > 0) {
                        data = data.getJSONObject(0).getJSONArray("items");
                        initBanner(data);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNG(int err, String msg) {
            }
        });
    }

    private void loadData() {
        Benefit.discountType(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    // Clears the list before refilling it. If parsing fails partway, the objects
                    // read so far remain.
                    mTypes.clear();
                    JSONArray body = result.getJSONArray("data");
                    for (int i = 0; i < body.length(); i++) {
                        mTypes.add(body.getJSONObject(i));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Sits outside the try, so the grid refreshes and the indicator hides even when
                // parsing fails.
                mAdapter.notifyDataSetChanged();
                LoadIndicator.hideLoading(BenefitHomeActivity.this);
            }

            @Override
            public void onNG(int err, String msg) {
                // Without categories the screen has nothing to show, so a failed request shows the
                // message and closes it.
                ToastEx.makeText(BenefitHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}

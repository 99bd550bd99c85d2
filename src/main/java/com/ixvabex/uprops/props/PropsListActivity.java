/*
 * Shows a page-by-page list of props for the catalog whose id and name arrive as intent extras,
 * and opens PropsDetailActivity for a tapped row. onCreate reads the extras and sets up the
 * adapter and pull listener. It then calls loadData, which clears mProps and asks loadMore for
 * page 0. Each reply appends its "data" rows to mProps, the list the adapter reads, and turns
 * load-more off once the page counter reaches the server's pageMax. Pull-down refresh is switched
 * off, so more pages come only from pulling up at the end.
 */
package com.ixvabex.uprops.props;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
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

/**
 * 全部道具
 */
public class PropsListActivity extends BaseActivity {

    /**
     * Sent with every page request; stays 0 if the extra is absent.
     */
    private int mCatalogId = 0;
    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
    @ViewInject(R.id.listView)
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;
    /**
     * This is the next page to request. loadMore uses it and then increments it, and a failed
     * request takes it back, so after a response it equals the number of pages received.
     */
    private int mPageIndex = 0;
    private ArrayList<JSONObject> mProps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_props_list);

        x.view().inject(this);

        // A missing extras bundle throws here, and the catch closes the screen before any request
        // is made.
        try {
            String name = getIntent().getExtras().getString("catalogName");
            setTitle(name, true);
            mCatalogId = getIntent().getExtras().getInt("catalogId");

            // The indicator is hidden by either reply to the first request.
            LoadIndicator.showLoading(this);
            initListView();
            loadData();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    private void initListView() {
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(PropsListActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    // Rows are recycled, so each call rewrites the name, price, rent and image for
                    // its position.
                    convertView = mInflater.inflate(R.layout.listitem_props_item, null);
                }
                try {
                    JSONObject props = mProps.get(position);
                    Sketch.set_tv(convertView, R.id.name, props, "title");
                    Sketch.set_tv(convertView, R.id.price, "商品价值：" + props.getString("price") + "元");
                    Sketch.set_tv(convertView, R.id.rent, "租金：" + props.getString("rent") + "元");
                    // Only the first picture of the "img" array is used. A missing, null or empty
                    // array, or a blank first entry, falls back to the default cart image.
                    String img = null;
                    if(props.has("img") && !props.isNull("img")) {
                        JSONArray imgs = props.getJSONArray("img");
                        if(imgs.length() > 0) {
                            img = imgs.getString(0);
                        }
                    }
                    if(!StrUtil.isBlank(img)) {
                        Sketch.set_niv(convertView, R.id.image, img);
                    } else {
                        Sketch.set_iv(convertView, R.id.image, R.drawable.default_cart);
                    }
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
                return mProps.get(position);
            }

            @Override
            public int getCount() {
                return mProps.size();
            }
        };

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row's own JSON object gives the sid and type the detail screen needs; a
                    // row missing either key opens nothing.
                    JSONObject props = (JSONObject) parent.getAdapter().getItem(position);
                    String sid = props.getString("sid");
                    String type = props.getString("type");

                    Actions.startActivity(PropsListActivity.this, PropsDetailActivity.class, "sid", sid, "type", type);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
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
                loadMore();
            }
        });
        // Only pulling up to load more is enabled, although onRefresh is still wired to loadData.
        mRefreshView.setAllowRefresh(false);
    }

    private void loadData() {
        // Resetting the index and list before loadMore makes the first request page 0 and rebuilds
        // the list from scratch. Load-more is re-enabled in case the last page had disabled it.
        mPageIndex = 0;
        mProps.clear();
        mRefreshView.setAllowLoadmore(true);
        loadMore();
    }

    private void loadMore() {
        // The post-increment sends the current index and advances it before the reply arrives;
        // onNG steps it back, so the next load more asks for the failed page again.
        Props.allProps(mCatalogId, mPageIndex++, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    int pageMax = result.getJSONObject("page").getInt("pageMax");
                    // mPageIndex was already advanced, so here it counts pages received. With
                    // pageMax 3, the replies to pages 0, 1 and 2 leave it at 1, 2 and 3, and only
                    // the third turns load-more off.
                    if(mPageIndex >= pageMax) {
                        mRefreshView.setAllowLoadmore(false);
                    }
                    JSONArray data = result.getJSONArray("data");
                    for(int i = 0; i < data.length(); i++) {
                        mProps.add(data.getJSONObject(i));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // These run even after a parse error, so the pull-up spinner and the loading
                // indicator are released.
                mAdapter.notifyDataSetChanged();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(PropsListActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                mPageIndex--;
                ToastEx.makeText(PropsListActivity.this, reason, Toast.LENGTH_SHORT).show();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(PropsListActivity.this);
            }
        });
    }

    /**
     * Same keyword check as the catalog screen: input is trimmed, and blank input only shows a
     * prompt.
     */
    public void doSearch(View v) {
        String keyword = Sketch.get_tv(this, R.id.keyword).trim();
        if(StrUtil.isBlank(keyword)) {
            ToastEx.makeText(this, "请输入搜索关键字！", Toast.LENGTH_SHORT).show();
            return;
        }

        Actions.startActivity(this, PropsSearchActivity.class, "keyword", keyword);
    }
}

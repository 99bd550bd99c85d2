/*
 * Lists discount set categories fetched in a single request, each shown with its name and image.
 * Tapping a row opens SetListActivity for that category's id. Pulling down repeats the same
 * request and replaces the list, and load-more stays off because the request has no paging.
 */
package com.ixvabex.uprops.set;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.AsyncImageLoader;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Set;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 特惠套装
 */
public class SetCatalogActivity extends BaseActivity {
    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
    @ViewInject(R.id.listView)
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;
    private AsyncImageLoader mLoader = null;

    private ArrayList<JSONObject> mCatalogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_list);
        x.view().inject(this);
        setTitle("特惠套装", true);
        LoadIndicator.showLoading(this);
        initListView();
        loadData();
    }

    private void initListView(){
        // The image loader is sized to the screen width and shared by every row.
        mLoader = new AsyncImageLoader(Utility.screenWidth(this), 1, 2);
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(SetCatalogActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = mInflater.inflate(R.layout.listitem_set_catalog_item, null);
                try {
                    // Rows map directly to mCatalogs with no header offset.
                    JSONObject catalog = mCatalogs.get(position);
                    Sketch.set_tv(convertView, R.id.desc, catalog, "name");
                    String url = catalog.getString("img");
                    // A blank URL falls back to the bundled default image. A missing "img" key
                    // makes getString throw, which skips the image update for that row.
                    if (!StrUtil.isBlank(url))
                        Sketch.set_niv(convertView, R.id.image, url, mLoader);
                    else
                        Sketch.set_iv(convertView, R.id.image, R.drawable.default_set);
                } catch(Exception ex){
                    ex.printStackTrace();
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Row ids are unused; the click handler works from the position.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return mCatalogs.get(position);
            }

            @Override
            public int getCount() {
                return mCatalogs.size();
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The category is read back through the adapter, so the click uses the same
                    // object the row displays.
                    JSONObject catalog = (JSONObject)parent.getAdapter().getItem(position);
                    // The category id is passed as a string under "catalogId".
                    Actions.startActivity(SetCatalogActivity.this, SetListActivity.class, "catalogId", catalog.getString("id"));
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                loadData();
            }

            // Left empty because load-more is turned off below.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

            }
        });
        mRefreshView.setAllowLoadmore(false);
    }

    private void loadData(){
        Set.caseType(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    // Clearing happens only on success, so the old list stays visible while
                    // refreshing and after a failed request.
                    mCatalogs.clear();
                    JSONArray data = result.getJSONArray("data");
                    for(int i = 0; i < data.length(); ++i)
                        mCatalogs.add(data.getJSONObject(i));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // Both finish calls stop whichever pull gesture started the request.
                mAdapter.notifyDataSetChanged();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(SetCatalogActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                // On failure the previous list is kept and only the reason is shown.
                ToastEx.makeText(SetCatalogActivity.this, reason, Toast.LENGTH_SHORT).show();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(SetCatalogActivity.this);
            }
        });
    }
}

/*
 * Shows page-by-page search results for a keyword: first the one passed in the intent, then any
 * the user enters in the title bar. loadData starts a fresh result list, and loadMore requests the
 * next page with the current mKeyword. Each request remembers the list it was made for, so a reply
 * that arrives after a new search has replaced mProps is ignored. A new search from the title bar
 * also shows a waiting dialog, which the next reply for the current list dismisses. Tapping a row
 * opens PropsDetailActivity with the row's sid.
 */
package com.ixvabex.uprops.props;

import android.app.Dialog;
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
import com.dylan.common.utils.Utility;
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
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 道具搜索
 */
public class PropsSearchActivity extends BaseActivity {

    /**
     * Sent with every page request; replaced only by a non-blank entry in doRight.
     */
    private String mKeyword = "";
    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
    @ViewInject(R.id.listView)
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;
    private int mPageIndex = 0;
    private ArrayList<JSONObject> mProps = new ArrayList<>();
    /**
     * Created only by doRight, and dismissed and cleared by the first reply that belongs to the
     * current result list.
     */
    private Dialog mWaiting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_props_search, R.layout.layout_titlebar_props_catalogs);

        x.view().inject(this);

        // The intent keyword is searched as given, with no blank check.
        mKeyword = getIntent().getStringExtra("keyword");
        Sketch.set_tv(this, R.id.keyword, mKeyword);
        LoadIndicator.showLoading(this);

        initListView();
        loadData();
    }

    private void initListView() {
        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(PropsSearchActivity.this);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_props_item, null);
                }
                try {
                    JSONObject props = mProps.get(position);
                    // Search results are read from the keys "name", "pricePolicy" and
                    // "rentPolicy". The "img" key goes straight to Sketch.set_niv with the default
                    // cart image. The catalog list instead uses "title", "price", "rent" and an
                    // image array.
                    Sketch.set_tv(convertView, R.id.name, props, "name");
                    Sketch.set_tv(convertView, R.id.price, String.format("商品价值：%s元", props.getString("pricePolicy")));
                    Sketch.set_tv(convertView, R.id.rent, String.format("租金：%s元", props.getString("rentPolicy")));
                    Sketch.set_niv(convertView, R.id.image, R.drawable.default_cart, props, "img");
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
                    JSONObject props = (JSONObject) parent.getAdapter().getItem(position);
                    String sid = props.getString("sid");
                    // The detail type is fixed at "00" for search results instead of coming from
                    // the row.
                    Actions.startActivity(PropsSearchActivity.this, PropsDetailActivity.class, "sid", sid, "type", "00");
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

    /**
     * Restarts at page 0 with a new empty list and re-enables loading more, which the previous
     * keyword's last page may have turned off. Replies still on their way for the old list are
     * dropped.
     */
    private void loadData() {
        mPageIndex = 0;
        // A new list object rather than clear(), because pending loadMore replies compare their
        // captured list with mProps by identity.
        mProps = new ArrayList<>();
        // Empties the visible list at once, before the first page arrives.
        mAdapter.notifyDataSetChanged();
        mRefreshView.setAllowLoadmore(true);
        loadMore();
    }

    private void loadMore() {
        // Same paging as the catalog list: the current index is sent and then advanced, and a
        // failed request steps it back. Loading more stops once mPageIndex reaches pageMax.
        final ArrayList<JSONObject> props = mProps;
        Props.search(mKeyword, mPageIndex++, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                if(props != mProps) return; // a newer search has started
                try {
                    int pageMax = result.getJSONObject("page").getInt("pageMax");
                    // With pageMax 2, the replies to pages 0 and 1 leave mPageIndex at 1 and 2,
                    // and the second disables load-more.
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
                mAdapter.notifyDataSetChanged();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(PropsSearchActivity.this);
                // A stale reply returns before here, so a dialog opened for a new search stays up
                // until that search's own reply arrives.
                if(mWaiting != null) {
                    mWaiting.dismiss();
                    mWaiting = null;
                }
            }

            @Override
            public void onNG(int errCode, String reason) {
                // Returning early also skips the decrement, because mPageIndex now counts pages of
                // the newer search. A failed page 3 of the old keyword must not move the new
                // search back.
                if(props != mProps) return; // a newer search has started
                mPageIndex--;
                ToastEx.makeText(PropsSearchActivity.this, reason, Toast.LENGTH_SHORT).show();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(PropsSearchActivity.this);
                if(mWaiting != null) {
                    mWaiting.dismiss();
                    mWaiting = null;
                }
            }
        });
    }

    @Event(R.id.right)
    @Override
    public void doRight(View v) {
        // The text is used as typed, without trimming, as long as it is not blank.
        String keyword = Sketch.get_tv(this, R.id.keyword);
        if(StrUtil.isBlank(keyword)) {
            ToastEx.makeText(this, "请输入搜索关键字！", Toast.LENGTH_SHORT).show();
            return;
        }
        mKeyword = keyword;
        // Shown before loadData so the dialog covers the first page of the new keyword.
        mWaiting = Utility.showWait(PropsSearchActivity.this, R.layout.override_dialog_wating, R.style.overrideWaitingDialogStyle);
        loadData();
    }

    @Event(R.id.left)
    @Override
    public void doLeft(View v) {
        onBackPressed();
    }
}

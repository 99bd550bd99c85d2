/*
 * Lists the discounted items of one category, a page at a time. onCreate takes the title from the
 * "name" extra and the category id from the "sid" extra, and closes the screen if reading them
 * throws. loadData resets paging and calls loadMore. Each loadMore requests page mPageIndex,
 * advances the index and appends the reply to mProps, which backs the adapter. Pull-to-load-more
 * goes on until the server's pageMax is reached. Tapping a row opens BenefitDetailActivity with
 * the row's sid and type.
 */
package com.ixvabex.uprops.benefit;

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
import com.ixvabex.uprops.api.Benefit;
import com.ixvabex.uprops.api.JsonInvoke;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 特价物品列表
 */
public class BenefitListActivity extends BaseActivity {
    /**
     * Category id from the "sid" extra, sent with every discountProps request.
     */
    private String mTypeId = null;

    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
    @ViewInject(R.id.listView)
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;
    /**
     * Holds the index of the next page to request. After pages 0 and 1 have been asked for, it is
     * 2.
     */
    private int mPageIndex = 0;                  // 页号从0开始
    /**
     * Rows accumulated across all loaded pages. loadData clears them.
     */
    private ArrayList<JSONObject> mProps = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefit_list);
        x.view().inject(this);
        try
        {
            // If the intent carries no extras, this throws, and the catch closes the screen.
            String name=getIntent().getExtras().getString("name");
            setTitle(name, true);
            mTypeId=getIntent().getExtras().getString("sid");
            LoadIndicator.showLoading(this);
            // Must run before loadData so that the adapter and the refresh listener exist when the
            // first reply arrives.
            initListView();
            loadData();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    private void initListView() {
        mAdapter=new BaseAdapter() {
            private LayoutInflater mInflater=LayoutInflater.from(BenefitListActivity.this);
            @Override
            public View getView(int pos, View v, ViewGroup vg) {
                if (v == null) {
                    v = mInflater.inflate(R.layout.listitem_benefit_item, null);
                }
                try {
                        JSONObject prop=mProps.get(pos);
                        Sketch.set_tv(v, R.id.name, prop, "title");
                        // getString throws when "oldRent" or "rent" is missing. The catch below
                        // then leaves this row's remaining fields unset.
                        Sketch.set_tv(v, R.id.oldRent, "原价：" + prop.getString("oldRent") + "元/次");
                        Sketch.set_tv(v, R.id.rent, "特价：" + prop.getString("rent") + "元/次");
                        String img=null;
                        // Only the first URL of the "img" array is shown. A missing, null, empty
                        // or blank entry falls back to the default_cart drawable.
                        if (prop.has("img") && !prop.isNull("img")) {
                            JSONArray imgs=prop.getJSONArray("img");
                            if (imgs.length()>0) {
                                img=imgs.getString(0);
                            }
                        }
                        if (!StrUtil.isBlank(img)) {
                            Sketch.set_niv(v, R.id.image, img);
                        } else {
                            Sketch.set_iv(v, R.id.image, R.drawable.default_cart);
                        }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return v;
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
                try
                {
                    JSONObject prop=(JSONObject)parent.getAdapter().getItem(position);
                    String sid=prop.getString("sid");
                    String type=prop.getString("type");
                    Actions.startActivity(BenefitListActivity.this, BenefitDetailActivity.class, "sid", sid, "type", type);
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
        // Pull-down refresh is switched off, so the user can only pull up to load more.
        mRefreshView.setAllowRefresh(false);
    }

    private void loadData() {
        mPageIndex=0;
        mProps.clear();
        // Re-enables load more, which an earlier last page may have turned off.
        mRefreshView.setAllowLoadmore(true);
        loadMore();
    }

    private void loadMore() {
        // The post-increment sends the current index and advances the field at once, before the
        // reply. For example, with mPageIndex 0, page 0 is requested and the field becomes 1.
        Benefit.discountProps(mTypeId, mPageIndex++, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    int totPage=result.getJSONObject("page").getInt("pageMax");
                    // With pageMax 3, the index reaches 3 after pages 0, 1 and 2 have been
                    // requested, and load more turns off. A pageMax of 0 turns it off after the
                    // first request.
                    if (mPageIndex>=totPage) {
                        mRefreshView.setAllowLoadmore(false); // 没有更多数据了
                    }

                    JSONArray props = result.getJSONArray("data");
                    for (int i = 0; i < props.length(); i++) {
                        mProps.add(props.getJSONObject(i));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Sits outside the try, so the list and both pull states finish even when parsing
                // fails.
                mAdapter.notifyDataSetChanged();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(BenefitListActivity.this);
            }

            @Override
            public void onNG(int err, String msg) {
                mPageIndex--; // the failed page is asked for again on the next load-more
                ToastEx.makeText(BenefitListActivity.this, msg, Toast.LENGTH_SHORT).show();
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(BenefitListActivity.this);
                // Closes the screen only when nothing has loaded. A failure on a later page keeps
                // the rows already shown.
                if (mProps.size()<1) {
                    finish();
                }
            }
        });
    }
}

/*
 * Fetches the prop catalogue once at start-up and turns each top-level entry that has a "childs"
 * array into a tab. Each tab is a PropsCatalogListFragment in a ViewPager tied to the
 * CategoryTabbar. loadCatalog fills mCatalogs from the reply and only then calls initTabbar, so
 * the adapter reads a list that is already built. The title-bar buttons either go back or open
 * PropsSearchActivity with the typed keyword.
 */
package com.ixvabex.uprops.props;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.uiparts.special.CategoryTabbar;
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

public class PropsCatalogsActivity extends BaseActivity {

    @ViewInject(R.id.categoryTabbar)
    private CategoryTabbar mTabbar = null;
    @ViewInject(R.id.viewPager)
    private ViewPager mViewPager = null;

    private FragmentPagerAdapter mAdapter = null;
    /**
     * Backs both the tab titles and the pages; index i here is page i in the ViewPager.
     */
    private ArrayList<Catalog> mCatalogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_props_catalogs, R.layout.layout_titlebar_props_catalogs);

        x.view().inject(this);

        LoadIndicator.showLoading(this);
        loadCatalog();
    }

    /**
     * One tab: its title, the raw JSON text of its child entries handed to the fragment, and the
     * fragment itself once created.
     */
    private class Catalog {
        String name;
        String childs;
        PropsCatalogListFragment frag;
    }

    private void initTabbar() {
        // The first call builds the adapter. A later call keeps it and pushes fresh child JSON
        // into the fragments already made.
        if(mAdapter == null) {
            mAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
                @Override
                public CharSequence getPageTitle(int position) {
                    return mCatalogs.get(position).name;
                }

                @Override
                public int getCount() {
                    return mCatalogs.size();
                }

                @Override
                public Fragment getItem(int position) {
                    Catalog catalog = mCatalogs.get(position);
                    // Caching the fragment in its Catalog makes repeated getItem calls for a
                    // position return the same instance, which the else branch below relies on to
                    // update it.
                    if (catalog.frag == null) {
                        catalog.frag = PropsCatalogListFragment.newInstance(mCatalogs.get(position).childs);
                    }
                    return catalog.frag;
                }
            };
        } else {
            for(int i = 0; i < mCatalogs.size(); i++) {
                // getItem creates the fragment if it is still missing, so this loop also fills in
                // any position not yet shown.
                PropsCatalogListFragment frag = (PropsCatalogListFragment) mAdapter.getItem(i);
                if(frag != null) {
                    frag.setChilds(mCatalogs.get(i).childs);
                }
            }
        }

        mViewPager.setAdapter(mAdapter);
        mTabbar.setViewPager(mViewPager);
    }

    private void loadCatalog() {
        Props.allCatalogs(PropsCatalogsActivity.this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    JSONArray datas = result.getJSONArray("data");

                    mCatalogs.clear();
                    for(int i = 0; i < datas.length(); i++) {
                        JSONObject data = datas.getJSONObject(i);
                        // Entries without "childs" get no tab: a reply of three entries where one
                        // lacks it yields two tabs.
                        if(data.has("childs")) {
                            Catalog catalog = new Catalog();
                            catalog.name = data.getString("name");
                            catalog.childs = data.getJSONArray("childs").toString();
                            mCatalogs.add(catalog);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Reached after a parse error too, so tabs are built from whatever was read before
                // it.
                initTabbar();
                LoadIndicator.hideLoading(PropsCatalogsActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(PropsCatalogsActivity.this, reason, Toast.LENGTH_SHORT).show();
                LoadIndicator.hideLoading(PropsCatalogsActivity.this);
                // With no catalogs there is nothing to show, so a failed request closes the screen
                // after the message.
                finish();
            }
        });
    }

    @Event(R.id.right)
    @Override
    public void doRight(View v) {
        // Surrounding spaces are dropped; an empty or blank keyword only shows a prompt and starts
        // no search.
        String keyword = Sketch.get_tv(this, R.id.keyword).trim();
        if(StrUtil.isBlank(keyword)) {
            ToastEx.makeText(this, "请输入搜索关键字！", Toast.LENGTH_SHORT).show();
            return;
        }

        Actions.startActivity(this, PropsSearchActivity.class, "keyword", keyword);
    }

    @Event(R.id.left)
    @Override
    public void doLeft(View v) {
        onBackPressed();
    }
}

/*
 * Shows a list of child catalog entries taken from a JSON array string, where each entry gives an
 * id, a name, an image and optional detail text. newInstance puts the string in the arguments, and
 * onActivityCreated parses it into mChilds through setChilds, which must run after onCreateView
 * has built the adapter. Tapping an entry opens PropsListActivity for that catalog id and name.
 * Pull-to-refresh and load-more are both turned off, so the list changes only when setChilds is
 * called.
 */
package com.ixvabex.uprops.props;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dylan.common.sketch.Sketch;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.ixvabex.uprops.BaseFragment;
import com.ixvabex.uprops.MainActivity;
import com.ixvabex.uprops.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PropsCatalogListFragment extends BaseFragment<MainActivity> {
	
	private static final String ARG_CHILDS = "childs";
	
	/**
	 * Parsed entries backing the adapter; setChilds replaces its contents each time it runs.
	 */
	private ArrayList<JSONObject> mChilds = new ArrayList<JSONObject>();
	@ViewInject(R.id.refreshView)	private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)	    private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	
	public static PropsCatalogListFragment newInstance(String childs) {
		
		PropsCatalogListFragment f = new PropsCatalogListFragment();
		Bundle b = new Bundle();
		b.putString(ARG_CHILDS, childs);
		f.setArguments(b);
		return f;
	}
	
	/**
	 * Does nothing until onCreateView has made the adapter, so calls made before the view exists
	 * are dropped. If the string is malformed, the entries parsed before the bad element are kept
	 * and the rest are lost. Example: '[{"id":3,"name":"Hats"}]' gives one row named Hats.
	 */
	public void setChilds(String childs) {
		
		if(mAdapter == null)
			return;
		mChilds.clear();
		try {
			JSONArray array = new JSONArray(childs);
			for(int i = 0; i < array.length(); i++) {
				mChilds.add(array.getJSONObject(i));
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mFragment = inflater.inflate(R.layout.fragment_props_catalog_list, container, false);
		x.view().inject(this, mFragment);
		initListView();
		return mFragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// The arguments are parsed here, after onCreateView, which is when setChilds can take
		// effect.
		setChilds(getArguments().getString(ARG_CHILDS));
	}
	
	private void initListView() {
		
		mAdapter = new BaseAdapter() {
			
			private LayoutInflater mInflater = LayoutInflater.from(mActivity);
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					
					convertView = mInflater.inflate(R.layout.listitem_props_catalog_item, null);
				}
				try {
					JSONObject child = mChilds.get(position);
					Sketch.set_tv(convertView, R.id.name, child, "name");
					Sketch.set_niv(convertView, R.id.image, child, "img");
					Sketch.set_tv(convertView, R.id.detail, child, "detail", "");
				}
				catch(Exception ex) {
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
				return mChilds.get(position);
			}

			@Override
			public int getCount() {
				return mChilds.size();
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				try {
					
					JSONObject child = (JSONObject) parent.getAdapter().getItem(position);
					// Each entry needs an integer id and a name; an entry missing either is caught
					// and the tap does nothing.
					int catalogId = child.getInt("id");
					String catalogName = child.getString("name");
					Intent intent = new Intent(mActivity, PropsListActivity.class);
					intent.putExtra("catalogId", catalogId);
					intent.putExtra("catalogName", catalogName);
					startActivity(intent);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

			}
		});
		// Both pull gestures are off, and their listener methods are left empty.
		mRefreshView.setAllowRefresh(false);
		mRefreshView.setAllowLoadmore(false);
	}
}

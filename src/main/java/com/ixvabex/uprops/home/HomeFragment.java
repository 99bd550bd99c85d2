/*
 * Builds a home list whose row 0 is a fixed header holding a banner and four shortcut buttons,
 * followed by one row per recommended example. onCreateView inflates and injects the layout,
 * creates the shared image loader, wires the adapter and refresh listener, then calls loadData.
 * The success callback walks the "data" sections, storing "banner" items in mBanners and "example"
 * items in mRecommends, then notifies the adapter. When row 0 is next bound, initThumb fills the
 * banner from mBanners and resets it to null. A failed load shows an error view whose tap retries
 * the request.
 */
package com.ixvabex.uprops.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.AsyncImageLoader;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.imageview.NetImageBanner;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.ixvabex.uprops.BaseFragment;
import com.ixvabex.uprops.MainActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Props;
import com.ixvabex.uprops.benefit.BenefitHomeActivity;
import com.ixvabex.uprops.custom.CustomListActivity;
import com.ixvabex.uprops.props.PropsCatalogsActivity;
import com.ixvabex.uprops.set.SetCatalogActivity;
import com.ixvabex.uprops.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HomeFragment extends BaseFragment<MainActivity> {
	private AsyncImageLoader mLoader = null;
	
	@ViewInject(R.id.refreshView)
	private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)
	private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	/**
	 * Pending banner items: set by loadData and reset to null by initThumb, so the banner is
	 * rebuilt only after a new successful load.
	 */
	private JSONArray mBanners = null;
	/**
	 * List position p maps to index p - 1 here, because position 0 is the header row.
	 */
	private ArrayList<JSONObject> mRecommends = new ArrayList<JSONObject>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_home,container,false);
		x.view().inject(this, mFragment);

		// Created before initListView, since both the example rows and the banner pass this loader
		// when binding images.
		mLoader = new AsyncImageLoader(Utility.screenWidth(mActivity), 1, 2);
		initListView();
		
		LoadIndicator.showLoading(mFragment);
		loadData();
		return mFragment;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initListView() {
		mAdapter = new BaseAdapter() {
			private static final int ViewType_Thumb = 0;
			private static final int ViewType_Case  = 1;
			private static final int ViewType_Count = 2;
			private LayoutInflater mInflater = LayoutInflater.from(mActivity);

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					// Click handlers are attached only when a header is inflated; with two view
					// types, a recycled view for row 0 is always a header and keeps its handlers.
					switch(getItemViewType(position)) {
					case ViewType_Thumb:
						convertView = mInflater.inflate(R.layout.listitem_home_thumb, null);
						Sketch.set_click(convertView, R.id.props, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Actions.startActivity(mActivity, PropsCatalogsActivity.class);
							}});
						Sketch.set_click(convertView, R.id.customize, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Actions.startActivity(mActivity, CustomListActivity.class);
							}});
						Sketch.set_click(convertView, R.id.set, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Actions.startActivity(mActivity, SetCatalogActivity.class);
							}});
						Sketch.set_click(convertView, R.id.benefit, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Actions.startActivity(mActivity, BenefitHomeActivity.class);
							}});
						break;
					default:
						convertView = mInflater.inflate(R.layout.listitem_home_case, null);
						break;
					}				
				}
				// The header is rebound on every call, but initThumb does nothing unless a load
				// has stored new banner items.
				if(getItemViewType(position) == ViewType_Thumb) {
					initThumb(convertView);
				} else {
					// For example, position 3 reads mRecommends.get(2).
					JSONObject jItem = mRecommends.get(position - 1);
					Sketch.set_niv(convertView, R.id.image, jItem, "img", mLoader);
					Sketch.set_tv(convertView, R.id.name, jItem, "name");					
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {return 0;}
			@Override
			public Object getItem(int position) {return getItemViewType(position) == ViewType_Case ? mRecommends.get(position - 1) : null;}
			@Override
			public int getCount() {return mRecommends.size() + 1;	}
			@Override
			public int getViewTypeCount() {return ViewType_Count;}
			@Override
			public int getItemViewType(int position) {return position == 0 ? ViewType_Thumb : ViewType_Case;}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// The item comes from getItem, so example rows pass their JSON object to
				// Utils.jumpEntry.
				Utils.jumpEntry(mActivity, (JSONObject)parent.getAdapter().getItem(position));
			}});
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) { }
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadData();
			}});
		mRefreshView.setAllowLoadmore(false);
		mRefreshView.setIsOutter(true);
	}
	private void initThumb(View parent) {
		if(mBanners != null) {
			try	{
				NetImageBanner ads = (NetImageBanner)parent.findViewById(R.id.ads);
				ads.setShowDot(true);
				ads.setTitleBackgroundColor(Color.TRANSPARENT);
				// Cleared before adding, so repeated loads do not stack banner items.
				ads.cleanAll();
				ads.setDotResId(R.drawable.override_banner_dot_normal, R.drawable.override_banner_dot_focus);
				for(int i = 0; i < mBanners.length(); i++) {
					JSONObject jItem = mBanners.getJSONObject(i);
					// Each item needs "img" and "name"; a missing key throws and leaves the banner
					// partly filled. The JSON object is stored as the tag and handed back in
					// onClick.
					ads.addItem(jItem.getString("img"), true, mLoader, jItem.getString("name"), jItem);
				}
				ads.setOnItemClickListener(new NetImageBanner.OnItemClickListener() {
					@Override
					public void onClick(NetImageBanner banner, int position, Object tag) {
						Utils.jumpEntry(mActivity, (JSONObject)tag);
					}});
				ads.updateLayout();
				ads.setVisibility(View.VISIBLE);	
				Sketch.set_visible(parent, R.id.ads, true);
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Reset even after an exception, so the same banner data is not applied again until
			// the next load.
			mBanners = null;
		}
	}
	private void loadData() {		
		Props.homeIndex(mActivity, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject jResult, Object tag) {
				try	{
					JSONArray jData = jResult.getJSONArray("data");
					// Only mRecommends is cleared; mBanners changes only when the response
					// contains a "banner" section.
					mRecommends.clear();
					for(int i = 0; i < jData.length(); i++) {
						JSONObject jItem = jData.getJSONObject(i);
						// A section without "code" throws and skips all remaining sections.
						String code = jItem.getString("code");
						if(code.equals("banner")) {
							mBanners =  jItem.getJSONArray("items");
						} else	if(code.equals("example")) {
							JSONArray jExamples =  jItem.getJSONArray("items");
							for(int j = 0; j < jExamples.length(); j++) {
								mRecommends.add(jExamples.getJSONObject(j));
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Also runs after a parse exception; rebinding row 0 here is what moves newly
				// stored banners into the header.
				mAdapter.notifyDataSetChanged();

				LoadIndicator.hideLoading(mFragment);
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
			}
			@Override
			public void onNG(int nRetCode, String errReason) {
				// The retry handler shows the loading view again and repeats the request; rows
				// already loaded are kept.
				LoadIndicator.showNetError(mFragment, errReason + "\n点击屏幕重试！", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoadIndicator.showLoading(mFragment);
						loadData();
					}});
				mRefreshView.loadmoreFinish(1);
				mRefreshView.refreshFinish(1);
			}});	
	}
}

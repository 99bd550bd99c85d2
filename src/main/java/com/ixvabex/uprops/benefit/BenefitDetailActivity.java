/*
 * Shows one product's detail screen: it fetches the product by the id and type passed in the
 * intent, then fills text fields, an image banner and a spec picker, and turns a chosen spec and
 * quantity into a single cart item for the order screen. The response goes through showData, which
 * builds mSpecItems and mValidAttrs. Each tap in the spec grid changes a SpecItem's selection and
 * reruns checkValidAttr, which recomputes the pickable attributes and the price range, and fixes
 * mSpecId and the chosen price once exactly one combination matches. The spec panel opens and
 * closes by animating its top margin between zero and the basic panel's height. doBuy needs every
 * spec selected and a nonzero member level before it starts the order screen for a result.
 */
package com.ixvabex.uprops.benefit;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Observers;
import com.dylan.common.sketch.Observers.OnLayoutChangedListener;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.AsyncImageLoader;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.imageview.NetImageBanner;
import com.dylan.uiparts.views.MarginAnimation;
import com.dylan.uiparts.views.MarginAnimation.Margin;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Props;
import com.ixvabex.uprops.cart.CartItem;
import com.ixvabex.uprops.cart.OrderBookActivity;
import com.ixvabex.uprops.self.UpgradeActivity;
import com.ixvabex.uprops.user.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BenefitDetailActivity extends BaseActivity {
	/**
	 * When the order screen returns RESULT_OK with this code, this screen closes.
	 */
	private static final int RequestCode_Order = 100;
	/**
	 * Replaced in onCreate by the "type" extra; this default stays only when getExtras() is null
	 * and the first read throws.
	 */
	private String mPropsType = "01";
	private String mPropsId = null;
	private AsyncImageLoader mLoader = null;
	/**
	 * Guard shared by the two count watchers so that one writing the other's field does not
	 * trigger a write back.
	 */
	private boolean mIsModifyCount = false;

	/**
	 * Measured height of the basic panel, used as the spec panel's closed top margin; a margin of
	 * 0 means the panel is open.
	 */
	private int mSpecsPanelHeight = 0;
	@ViewInject(R.id.specs_panel)
	private View mSpecsPanel = null;
	private BaseAdapter mSpecAdapter = null;
	/**
	 * The next three are set only by checkValidAttr when exactly one valid combination matches;
	 * otherwise they keep earlier values, 0 at first.
	 */
	private int mSpecId = 0;
	private double mChoicedRent = 0;
	private double mChoicedPrice = 0;
	/**
	 * Stays null when the product has no "attr" array, which makes doBuy skip the spec check and
	 * use the product price.
	 */
	private SpecItem[] mSpecItems = null;
	/**
	 * Null without attrs, and an empty array when "attr" exists but "attrArray" does not.
	 */
	private ValidAttr[] mValidAttrs = null;

	private JSONObject mProps = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_benefit_detail);
		setTitle("商品详情", true);

		// Injects mSpecsPanel and binds the @Event handler; it must follow setContentView so the
		// views exist.
		x.view().inject(this);

		mLoader = new AsyncImageLoader(Utility.screenWidth(this), 1, 2);

		// A null extras bundle throws here and leaves mPropsId null.
		try {
			mPropsId = getIntent().getExtras().getString("sid");
			mPropsType = getIntent().getExtras().getString("type");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Kept hidden until the basic panel is measured, so it is not drawn over the content
		// before its top margin is set.
		Sketch.set_visible(this, R.id.specs_panel, false);
		Observers.observeLayout(findViewById(R.id.basic_panel), new OnLayoutChangedListener() {			
			@Override
			public boolean onLayoutChanged(View view) {
				// On each layout pass, puts the spec panel just below the basic panel, which is
				// its closed position.
				mSpecsPanelHeight = view.getHeight();
				MarginLayoutParams lp = (MarginLayoutParams)mSpecsPanel.getLayoutParams();
				lp.topMargin = mSpecsPanelHeight;
				mSpecsPanel.setVisibility(View.VISIBLE);
				return false;
			}
		});
		
		// Hidden again in onOK; onNG closes the screen instead.
		LoadIndicator.showLoading(this);
		loadData();

		TextView count = (TextView) findViewById(R.id.count);
		count.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// set_tv on the other field fires that field's watcher, which sees the flag set
				// and returns, so the two fields stay equal without looping.
				if (mIsModifyCount == false) {
					mIsModifyCount = true;
					int c = Sketch.get_tvi(BenefitDetailActivity.this, R.id.count, 0);
					Sketch.set_tv(BenefitDetailActivity.this, R.id.count1, String.valueOf(c));
					mIsModifyCount = false;
				}
			}
		});
		
		count = (TextView) findViewById(R.id.count1);
		count.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mIsModifyCount == false) {
					mIsModifyCount = true;
					int c = Sketch.get_tvi(BenefitDetailActivity.this, R.id.count1, 0);
					Sketch.set_tv(BenefitDetailActivity.this, R.id.count, String.valueOf(c));
					mIsModifyCount = false;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen once the order started from doBuy reports success.
		if(requestCode == RequestCode_Order && resultCode == RESULT_OK) {
			finish();
		}
	}
	
	@Event(R.id.bt_specs)
	private void onSpecsPanel(View v) {
		// Closes the panel by animating its top margin back to the basic panel's height over 500
		// ms.
		MarginAnimation ma = new MarginAnimation(mSpecsPanel, Margin.Top, mSpecsPanelHeight, 500);
		mSpecsPanel.startAnimation(ma);
	}
	
	public void doSpecs(View v) {
		// Opens the panel by animating its top margin to 0.
		MarginAnimation ma = new MarginAnimation(mSpecsPanel, Margin.Top, 0, 500);
		mSpecsPanel.startAnimation(ma);
		
		// Built on the first open and reused; later calls only animate.
		if(mSpecAdapter == null) {
			// One list row per SpecItem, each row holding a grid of that spec's attributes.
			mSpecAdapter = new BaseAdapter() {
				private LayoutInflater mInflater = LayoutInflater.from(BenefitDetailActivity.this);
				
				class ViewHolder {
					SpecItem mSpecItem = null;
					BaseAdapter mGridAdapter = null; 
					TextView mNameTextView = null;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.listitem_specs_type, null);
						
						ViewHolder vh = new ViewHolder();
						vh.mNameTextView = (TextView)convertView.findViewById(R.id.name);
						// The grid adapter reads vh.mSpecItem on every call, so a recycled row
						// shows whatever spec was last bound to it below.
						vh.mGridAdapter = initGridView(vh);  
						
						GridView gv = (GridView)convertView.findViewById(R.id.gridView);
						gv.setAdapter(vh.mGridAdapter);
						gv.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								try {
									// The holder comes from the grid's tag set further down, not
									// from the row's tag.
									ViewHolder vh = (ViewHolder)parent.getTag();
									AttrItem ai = (AttrItem)parent.getAdapter().getItem(position);
									// Taps on invalid attributes are ignored; tapping the already
									// selected attribute clears the selection.
									if(ai.valid) {
										if(vh.mSpecItem.selected == ai) {
											vh.mSpecItem.selected = null;
										} else {
											vh.mSpecItem.selected = ai;
										}
										vh.mGridAdapter.notifyDataSetChanged();
										
										// Revalidates the other specs and refreshes the price
										// after every change.
										checkValidAttr();
									}
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						});
						gv.setTag(vh);
						
						convertView.setTag(vh);
					}
					
					try {
						SpecItem si = mSpecItems[position];
						ViewHolder vh = (ViewHolder)convertView.getTag();
						vh.mNameTextView.setText(si.name);
						vh.mSpecItem = si;
						// The row may have been recycled from another spec, so its grid must
						// redraw.
						vh.mGridAdapter.notifyDataSetChanged();
					} catch(Exception ex) {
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
				
				private BaseAdapter initGridView(final ViewHolder vh) {
					return new BaseAdapter() {
						// If the holder has been collected, getCount reports 0 and getView and
						// getItem hit the catch blocks.
						private WeakReference<ViewHolder> mViewHolder = new WeakReference<ViewHolder>(vh);
						
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null) {
								convertView = mInflater.inflate(R.layout.griditem_specs_item, null);
							}
							
							try {
								ViewHolder vh = mViewHolder.get();
								AttrItem attr = vh.mSpecItem.attrs[position];
								// Background priority: selected first, then invalid, then the
								// normal selector.
								if(vh.mSpecItem.selected == attr) {
									Sketch.set_bg(convertView, R.drawable.shade_ff5000_round_3dp);
								} else if(attr.valid == false) {
									Sketch.set_bg(convertView, R.drawable.shape_aaaaaa_round_3dp);
								} else {
									Sketch.set_bg(convertView, R.drawable.selector_ff5000_eeeeee_round_3dp);
								}
								Sketch.set_tv(convertView, R.id.name, attr.name);
							} catch(Exception ex) {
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
							// onItemClick uses this to find the tapped AttrItem.
							AttrItem item = null;
							try {
								ViewHolder vh = mViewHolder.get();
								item = vh.mSpecItem.attrs[position];
							} catch(Exception ex) {
								ex.printStackTrace();
							}
							return item;
						}

						@Override
						public int getCount() {
							ViewHolder vh = mViewHolder.get();
							return (vh == null || vh.mSpecItem == null) ? 0 : vh.mSpecItem.attrs.length;
						}
					};
				}
			};
			
			ListView lv = (ListView)findViewById(R.id.listView);
			lv.setAdapter(mSpecAdapter);
		}
	}
	
	private void checkValidAttr() {
		new AsyncTask<Void, Void, Void>() {
			// Minimums start at a large value and maximums at 0, so the first matching combination
			// sets both.
			double minRent = 1000000000d;
			double maxRent = 0;
			double minPrice = 1000000000d;
			double maxPrice = 0;
			String selectedName = null;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... values) {
				super.onPreExecute();
				
				for(SpecItem si : mSpecItems) {
					for(AttrItem ai : si.attrs) {
						// Every attribute is reset to valid, then narrowed again from the current
						// selection alone.
						ai.valid = true;
					}
				}
				
				StringBuilder sb = new StringBuilder();
				List<String> selectedSpec = new ArrayList<String>();
				for(SpecItem sia : mSpecItems) {
					if(sia.selected != null) {
						// Same "specId_attrId" form as AttrItem.compare, so it can be matched as a
						// whole key inside ValidAttr.compare below.
						selectedSpec.add(String.format("%d_%d", sia.id, sia.selected.id));
						sb.append(sia.selected.name).append(" ");
						
						for(SpecItem si : mSpecItems) {
							if(si != sia) {
								for(AttrItem ai : si.attrs) {
									boolean found = false;
									// Example: with spec 1 having attributes 1 and 2, and spec 2
									// having 3 and 4, selecting "1_1" leaves "2_3" valid only if
									// some combination string holds both "1_1" and "2_3".
									for(ValidAttr va : mValidAttrs) {
										// An attribute in another spec stays pickable only if at
										// least one valid combination string holds both its key
										// and the selected attribute's key, each as a whole key
										// ("1_1" is not found inside "11_11"). With an empty
										// mValidAttrs, any selection disables every attribute of
										// the other specs.
										if(va.compare.matches("(.*\\D)?" + ai.compare + "(\\D.*)?") && va.compare.matches("(.*\\D)?" + sia.selected.compare + "(\\D.*)?")) {
											found = true;
											break;
										}
									}
									if(found == false) {
										ai.valid = false;
									}
								}
							}
						}
					}
				}				
				// Names are joined with trailing spaces; onPostExecute uses a blank check to tell
				// whether anything is selected.
				selectedName = sb.toString();
				
				//计算选中规格的价格范围
				int count = 0;
				int specId = 0;
				// A combination counts when it holds every selected key; with nothing selected,
				// all combinations count, so the range spans the whole product.
				for(ValidAttr va : mValidAttrs) {
					boolean found = true;
					for(String spec : selectedSpec) {
						if(va.compare.matches("(.*\\D)?" + spec + "(\\D.*)?") == false) {
							found = false;
							break;
						}
					}
					
					if(found == true) {
						count++;
						specId = va.specId;
						if(va.rent < minRent) minRent = va.rent;
						if(va.rent > maxRent) maxRent = va.rent;
						if(va.price < minPrice) minPrice = va.price;
						if(va.price > maxPrice) maxPrice = va.price;
					}
				}
				// With no match, the maximum stays 0 below the starting minimum, so both become 0
				// and the price shows 0.00.
				if(maxRent < minRent) minRent = maxRent;
				if(maxPrice < minPrice) minPrice = maxPrice;
				
				// Only a unique match fixes the spec and price; two matches at 10 and 12 show
				// "10.00-12.00" and leave mSpecId as it was.
				if(count == 1) {
					mSpecId = specId;
					mChoicedRent = minRent;
					mChoicedPrice = minPrice;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(StrUtil.isNotBlank(selectedName)) { 
					Sketch.set_tv(BenefitDetailActivity.this, R.id.specLabel, "已选择：");
					Sketch.set_tv(BenefitDetailActivity.this, R.id.specDesc, selectedName);
				}  else {
					Sketch.set_tv(BenefitDetailActivity.this, R.id.specLabel, "选择规格");
					Sketch.set_tv(BenefitDetailActivity.this, R.id.specDesc, "");
				}
				// Prices within a cent of each other are shown as one value.
				String value = Math.abs(maxPrice - minPrice) < 0.01 ? 
						String.format("%.2f", minPrice) : String.format("%.2f-%.2f", minPrice, maxPrice);
				Sketch.set_tv(BenefitDetailActivity.this, R.id.price, value+"元");
				if(mSpecAdapter != null) {
					mSpecAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}
	
	public void doAddCount(View v) {
		int count = Sketch.get_tvi(this, R.id.count, 0);
		count++;
		Sketch.set_tv(this, R.id.count, String.valueOf(count));
		Sketch.set_tv(this, R.id.count1, String.valueOf(count));
	}
	
	public void doSubCount(View v) {
		int count = Sketch.get_tvi(this, R.id.count, 0);
		count--;
		// The count never drops below 1; both fields are written directly, and the watchers then
		// copy the same value.
		if (count < 1) count = 1;
		Sketch.set_tv(this, R.id.count, String.valueOf(count));
		Sketch.set_tv(this, R.id.count1, String.valueOf(count));
	}

	public void doBuy(View v) {
		int count = Sketch.get_tvi(this, R.id.count, 0);
		// A blank or non-positive count is refused with a toast.
		if (count < 1) {
			ToastEx.makeText(this, "请填写数量！", Toast.LENGTH_SHORT).show();
			return;
		}

		String spec = "";
		if(mSpecItems != null) {
			boolean isSure = true;
			// Builds the spec text in spec order with a trailing space; the first spec without a
			// selection opens the panel instead of buying.
			for(SpecItem sia : mSpecItems) {
				if(sia.selected == null) {
					isSure = false;
					break;
				}
				spec += sia.selected.name+" ";
			}
			if(isSure == false) {
				doSpecs(v);
				return;
			}
		}
		
		// Level 0 is treated as not a member and leads to the upgrade screen instead of the order.
		if (LoginActivity.getLevel(this) == 0) {
			ToastEx.makeText(this, "你当前还不是会员，请升级会员后再抢单！",
					Toast.LENGTH_SHORT, Gravity.BOTTOM).show();
			Actions.startActivity(this, UpgradeActivity.class);
		} else {
			try {
				CartItem item = new CartItem();
				item.sid = mPropsId;
				item.name = mProps.getString("name");
				// The cart image is set only when "img" exists, is not null and has at least one
				// entry.
				if(mProps.has("img") && mProps.isNull("img") == false && mProps.getJSONArray("img").length() > 0) {
					item.image = mProps.getJSONArray("img").getString(0);
				}
				item.spec = spec;
				// With specs the cart item takes the shown price of the chosen spec; the rent is
				// the product-level rent from the response, not mChoicedRent.
				item.price = mSpecItems != null ? mChoicedPrice : mProps.getDouble("price");
				item.rent = mProps.getDouble("rent");
				item.amount = count;
				item.specId = mSpecId;
				item.itemType = "01";
				
				ArrayList<CartItem> items = new ArrayList<CartItem>();
				items.add(item);
				
				Intent intent = new Intent(this, OrderBookActivity.class);
				intent.putParcelableArrayListExtra("items", items);
				this.startActivityForResult(intent, RequestCode_Order);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void loadData() {
		Props
		.propsDetail(
				mPropsId,
				mPropsType,
				this,
				new JsonInvoke.OnResultListener() {

					@Override
					public void onOK(JSONObject result, Object tag) {
						showData(result);
						LoadIndicator.hideLoading(BenefitDetailActivity.this);
					}

					@Override
					public void onNG(int errCode, String reason) {
						ToastEx.makeText(BenefitDetailActivity.this, reason,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
	}

	private void loadSpecItem(JSONArray items) throws JSONException {
		mSpecItems = new SpecItem[items.length()];
		for(int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			SpecItem si = new SpecItem();
			si.id = item.getInt("id");
			si.name = item.getString("name");
			JSONArray attrs = item.getJSONArray("value");
			si.attrs = new AttrItem[attrs.length()];
			for(int j = 0; j < attrs.length(); j++) {
				JSONObject attr = attrs.getJSONObject(j);
				AttrItem ai = new AttrItem();
				ai.id = attr.getInt("id");
				ai.name = attr.getString("name");
				// Builds the key this attribute is matched by, e.g. spec 3 and attribute 7 give
				// "3_7".
				ai.compare = String.format("%d_%d", si.id, ai.id);
				si.attrs[j] = ai;
			}
			
			mSpecItems[i] = si;
		}
	}
	
	private void loadValidAttr(JSONArray items) throws JSONException {
		mValidAttrs = new ValidAttr[items.length()];
		for(int i = 0; i < items.length(); i++) {
			String attr = items.getString(i);
			// '$'-separated: [1] price, [2] rent, [3] deposit, [4] spec id
			String[] values = attr.split("\\$");
			ValidAttr va = new ValidAttr();
			// The whole raw string is kept, and the attribute keys are matched inside it as whole
			// keys. A string with too few '$' parts or a non-numeric field throws, and
			// showData catches it, which skips the default selection and the images.
			va.compare = attr;
			va.price = Double.parseDouble(values[1]);
			va.rent = Double.parseDouble(values[2]);
			va.deposit = Double.parseDouble(values[3]);
			va.specId = Integer.parseInt(values[4]);
			mValidAttrs[i] = va;
		}
	}
	
	private void setDefaultCheck() {
		// Preselects everything only when there is exactly one valid combination and every spec
		// has exactly one attribute; the loop stops at the first spec that does not, leaving c
		// below the spec count.
		if(mValidAttrs != null && mValidAttrs.length == 1) {
			int c = 0;
			for(SpecItem si : mSpecItems) {
				if(si.attrs.length == 1) {
					c++;
				} else {
					break;
				}
			}
			if(c == mSpecItems.length) {
				for(SpecItem si : mSpecItems) {
					si.selected = si.attrs[0];
				}
				checkValidAttr();
			}
		}
	}
	
	private void showData(JSONObject result) {
		try {
			boolean hasAttrs = false;
			mProps = result.getJSONObject("data");
			// A missing or empty "attr" hides the specs section and keeps mSpecItems null.
			if(mProps.has("attr") && mProps.getJSONArray("attr").length() > 0) {
				hasAttrs = true;
			} 
			Sketch.set_visible(this, R.id.specs, hasAttrs);

			Sketch.set_tv(this, R.id.name, mProps, "name");
			Sketch.set_tv(this, R.id.specs_name, mProps, "name");
			Sketch.set_tv(this, R.id.detail, mProps, "detail");
			Sketch.set_tv(this, R.id.price, mProps.getString("price") + "元");
			Sketch.set_tv(this, R.id.rent, mProps.getString("rent") + "元");

			Sketch.set_tv(this, R.id.specs_deposit, mProps.getString("price") + "元");
			Sketch.set_tv(this, R.id.specs_rent, mProps.getString("rent") + "元");
			
			if(hasAttrs) {
				loadSpecItem(mProps.getJSONArray("attr"));
				if(mProps.has("attrArray")) {
					loadValidAttr(mProps.getJSONArray("attrArray"));
				} else {
					mValidAttrs = new ValidAttr[0];
				}
				setDefaultCheck();				
			} else {
				mValidAttrs = null;
			}
			
			// getJSONArray throws when "img" is absent, so the banner and spec image are then
			// skipped.
			JSONArray imgs = mProps.getJSONArray("img");
			showBanner(imgs);
			if (imgs.length() > 0) {
				Sketch.set_niv(this, R.id.specs_image, imgs.getString(0));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showBanner(JSONArray imgs) throws JSONException {
		NetImageBanner banner = (NetImageBanner) findViewById(R.id.images);
		banner.setShowDot(true);
		banner.setTitleBackgroundColor(Color.TRANSPARENT);
		// Clears earlier items before adding, so a reload does not duplicate images.
		banner.cleanAll();
		banner.setDotResId(R.drawable.override_banner_dot_normal,
				R.drawable.override_banner_dot_focus);

		for (int i = 0; i < imgs.length(); ++i) {
			banner.addItem(imgs.getString(i), true, mLoader, "");
		}

		banner.updateLayout();
		banner.setVisibility(View.VISIBLE);
		Sketch.set_visible(this, R.id.images, true);
	}

	@Override
	public void doLeft(View v) {
		// Calls the base back handling directly, so the title bar's back button leaves the screen
		// even while the spec panel is open.
		super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		MarginLayoutParams lp = (MarginLayoutParams)mSpecsPanel.getLayoutParams();
		// A top margin under 10 means the panel is open or nearly so; back then closes the panel
		// instead of leaving.
		if(lp.topMargin < 10) {
			MarginAnimation ma = new MarginAnimation(mSpecsPanel, Margin.Top, mSpecsPanelHeight, 500);
			mSpecsPanel.startAnimation(ma);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * One spec and its attribute options; selected is null when nothing is chosen.
	 */
	private class SpecItem {
		int id;
		String name;
		AttrItem[] attrs = null;
		AttrItem selected = null;
	}
	
	private class AttrItem {
		int id;
		String name;
		String compare;
		/**
		 * Rewritten by checkValidAttr on every selection change.
		 */
		boolean valid = true;
	}
	
	@SuppressWarnings("unused")
	private class ValidAttr {
		String compare;
		double price;
		double rent;
		double deposit;
		int specId;
	}
}

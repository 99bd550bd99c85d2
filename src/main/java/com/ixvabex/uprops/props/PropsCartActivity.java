/*
 * Shows the signed-in user's rental cart, lets them change quantities, delete entries and tick
 * which ones to settle, and keeps the rent, deposit and grand-total labels in step with the ticked
 * rows. Each resume reloads the cart through Order.listCart, and the adapter reads the shared
 * mProps list. Quantity and delete actions call the server first and change the local CartItem
 * only when the server succeeds. The checked flag lives on each CartItem, and loadData saves it as
 * a set of sids so ticks survive a reload. The right-hand title action passes the ticked items on
 * to the order screen.
 */
package com.ixvabex.uprops.props;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Order;
import com.ixvabex.uprops.cart.CartItem;
import com.ixvabex.uprops.cart.OrderBookActivity;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PropsCartActivity extends BaseActivity {

	@ViewInject(R.id.refreshView)	private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)	    private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	/**
	 * The cart rows in server order; the adapter, the totals and checkout all read this one list.
	 */
	private ArrayList<CartItem> mProps = new ArrayList<CartItem>();
	/**
	 * Scratch set of sids that were ticked before a reload; loadData refills it on each call and
	 * reads it to tick the fresh rows again.
	 */
	private HashSet<String> mCheckedSid = new HashSet<String>();
	/**
	 * True until the first successful load, which ticks every item; after that only the sids saved
	 * in mCheckedSid are ticked again.
	 */
	private boolean mFirst = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_props_cart);
		setTitle("购物车", true, "结算");
		x.view().inject(this);
		initListView();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// A signed-out user is sent away; otherwise the cart is fetched again on every resume, so
		// changes made on other screens show up here.
		if(!LoginActivity.hasLogin(this)) finish();
		else {
			LoadIndicator.showLoading(this);
			loadData();
		}
	}
	
	private void initListView() {
		
		mAdapter = new BaseAdapter() {
			
			private LayoutInflater mInflater = LayoutInflater.from(PropsCartActivity.this);
			
			// One holder per row view, set as the tag on each clickable child, so the listeners
			// made once per inflated view can find the row's current item after the view is
			// recycled.
			class ViewHolder {
				View sub = null;
				View add = null;
				View delete = null;
				TextView count = null;
				CartItem item = null;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.listitem_cart_item, null);
					ViewHolder vh = new ViewHolder();
					vh.sub = convertView.findViewById(R.id.sub);
					vh.add = convertView.findViewById(R.id.add);
					vh.delete = convertView.findViewById(R.id.del);
					vh.count = (TextView)convertView.findViewById(R.id.count);
					vh.sub.setTag(vh);
					vh.add.setTag(vh);
					vh.delete.setTag(vh);
					vh.count.setTag(vh);
					Sketch.set_click(vh.sub, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							ViewHolder vh = (ViewHolder)v.getTag();
							int count = Sketch.get_tvi(vh.count, 0);
							// The row's minus button stops at 1; removing an item goes through the
							// delete button.
							if(count == 1) return;
							count--;
							if(count < 1) count = 1;
							Sketch.set_tv(vh.count, String.valueOf(count));
							// The label changes at once, but item.amount changes only when the
							// server accepts the new count.
							afterCountModified(vh.item, count);
						}
					});
					Sketch.set_click(vh.add, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							ViewHolder vh = (ViewHolder)v.getTag();
							// Plus has no upper bound here; the server call in afterCountModified
							// decides whether the new count is kept.
							int count = Sketch.get_tvi(vh.count, 0);
							count++;
							Sketch.set_tv(vh.count, String.valueOf(count));
							afterCountModified(vh.item, count);
						}
					});
					Sketch.set_click(vh.delete, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							ViewHolder vh = (ViewHolder)v.getTag();
							deleteCartItem(vh.item);
						}
					});
					// Tapping the count opens a dialog where a quantity can be typed or stepped.
					Sketch.set_click(vh.count, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							ViewHolder vh = (ViewHolder)v.getTag();
							modifyCount(vh);
						}
					});
					CheckBox check = (CheckBox)convertView.findViewById(R.id.checkIt);
					check.setTag(vh);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton v, boolean isChecked) {
							
							ViewHolder vh = (ViewHolder)v.getTag();
							// The tick changes only local state, with no server call, and the
							// totals are recalculated right away.
							vh.item.checked = isChecked;
							updateTotal();
						}
					});
					convertView.setTag(vh);
				}
				try {
					ViewHolder vh = (ViewHolder)convertView.getTag();
					CartItem item = mProps.get(position);
					Sketch.set_tv(convertView, R.id.name, item.name);
					if(item.image != null) Sketch.set_niv(convertView, R.id.image, item.image);
					else Sketch.set_iv(convertView, R.id.image, R.drawable.default_cart);
					Sketch.set_tv(convertView, R.id.price, String.format("商品价值：%.2f元", item.price));
					Sketch.set_tv(convertView, R.id.rent, String.format("租金：%.2f", item.rent));
					Sketch.set_tv(convertView, R.id.count, String.valueOf(item.amount));
					// The item is set before the checkbox state, so a change callback raised while
					// binding writes to this row's item and not to the item a recycled view showed
					// before.
					vh.item = item;
					Sketch.set_cb(convertView, R.id.checkIt, item.checked);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				return convertView;
			}
			
			// The dialog starts at item.amount. Minus stops at 1, plus has no limit, and OK turns
			// down counts below 1 with a toast. A valid count goes through afterCountModified just
			// as the row buttons do.
			private void modifyCount(final ViewHolder vh) {
				
				Utils.createDialog(PropsCartActivity.this, R.layout.dialog_modify_count, new Utils.OnSettingDialogListener() {
					
					@Override
					public void onSettingDialog(View contentView) {
						
						Sketch.set_tv(contentView, R.id.count, String.valueOf(vh.item.amount));
					}
				}, new int[] { R.id.cancel, R.id.ok, R.id.add, R.id.sub }, new Utils.OnDialogItemClickedListener() {
					
					@Override
					public void onClick(Dialog dialog, View contentView, View clickedView) {
						
						int count;
						switch(clickedView.getId()) {
						case R.id.cancel:
							dialog.dismiss();
							break;
						case R.id.ok:
							count = Sketch.get_tvi(contentView, R.id.count, 0);
							if(count < 1) {
								ToastEx.makeText(PropsCartActivity.this, "商品数量必须大于0！", Toast.LENGTH_SHORT).show();
							}
							else {
								
								Sketch.set_tv(vh.count, String.valueOf(count));
								afterCountModified(vh.item, count);
								dialog.dismiss();
							}
							break;
						case R.id.sub:
							count = Sketch.get_tvi(contentView, R.id.count, 0);
							count--;
							if(count < 1) count = 1;
							Sketch.set_tv(contentView, R.id.count, String.valueOf(count));
							break;
						case R.id.add:
							count = Sketch.get_tvi(contentView, R.id.count, 0);
							count++;
							Sketch.set_tv(contentView, R.id.count, String.valueOf(count));
							break;
							
						}
					}
				}).show();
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
		// Opening a row shows its detail page, found by the item's sid with type "00", the same
		// type that loadData gives every cart item.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				try {
					
					CartItem props = (CartItem) parent.getAdapter().getItem(position);
					Intent intent = new Intent(PropsCartActivity.this, PropsDetailActivity.class);
					intent.putExtra("sid", props.sid);
					intent.putExtra("type", "00");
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
				
				// A pull-to-refresh reloads the cart; loadData's success path ends the refresh
				// animation.
				loadData();
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

			}
		});
		mRefreshView.setAllowLoadmore(false);
	}
	
	/**
	 * Blocks with a wait dialog while the server updates this sid/specId to the new count. On
	 * success item.amount is set and the totals are recalculated. On failure item.amount stays as
	 * it was, and notifyDataSetChanged redraws the count label from it, so the optimistic label
	 * change is undone.
	 */
	private void afterCountModified(final CartItem item, final int count) {
		
		final Dialog waiting = Utility.showWait(this);
		Order.updateCart(item.sid, count, item.specId, this, new JsonInvoke.OnResultListener() {
			
			@Override
			public void onOK(JSONObject result, Object tag) {
				
				item.amount = count;
				updateTotal();
				waiting.dismiss();
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				
				ToastEx.makeText(PropsCartActivity.this, "更新购物车失败！", Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
				waiting.dismiss();
			}
		});
	}
	
	/**
	 * Sums amount times rent over the ticked items, and sums deposit as that same figure times
	 * LoginActivity.depositMultiple(). Rent is then scaled by the user's discount, and deposit
	 * drops to 0 when the user's level is above 0. Example: ticked rows 2×10 and 1×5 give rent 25;
	 * with a discount of 0.9 the rent label shows 22.50元, and at level 1 the deposit is 0, so the
	 * total is 22.50元.
	 */
	private void updateTotal() {
		
		double totalRent = 0, totalDeposit = 0;
		for(int i = 0; i < mProps.size(); i++) {
			CartItem item = mProps.get(i);
			if(item.checked) {
				totalRent += item.amount * item.rent; 
				totalDeposit += item.amount * item.rent * LoginActivity.depositMultiple();
			}
		}
		totalRent *= LoginActivity.getDiscount(this);
		if(LoginActivity.getLevel(this) > 0) totalDeposit = 0;
		Sketch.set_tv(this, R.id.totalRent, String.format("%.2f元", totalRent));
		Sketch.set_tv(this, R.id.totalDeposit, String.format("%.2f元", totalDeposit));
		Sketch.set_tv(this, R.id.total, String.format("%.2f元", totalRent + totalDeposit));
	}
	
	private void deleteCartItem(final CartItem item) {
		
		final Dialog waiting = Utility.showWait(this);
		// The row leaves mProps only after the server confirms the delete; on failure the list and
		// totals stay as they were.
		Order.delCart(item.sid, item.specId, this, new JsonInvoke.OnResultListener() {
			
			@Override
			public void onOK(JSONObject result, Object tag) {
				
				mProps.remove(item);
				mAdapter.notifyDataSetChanged();
				updateTotal();
				waiting.dismiss();
			}
			
			@Override
			public void onNG(int errCode, String reason) {

				ToastEx.makeText(PropsCartActivity.this, "删除道具失败！", Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}
	
	private void loadData() {

		// Saves the current ticks by sid before the list is replaced, because the reload makes new
		// CartItem objects.
		mCheckedSid.clear();
		for(CartItem item : mProps) {
			if(item.checked) {
				mCheckedSid.add(item.sid);
			}
		}
		Order.listCart(this, new JsonInvoke.OnResultListener() {
			
			@Override
			public void onOK(JSONObject result, Object tag) {
				
				try {
					// Clearing happens before parsing, so a malformed entry leaves only the items
					// parsed before it, and updateTotal below sums those.
					mProps.clear();
					JSONArray body = result.getJSONArray("data");
					double totalRent = 0, totalDeposit = 0;
					for(int i = 0; i < body.length(); i++) {
						CartItem item = new CartItem();
						JSONObject props = body.getJSONObject(i);
						// itemAttr is required; an entry without it throws, and the catch keeps
						// only the items parsed before it.
						JSONObject itemAttr = props.getJSONObject("itemAttr");
						item.sid = props.getString("sid");
						item.name = props.getString("name");
						if(props.has("itemImg") && !props.isNull("itemImg")) {
							JSONArray img = props.getJSONArray("itemImg");
							// Only the first image is shown; with no image the adapter falls back
							// to the default cart drawable.
							if(img.length() > 0) item.image = img.getString(0);
						}
						item.price = itemAttr.getDouble("price");
						item.rent = itemAttr.getDouble("rent");
						item.amount = props.getInt("amount");
						item.specId = itemAttr.getInt("id");
						item.itemType = "00";
						mProps.add(item);
						if(mFirst) {
							item.checked = true;
						}
						else if(mCheckedSid.contains(item.sid)) {
							item.checked = true;
						}
						if(item.checked) {
							totalRent += item.amount * item.rent; 
							totalDeposit += item.amount * item.price;
						}
						// The spec text joins the name of each attr_value entry's value with ", ",
						// for example two attributes named Red and L give "Red, L"; entries
						// without a value are skipped.
						if(itemAttr.has("attr_value") && !itemAttr.isNull("attr_value")) {
							JSONArray attrs = itemAttr.getJSONArray("attr_value");
							for(int j = 0; j < attrs.length(); j++) {
								JSONObject attr = attrs.getJSONObject(j);
								if(attr != null && attr.has("value") && !attr.isNull("value")) {
									JSONObject value = attr.getJSONObject("value");
									if(item.spec != null) {
										item.spec += ", ";
									}
									else {
										item.spec = "";
									}
									item.spec += value.getString("name");
								}
							}
						}
					}
					Sketch.set_tv(PropsCartActivity.this, R.id.totalRent, String.format("%.2f元", totalRent));
					Sketch.set_tv(PropsCartActivity.this, R.id.totalDeposit, String.format("%.2f元", totalDeposit));
					Sketch.set_tv(PropsCartActivity.this, R.id.total, String.format("%.2f元", totalRent + totalDeposit));
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				// These steps run after the try, so a parse failure still redraws the list, stops
				// the refresh spinners and hides the loader.
				mAdapter.notifyDataSetChanged();
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(PropsCartActivity.this);
				mFirst = false;
				// updateTotal runs last, so after a load the totals labels show the figures it
				// computes.
				updateTotal();
			}
			
			@Override
			public void onNG(int errCode, String reason) {

				ToastEx.makeText(PropsCartActivity.this, reason, Toast.LENGTH_SHORT).show();
				LoadIndicator.hideLoading(PropsCartActivity.this);
				// A failed load shows the server's reason and closes the screen.
				finish();
			}
		});
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Any successful return from a started activity reloads the cart. Checkout starts the
		// order screen with request code 100, and the request code itself is not checked.
		if(resultCode == RESULT_OK) {
			
			LoadIndicator.showLoading(this);
			loadData();
		}
	}

	@Override
	public void doRight(View v) {
		
		// Only ticked rows are sent; CartItem goes into the intent as a Parcelable list.
		ArrayList<CartItem> items = new ArrayList<CartItem>();
		for(int i = 0; i < mProps.size(); i++) {
			CartItem item = mProps.get(i);
			if(item.checked) {
				items.add(item);
			}
		}
		if(items.size() < 1) {
			ToastEx.makeText(this, "请选择需要结算的道具！", Toast.LENGTH_SHORT).show();
		}
		else {
			
			Intent intent = new Intent(this, OrderBookActivity.class);
			intent.putParcelableArrayListExtra("items", items);
			startActivityForResult(intent, 100);
		}
	}
}

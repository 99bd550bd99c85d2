/*
 * Shows the signed-in user's cart as a pull-to-refresh list where each row can be checked,
 * re-counted or deleted, and keeps the rent, deposit and total labels in step with the checked
 * rows. loadData fetches the cart through Order.listCart into the shared mProps list, which the
 * adapter, updateTotal, onCheckAll and doRight all read. Count and delete actions first call the
 * server and change mProps only when it succeeds. Reloads are triggered by switching in, by login
 * and cart events on the EventBus, by pull-to-refresh and by a successful result from the order
 * screen. doRight passes the checked items on to OrderBookActivity.
 */
package com.ixvabex.uprops.cart;

import android.app.Activity;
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

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.pullable.PullToRefreshLayout;
import com.dylan.uiparts.pullable.PullableListView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseFragment;
import com.ixvabex.uprops.MainActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Order;
import com.ixvabex.uprops.props.PropsDetailActivity;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.user.LogonActivity;
import com.ixvabex.uprops.user.UserEvent;
import com.ixvabex.uprops.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CartFragment extends BaseFragment<MainActivity> {
	/**
	 * Set while code changes the title-bar check-all box, so that its listener's call to
	 * onCheckAll returns at once instead of re-checking every row.
	 */
	private boolean mCheckAllWithCode = false;

	@Override
	public void onSwitchIn() {
		LoadIndicator.showLoading(mFragment);
		loadData();
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_cart, container, false);
		x.view().inject(this, mFragment);
		// The guard avoids registering twice if the view is created again; onDestroyView
		// unregisters.
		if(!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		initListView();
		initLoginNotice();
		
		// Without a login nothing is fetched, and initLoginNotice shows the login notice in place
		// of the list.
		if(LoginActivity.hasLogin(mActivity)) {
			LoadIndicator.showLoading(mFragment);
			loadData();
		}
		
		((CheckBox)mFragment.findViewById(R.id.titlebar_left_btn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckAll(isChecked);
			}
		});
		return mFragment;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Subscribe
	public void onEventMainThread(UserEvent event) {
		// Only User-reason events change anything: they refresh the notice's visibility and reload
		// if the user is now signed in.
		if(event.getReason() == UserEvent.EventReason.User) {
			Sketch.set_visible(mFragment, R.id.login_notice, !LoginActivity.hasLogin(mActivity));
			if(LoginActivity.hasLogin(mActivity)) {
				LoadIndicator.showLoading(mFragment);
				loadData();
			}
		}
	}
	
	@Subscribe
	public void onEventMainThread(CartEvent event) { 
		// Any cart event causes a full reload, but only while signed in.
		if(LoginActivity.hasLogin(mActivity)) { 
			LoadIndicator.showLoading(mFragment);
			loadData();
		}
	}
	
	private void onCheckAll(boolean checked) {
		// Returns for changes made by code (see mCheckAllWithCode) and for an empty cart, where
		// there are no rows to change.
		if(mCheckAllWithCode || mProps.size() < 1)
			return;
		for (CartItem item : mProps) {
			item.checked = checked;
		}
		mAdapter.notifyDataSetChanged();
		updateTotal();
	}

	@ViewInject(R.id.refreshView)
	private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)
	private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	/**
	 * Rows as last loaded from the server; the adapter renders this list directly and deletes
	 * remove from it.
	 */
	private ArrayList<CartItem> mProps = new ArrayList<CartItem>();
	/**
	 * Holds the sids checked before a reload so that loadData can restore those checks on the new
	 * items.
	 */
	private HashSet<String> mCheckedSid = new HashSet<String>();
	/**
	 * Builds the row adapter, the row click that opens the item detail, and the pull-to-refresh
	 * handler.
	 */
	private void initListView() {
		mAdapter = new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater.from(mActivity);
			class ViewHolder {
				View sub;
				View add;
				View delete;
				TextView count;
				CartItem item;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Listeners are attached only when a row is first inflated; because rows are
				// recycled, each listener reads its current item from the ViewHolder tag rather
				// than capturing one.
				if(convertView == null) { 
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
							ViewHolder vh = (ViewHolder) v.getTag();
							// Minus does nothing at 1, so this button never brings a quantity
							// below 1.
							int count = Sketch.get_tvi(vh.count, 0);
							if (count == 1)
								return;
							if(--count < 1)
								count = 1;
							Sketch.set_tv(vh.count, String.valueOf(count));
							
							// The label already shows the new count, but item.amount changes only
							// after the server accepts it.
							afterCountModified(vh.item, count);
						}
					});
					
					Sketch.set_click(vh.add, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder vh = (ViewHolder) v.getTag();
							int count = Sketch.get_tvi(vh.count, 0);
							++ count ;
							Sketch.set_tv(vh.count, String.valueOf(count));
							
							afterCountModified(vh.item, count);
						}
					});
					
					Sketch.set_click(vh.delete, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder vh = (ViewHolder) v.getTag();
							deleteCartItem(vh.item);
						}
					});
					
					Sketch.set_click(vh.count, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder vh = (ViewHolder) v.getTag();
							modifyCount(vh);
						}
					});
					CheckBox check = (CheckBox) convertView.findViewById(R.id.checkIt);
					check.setTag(vh);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton v, boolean isChecked) {
							ViewHolder vh = (ViewHolder) v.getTag();
							// Changing any row's box recomputes the totals, which also updates the
							// check-all box.
							vh.item.checked = isChecked;
							updateTotal();
						}
					});
					convertView.setTag(vh);
				}
				try {
					ViewHolder vh = (ViewHolder) convertView.getTag();
					// Binding errors are printed and the row is returned as it is.
					CartItem item = mProps.get(position);
					Sketch.set_tv(convertView, R.id.name, item.name);
					// Items whose itemImg array was missing or empty have a null image and show a
					// default drawable.
					if(item.image != null) {
						Sketch.set_niv(convertView, R.id.image, item.image);
					} else {
						Sketch.set_iv(convertView, R.id.image, R.drawable.default_cart);
					}
					Sketch.set_tv(convertView, R.id.price, String.format("商品价值：%.2f元", item.price));
					Sketch.set_tv(convertView, R.id.rent, String.format("租金：%.2f", item.rent));
					Sketch.set_tv(convertView, R.id.count, String.valueOf(item.amount));
					// vh.item must be set before the checkbox is set, because that can fire the
					// check listener, which writes into vh.item; in that order a recycled row
					// writes the new item's own state back to it.
					vh.item = item;
					Sketch.set_cb(convertView, R.id.checkIt, item.checked);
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
			
			// Opens a dialog seeded with the item's stored amount; its plus and minus change only
			// the dialog's text, and OK applies it through afterCountModified.
			private void modifyCount(final ViewHolder vh) {
				Utils.createDialog(mActivity, R.layout.dialog_modify_count, new Utils.OnSettingDialogListener() {
					@Override
					public void onSettingDialog(View contentView) {
						Sketch.set_tv(contentView, R.id.count, String.valueOf(vh.item.amount));
					}
				}, new int[] { R.id.cancel, R.id.ok, R.id.add, R.id.sub }, new Utils.OnDialogItemClickedListener() {
					@Override
					public void onClick(Dialog dialog, View contentView, View clickedView) {
						switch (clickedView.getId()) {
						case R.id.cancel:
							dialog.dismiss();
							break;
						case R.id.ok:
							int count = Sketch.get_tvi(contentView, R.id.count, 0);
							// A count below 1 shows a toast and leaves the dialog open.
							if(count < 1) {
								ToastEx.makeText(mActivity, "商品数量必须大于0！", Toast.LENGTH_SHORT).show();
								break;
							}
							Sketch.set_tv(vh.count, String.valueOf(count));
							afterCountModified(vh.item, count);
							dialog.dismiss();
							break;
						case R.id.sub:
							count = Sketch.get_tvi(contentView, R.id.count, 0);
							// Minus in the dialog stops at 1; plus has no upper limit.
							if(--count < 1)
								count = 1;
							Sketch.set_tv(contentView, R.id.count, String.valueOf(count));
							break;
						case R.id.add:
							count = Sketch.get_tvi(contentView, R.id.count, 0);
							Sketch.set_tv(contentView, R.id.count, String.valueOf(count + 1));
							break;
						}
					}
				}).show();
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Opens the detail screen for the tapped item, passing its sid and type "00".
					CartItem props = (CartItem) parent.getAdapter().getItem(position);
					Intent intent = new Intent(mActivity, PropsDetailActivity.class);
					intent.putExtra("sid", props.sid);
					intent.putExtra("type", "00");
					startActivity(intent);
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
			}
		});
		// The whole cart arrives in one response, so only pull-to-refresh is used.
		mRefreshView.setAllowLoadmore(false);
	}
	
	/**
	 * Sends the new count to the server behind a wait dialog; success stores it in the item and
	 * recomputes totals.
	 */
	private void afterCountModified(final CartItem item, final int count) {
		final Dialog waiting = Utility.showWait(mActivity);
		Order.updateCart(item.sid, count, item.specId, mActivity, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				item.amount = count;
				updateTotal();
				waiting.dismiss();
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(mActivity, "更新购物车失败！", Toast.LENGTH_SHORT).show();
				// On failure the redraw shows item.amount again, putting back the count that the
				// row or dialog had already displayed.
				mAdapter.notifyDataSetChanged();
				waiting.dismiss();
			}
		});
	}

	/**
	 * Sums checked rows only, e.g. two checked items of amount 2 at rent 10 give totalRent 20, and
	 * a discount of 0.9 makes it 18; the deposit is the undiscounted rent times depositMultiple.
	 * Any unchecked row leaves the check-all box unchecked, and an empty cart leaves it checked.
	 */
	private void updateTotal() {
		double totalRent = 0, totalDeposit = 0;
		boolean hasUnChecked = false;
		for (int i = 0; i < mProps.size(); i++) {
			CartItem item = mProps.get(i);
			if (item.checked) {
				totalRent += item.amount * item.rent ;
				totalDeposit += item.amount * item.rent * LoginActivity.depositMultiple();
			} else {
				hasUnChecked = true;
			}
		}
		totalRent *= LoginActivity.getDiscount(mActivity);
		if(LoginActivity.getLevel(mActivity) > 0) // 非普通用户不计保证金
			totalDeposit = 0;
		// Keeps this programmatic change from reaching onCheckAll and rewriting every row.
		mCheckAllWithCode = true;
		Sketch.set_cb(mFragment, R.id.titlebar_left_btn, !hasUnChecked);
		mCheckAllWithCode = false;
		Sketch.set_tv(mFragment, R.id.totalRent, String.format("%.2f元", totalRent));
		Sketch.set_tv(mFragment, R.id.totalDeposit, String.format("%.2f元", totalDeposit));
		Sketch.set_tv(mFragment, R.id.total, String.format("%.2f元", totalRent + totalDeposit));
	}

	/**
	 * Removes an item on the server behind a wait dialog; the local list changes only if the call
	 * succeeds.
	 */
	private void deleteCartItem(final CartItem item) {
		final Dialog waiting = Utility.showWait(mActivity);
		Order.delCart(item.sid, item.specId, mActivity, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				// CartItem does not override equals, so this removes the very object that was
				// tapped.
				mProps.remove(item);
				mAdapter.notifyDataSetChanged();
				updateTotal();
				waiting.dismiss();
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(mActivity, "删除道具失败！", Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}
	
	/**
	 * True until the first successful load, which checks every item; later loads keep only the
	 * checks recorded in mCheckedSid.
	 */
	private boolean mFirst = true;
	private void loadData() {
		// Snapshot is taken before the request because onOK rebuilds mProps from new objects that
		// start unchecked.
		mCheckedSid.clear();
		for(CartItem item : mProps)
			if(item.checked)
				mCheckedSid.add(item.sid);
		Order.listCart(mActivity, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				try {
					// Cleared before parsing, so a parse error part way leaves only the items read
					// up to that point.
					mProps.clear();
					JSONArray body = result.getJSONArray("data");
					double totalRent = 0, totalPrice = 0;
					boolean allChecked = true;
					for (int i = 0; i < body.length(); i++) {
						CartItem item = new CartItem();
						JSONObject props = body.getJSONObject(i);
						JSONObject itemAttr = props.getJSONObject("itemAttr");
						item.sid = props.getString("sid");
						item.name = props.getString("name");
						// A missing, null or empty itemImg leaves image null; only the first image
						// is kept.
						if(props.has("itemImg") && !props.isNull("itemImg")) {
							JSONArray img = props.getJSONArray("itemImg");
							if(img.length() > 0)
								item.image = img.getString(0);
						}
						item.price = itemAttr.getDouble("price");
						item.rent = itemAttr.getDouble("rent");
						item.amount = props.getInt("amount");
						item.specId = itemAttr.getInt("id");
						item.itemType = "00";
						
						mProps.add(item);
						// Added to mProps before the checked flag is set; only the order of the
						// list matters here.
						if(mFirst) {
							item.checked = true;
						} else {
							if(mCheckedSid.contains(item.sid))
								item.checked = true;
						}
						if(item.checked) {
							totalRent += item.amount * item.rent;
							totalPrice += item.amount * item.price;
						} else {
							allChecked = false;
						}
						
						// Joins the names of attribute values with ", ", e.g. values named Red and
						// L give "Red, L"; entries with no value are skipped.
						if(itemAttr.has("attr_value") && !itemAttr.isNull("attr_value")) {
							JSONArray attrs = itemAttr.getJSONArray("attr_value");
							for(int j = 0; j < attrs.length(); ++j) {
								JSONObject attr = attrs.getJSONObject(j);
								if(attr == null || !attr.has("value") || attr.isNull("value"))
									continue;
								JSONObject value = attr.getJSONObject("value");
								if(item.spec != null) {
									item.spec += ", ";
								} else {
									item.spec = "";
								}
								item.spec += value.getString("name");
							}
						}
					}
					// These labels are replaced by updateTotal at the end of onOK, which also
					// applies discount, deposit multiple and level.
					Sketch.set_tv(mFragment, R.id.totalRent, String.format("%.2f元", totalRent));
					Sketch.set_tv(mFragment, R.id.totalDeposit, String.format("%.2f元", totalPrice));
					Sketch.set_tv(mFragment, R.id.total, String.format("%.2f元", totalRent + totalPrice));
					mCheckAllWithCode = true;
					Sketch.set_cb(mFragment, R.id.titlebar_left_btn, allChecked);
					mCheckAllWithCode = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Runs whether or not parsing succeeded, so the refresh spinner and loading view
				// are always cleared after a response.
				mAdapter.notifyDataSetChanged();
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(mFragment);
				mFirst = false;
				updateTotal();
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				mRefreshView.refreshFinish();
				// An invalid token clears the stored login and shows the login notice; other
				// errors show a retry screen that reloads when tapped.
				if(errCode == JsonInvoke.ENO_InvalidToken) {
					LoginActivity.clean(mActivity);
					Sketch.set_visible(mFragment, R.id.login_notice, true);
					LoadIndicator.hideLoading(mFragment);
				} else {
					LoadIndicator.showNetError(mFragment, reason + "\n点击屏幕重试！", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LoadIndicator.showLoading(mFragment);
							loadData();
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result reloads, whatever the request code; the order screen is started with 100.
		if(resultCode == Activity.RESULT_OK) {
			LoadIndicator.showLoading(mFragment);
			loadData();
		}
	}

	@Override
	public void doRight(View v) {
		// Collects the checked items for checkout; with none checked, a toast is shown and no
		// screen opens.
		ArrayList<CartItem> items = new ArrayList<CartItem>();
		for (int i = 0; i < mProps.size(); i++) {
			CartItem item = mProps.get(i);
			if (item.checked) {
				items.add(item);
			}
		}
		if(items.size() < 1) {
			ToastEx.makeText(mActivity, "请选择需要结算的道具！", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(mActivity, OrderBookActivity.class);
			intent.putParcelableArrayListExtra("items", items);
			startActivityForResult(intent, 100);
		}
	}

	private void initLoginNotice() {
		// The notice is shown only while signed out; its two buttons open the login and sign-up
		// screens.
		Sketch.set_visible(mFragment, R.id.login_notice, !LoginActivity.hasLogin(mActivity));
		
		Sketch.set_click(mFragment, R.id.login, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Actions.startActivity(mActivity, LoginActivity.class);
			}
		});
		Sketch.set_click(mFragment, R.id.logon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Actions.startActivity(mActivity, LogonActivity.class);
			}
		});
	}
}

/*
 * Shows a paged list of orders filtered by the status given as the fragment's argument, with pay,
 * delete, cancel and compensation actions on each row. loadData resets paging and calls loadMore,
 * which asks Order.listOrder for the next page and appends the returned JSON objects to mOrders;
 * the anonymous adapter reads that same list. Row buttons carry their order as a tag and dispatch
 * to the do* methods. Delete and cancel confirm in a dialog, call the server, then post an
 * OrderEvent. Every registered fragment, this one included, handles that event by reloading from
 * page 1. EventBus registration happens in onCreateView and is undone in onDestroyView.
 */
package com.ixvabex.uprops.cart;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.DateUtil;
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
import com.ixvabex.uprops.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class OrderListFragment extends BaseFragment<MainActivity> {
	/**
	 * Request code for every screen launched from this list; the list refreshes through OrderEvent
	 * rather than through the activity result.
	 */
	private static final int RequestCode_Pay = 100;
	private static final String ARG_TYPE = "type";
	/**
	 * Status filter sent with every list request; stays null until onActivityCreated reads it from
	 * the arguments.
	 */
	private String mStatus = null;
	
    @ViewInject(R.id.refreshView)
    private PullToRefreshLayout mRefreshView = null;
	@ViewInject(R.id.listView)
	private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	/**
	 * Last page requested, 0 meaning none yet; loadMore pre-increments it, so the first request
	 * asks for page 1.
	 */
	private int mPageIndex = 0;
    /**
     * Backing list shared with the adapter: loadData clears it and loadMore appends to it.
     */
    private ArrayList<JSONObject> mOrders = new ArrayList<JSONObject>();
	
	/**
	 * Puts the type into the fragment arguments, which Android restores when it recreates the
	 * fragment.
	 */
	public static OrderListFragment newInstance(String type) {
		OrderListFragment f = new OrderListFragment();
		Bundle b = new Bundle();
		b.putString(ARG_TYPE, type);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_order_list, container, false);
		// Injection must come before initListView, which uses mListView and mRefreshView.
		x.view().inject(this, mFragment);
		initListView();
		// EventBus throws if the same subscriber registers twice, so registration is checked
		// first.
		if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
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
		// Read before the first loadData so that the first request already carries the filter.
		mStatus = getArguments().getString(ARG_TYPE);
		LoadIndicator.showLoading(mFragment);
		loadData();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Subscribe
	public void onEventMainThread(OrderEvent event) {
		// Posted after a successful delete, cancel or payment; the list is rebuilt from page 1.
		LoadIndicator.showLoading(mFragment);
		loadData();
	}
	
	private void initListView() {
		mAdapter = new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater.from(mActivity);
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = mInflater.inflate(R.layout.listitem_order_item, null);
					// The listener is attached only when a row is inflated. Recycled rows keep it,
					// and their tags are reset on every bind, so a click always reads the order
					// currently shown.
					Sketch.set_click(convertView,new View.OnClickListener(){
						public void onClick(View v) {
							try {
								// The tag is the order JSONObject set by set_tag below; a missing
								// orderNo throws and is only logged.
								String orderNo = ((JSONObject)v.getTag()).getString("orderNo");
								switch(v.getId()) {
								case R.id.pay:
									doPay(orderNo);
									break;
								case R.id.delete:
									doDelete(orderNo);
									break;
								case R.id.cancel:
									doCancel(orderNo);
									break;
								case R.id.indemnity:
									doIndemnity(orderNo);
									break;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, R.id.delete, R.id.pay, R.id.cancel, R.id.indemnity);
				}
				try {
					JSONObject order = mOrders.get(position);
					// Status arrives as a string; a non-numeric value throws and skips the rest of
					// this row's binding.
					int status = Integer.parseInt(order.getString("status"));
					boolean bPay = false;
					boolean bDelete = false;
					boolean bCancel = false;
					boolean bIndemnity = false;
					// Which actions the order status allows
					switch(status) {
					// For example, status 1 shows pay and cancel; 2, 3, 5 and any unlisted code
					// show no buttons.
					case 0: bCancel = true; break;
					case 1: bPay = bCancel = true; break;
					case 4: bIndemnity = true; break;
					case 6: bDelete = true; break;
					case 7: bDelete = true; break;
					}
					Sketch.set_visible(convertView, R.id.pay, bPay);
					Sketch.set_visible(convertView, R.id.delete, bDelete);
					Sketch.set_visible(convertView, R.id.cancel, bCancel);
					Sketch.set_visible(convertView, R.id.indemnity, bIndemnity);
					String mode = order.getString("receMode");
					Sketch.set_tv(convertView, R.id.name, order, "orderName");
					Sketch.set_tv(convertView, R.id.status, getStatus(order.getString("status")));
					Sketch.set_tv(convertView, R.id.person, "联系人：  " + order.getString("recePerson"));
					// Mode "SH" picks the first prefix and anything else the second; mailingTime
					// is parsed with an ISO-style pattern, then reformatted short.
					Sketch.set_tv(convertView, R.id.time, (mode.equals("SH") ? "送货时间：" : "自提时间：") + DateUtil.formatDateShort(DateUtil.toDate(order.getString("mailingTime"), "yyyy-MM-dd'T'HH:mm:ss")));
					Sketch.set_tv(convertView, R.id.addr, "婚礼地点：" + order.getString("receAddress"));
					// totleFee is shown with two decimals, e.g. 12.5 becomes 12.50.
					Sketch.set_tv(convertView, R.id.price, String.format("订单合计：￥%.2f", order.getDouble("totleFee")));
					Sketch.set_tag(convertView, order, R.id.delete, R.id.pay, R.id.cancel, R.id.indemnity);
					// Only the first image URL is shown, and only when the array is non-empty.
					if(order.has("img")) {
						JSONArray imgs = order.getJSONArray("img");
						if(imgs.length() > 0) Sketch.set_niv(convertView, R.id.image, imgs.getString(0));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return convertView;
			}
			// Ids are unused; the item click reads the order by position through getItem.
			@Override public long getItemId(int position) { return 0; }
			@Override public Object getItem(int position) { return mOrders.get(position); }
			@Override public int getCount() { return mOrders.size(); }
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject order = (JSONObject) parent.getAdapter().getItem(position);
					Intent intent = new Intent(mActivity, OrderDetailActivity.class);
					intent.putExtra("orderNo", order.getString("orderNo"));
					// The detail screen reuses the payment request code.
					startActivityForResult(intent, RequestCode_Pay);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}			
		});
		// Pulling down reloads from page 1; pulling up requests the next page.
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){
			@Override public void onRefresh(PullToRefreshLayout pullToRefreshLayout) { loadData(); }
			@Override public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) { loadMore(); }
		});
	}
	
	private void doPay(String orderNo) {
		Intent intent = new Intent(mActivity, OrderPayActivity.class);
		intent.putExtra("orderNo", orderNo);
		startActivityForResult(intent, RequestCode_Pay);
	}
	
	public void doDelete(final String orderNo) {
		// Both dialog buttons dismiss it; only the ok button goes on to the server call.
		Utils.createDialog(mActivity, R.layout.dialog_confirm_cancel, null, new int[]{R.id.cancel, R.id.ok}, new Utils.OnDialogItemClickedListener(){
			@Override public void onClick(final Dialog dialog, View contentView, View clickedView) {
				dialog.dismiss();
				if(clickedView.getId() == R.id.cancel) return;
				// The wait dialog is dismissed in both the success and the failure callback.
				final Dialog waiting = Utility.showWait(mActivity);
				Order.deleteOrder(orderNo, mActivity, new JsonInvoke.OnResultListener(){
					@Override
					public void onOK(JSONObject result, Object tag) {
						ToastEx.makeText(mActivity, "订单已删除！", Toast.LENGTH_SHORT).show();
						// Triggers onEventMainThread in every registered list fragment, so every
						// list reloads.
						EventBus.getDefault().post(new OrderEvent());
						waiting.dismiss();
					}
					@Override
					public void onNG(int errCode, String reason) {
						ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
						waiting.dismiss();
					}
				});
			}
		}).show();
	}
	
	public void doCancel(final String orderNo) {
		Utils.createDialog(mActivity, R.layout.dialog_confirm_cancel, null, new int[]{R.id.cancel, R.id.ok}, new Utils.OnDialogItemClickedListener(){
			@Override public void onClick(final Dialog dialog, View contentView, View clickedView) {
				dialog.dismiss();
				if(clickedView.getId() == R.id.cancel) return;
				final Dialog waiting = Utility.showWait(mActivity);
				Order.cancelOrder(orderNo, mActivity, new JsonInvoke.OnResultListener(){
					@Override
					public void onOK(JSONObject result, Object tag) {
						ToastEx.makeText(mActivity, "订单已取消！", Toast.LENGTH_SHORT).show();
						EventBus.getDefault().post(new OrderEvent());
						waiting.dismiss();
					}
					@Override
					public void onNG(int errCode, String reason) {
						ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
						waiting.dismiss();
					}
				});
			}
		}).show();
	}
	
	public void doIndemnity(String orderNo) {
		Intent intent = new Intent(mActivity, OrderCompensateActivity.class);
		intent.putExtra("orderNo", orderNo);
		// Marks the request as a compensation payment.
		intent.putExtra("reparation", true);
		startActivityForResult(intent, RequestCode_Pay);
	}
	
	/**
	 * Maps status codes 0 to 7 to display labels; a null, non-numeric or out-of-range status falls
	 * back to the default label.
	 */
	private String getStatus(String status) {
		String label = "未知状态";
		try {
			int value = Integer.valueOf(status);
			switch(value) {
			case 0: label = "待审核"; break;
			case 1: label = "待付款"; break;
			case 2: label = "待出库"; break;
			case 3: label = "待回库"; break;
			case 4: label = "待赔偿"; break;
			case 5: label = "待退款"; break;
			case 6: label = "已完成"; break;
			case 7: label = "已取消"; break;
			default: label = "未知状态"; break;
			}
		} catch (Exception ex) {
		}
		return label;
	}
	
	private void loadData() {
		// Paging is reset and the list cleared and redrawn before the request, so old rows vanish
		// at once. Load-more is re-enabled because an earlier last page may have turned it off.
		mPageIndex = 0;
		mOrders.clear();
		mAdapter.notifyDataSetChanged();
		mRefreshView.setAllowLoadmore(true);
		loadMore();
    }

	private void loadMore() {
		// The page number is advanced before the request and rolled back in onNG if it fails.
		Order.listOrder(mStatus, ++mPageIndex, mActivity, new JsonInvoke.OnResultListener(){
			@Override
			public void onOK(JSONObject result, Object tag) {
				try {
					int pageMax = result.getJSONObject("page").getInt("pageMax");
					// For example, with pageMax 3, load-more is turned off once page 3 has been
					// loaded.
					if(mPageIndex >= pageMax) mRefreshView.setAllowLoadmore(false);
					JSONArray data = result.getJSONArray("data");
					// If parsing fails partway, rows added before the failure stay, and the
					// completion calls below still run.
					for(int i = 0; i < data.length(); i++) mOrders.add(data.getJSONObject(i));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();
				LoadIndicator.hideLoading(mFragment);
				// Both finish calls run because either a refresh or a load-more gesture may have
				// started this request.
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
			}
			@Override
			public void onNG(int errCode, String reason) {
				// The requested page was not loaded, so step back
				--mPageIndex;
				// With nothing loaded, an error view with a retry that reloads from scratch
				// replaces the list; otherwise a toast keeps the rows already shown.
				if(mOrders.isEmpty()) {
					LoadIndicator.showNetError(mFragment, "当前没有任何订单！", new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							LoadIndicator.showLoading(mFragment);
							loadData();
						}});
					mRefreshView.loadmoreFinish(1);
					mRefreshView.refreshFinish(1);
				} else {
					ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
					LoadIndicator.hideLoading(mFragment);
					mRefreshView.loadmoreFinish(1);
					mRefreshView.refreshFinish(1);
				}
			}
		});
	}
}

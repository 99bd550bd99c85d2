/*
 * Shows one order, fetched from the server by the order number passed in the launching intent, and
 * offers only the actions its status permits. onCreate reads the number and calls loadData, whose
 * success callback fills the screen through showData and showProps. Cancel and delete go through a
 * confirmation dialog, while pay and compensation open child activities. Cancelling, or a
 * RESULT_OK from a child activity, reloads the order; deleting posts an OrderEvent and closes the
 * screen. mItems keeps the parsed lines so doGoods can hand them to the goods screen.
 */
package com.ixvabex.uprops.cart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.DateUtil;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.imageview.NetImageView;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Order;
import com.ixvabex.uprops.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class OrderDetailActivity extends BaseActivity {
	/**
	 * Shared by doPay and doIndemnity, so a RESULT_OK from either child activity triggers the same
	 * reload in onActivityResult.
	 */
	private final static int RequestCode_Pay = 100;
	private String mOrderNo = null;
	/**
	 * Refilled on every showProps call; doGoods passes it as a parcelable list, so it always
	 * reflects the last loaded order.
	 */
	private ArrayList<CartItem> mItems = new ArrayList<CartItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		x.view().inject(this);

		setTitle("订单详情", true);

		// Any exception here, such as missing extras, closes the screen before anything is loaded.
		try {
			this.mOrderNo = getIntent().getExtras().getString("orderNo");
			// The indicator shown here is hidden inside loadData's onOK callback.
			LoadIndicator.showLoading(this);
			loadData();
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RequestCode_Pay && resultCode == Activity.RESULT_OK) {
			LoadIndicator.showLoading(this);
			loadData();
		}
	}

	private void loadData() {
		// On success, a parse error is only printed and the indicator is still hidden afterwards.
		// On failure, the server's reason is toasted and the activity finishes.
		Order.orderDetail(mOrderNo, this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				try {
					showData(result.getJSONObject("data"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				LoadIndicator.hideLoading(OrderDetailActivity.this);
			}

			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(OrderDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void showData(JSONObject data) throws JSONException {
		Sketch.set_tv(this, R.id.code, data, "orderNo");
		Sketch.set_tv(this, R.id.name, data, "orderName");

		// getString throws JSONException when the key is absent; that propagates out of showData
		// to the catch in loadData's onOK.
		Sketch.set_tv(this, R.id.date, DateUtil.formatDateShort(DateUtil.toDate(data.getString("weddingTime"), "yyyy-MM-dd'T'HH:mm:ss")));
		Sketch.set_tv(this, R.id.area, data, "receAreaName");
		Sketch.set_tv(this, R.id.addr, data, "receAddress");
		Sketch.set_tv(this, R.id.people, data, "recePerson");
		Sketch.set_tv(this, R.id.tel, data, "receMobile");

		// Any receMode other than "SH" is treated as pickup, for both the label and the panel that
		// is shown.
		String mode = data.getString("receMode");
		Sketch.set_tv(this, R.id.delivery, mode.equals("SH") ? "送货" : "自提");

		if (mode.equals("SH")) {
			// 送货
			Sketch.set_visible(this, R.id.self_panel, false);
			Sketch.set_visible(this, R.id.home_panel, true);

			Sketch.set_tv(this, R.id.home_time, DateUtil.formatDateShort(DateUtil.toDate(data.getString("mailingTime"), "yyyy-MM-dd'T'HH:mm:ss")));
		} else {
			// 自提
			Sketch.set_visible(this, R.id.self_panel, true);
			Sketch.set_visible(this, R.id.home_panel, false);

			Sketch.set_tv(this, R.id.self_time, DateUtil.formatDateShort(DateUtil.toDate(data.getString("mailingTime"), "yyyy-MM-dd'T'HH:mm:ss")));
		}

		// Amounts are shown with two decimals and a 元 suffix, e.g. 12.5 becomes "12.50元".
		Sketch.set_tv(this, R.id.rent, String.format("%.2f元", data.getDouble("rent")));
		Sketch.set_tv(this, R.id.deposit, String.format("%.2f元", data.getDouble("deposit")));
		Sketch.set_tv(this, R.id.total, String.format("%.2f元", data.getDouble("totleFee")));

		// 0待审核,1待付款,2待出库,3待回库,4待赔偿,6归档
		boolean allowCancel = false;
		boolean allowDelete = false;
		boolean allowPay = false;
		boolean allowIndemnity = false;

		// status arrives as a string and is parsed to an int. A non-numeric value throws
		// NumberFormatException, which loadData's catch prints. Values outside 0 to 7 match no
		// case and leave all four buttons hidden.
		int status = Integer.parseInt(data.getString("status"));
		switch (status) {
		case 0:
			// 待审核
			allowCancel = true;
			break;

		case 1:
			// 待付款
			allowPay = allowCancel = true;
			break;

		case 2:
			// 待出库
			break;

		case 3:
			// 待回库
			break;

		case 4:
			// 待赔偿
			allowIndemnity = true;
			break;

		case 5:
			break;

		case 6:
			// 归档
			allowDelete = true;
			break;

		case 7:
			allowDelete = true;
			break;
		}

		// All four button visibilities are set again on every load, so a reload after cancelling
		// or paying hides actions the new status no longer allows.
		Sketch.set_visible(this, R.id.pay, allowPay);
		Sketch.set_visible(this, R.id.delete, allowDelete);
		Sketch.set_visible(this, R.id.cancel, allowCancel);
		Sketch.set_visible(this, R.id.indemnity, allowIndemnity);

		showProps(data.getJSONArray("items"));
	}

	private void showProps(JSONArray props) throws JSONException {
		LinearLayout ll = (LinearLayout) findViewById(R.id.items);
		// The thumbnail views and mItems are cleared first so that a reload does not duplicate
		// entries.
		ll.removeAllViews();
		// Thumbnails are square, a fifth of the screen width each, with 5dp margins on both sides.
		int width = Utility.screenWidth(this) / 5;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
		lp.leftMargin = lp.rightMargin = Utility.dip2px(this, 5);

		mItems.clear();
		for (int i = 0; i < props.length(); i++) {
			JSONObject prop = props.getJSONObject(i);

			// 无图片时不显示缩略图
			String img = "";
			// Only the first entry of itemImg is used. Items without an image get no thumbnail but
			// are still added to mItems with an empty image string.
			if (prop.has("itemImg") && !prop.isNull("itemImg")) {
				img = prop.getJSONArray("itemImg").getString(0);

				NetImageView niv = new NetImageView(this);
				niv.setImageResource(R.drawable.default_cart);
				niv.setImage(img);
				niv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ll.addView(niv);
				// The same lp object is applied to every thumbnail, after it has been added to the
				// layout.
				niv.setLayoutParams(lp);
			}

			CartItem item = new CartItem();
			item.name = prop.getString("title");
			item.rent = prop.getDouble("rent");
			item.price = prop.getDouble("price");
			item.amount = prop.getInt("amount");
			item.image = img;
			mItems.add(item);
		}
	}

	public void doConsult(View v) {
		Actions.call(this, "4000000000");
	}

	public void doGoods(View v) {
		Intent intent = new Intent(this, OrderPropsActivity.class);
		intent.putParcelableArrayListExtra("items", mItems);
		startActivity(intent);
	}

	public void doDelete(View v) {
		// Both buttons dismiss the dialog; any click other than the cancel button counts as
		// confirmation.
		Utils.createDialog(this, R.layout.dialog_confirm_cancel, null, new int[] { R.id.cancel, R.id.ok }, new Utils.OnDialogItemClickedListener() {
			@Override
			public void onClick(final Dialog dialog, View contentView, View clickedView) {
				dialog.dismiss();
				if (clickedView.getId() != R.id.cancel) {
					final Dialog waiting = Utility.showWait(OrderDetailActivity.this);
					Order.deleteOrder(mOrderNo, OrderDetailActivity.this, new JsonInvoke.OnResultListener() {
						@Override
						public void onOK(JSONObject result, Object tag) {
							ToastEx.makeText(OrderDetailActivity.this, "订单已删除！", Toast.LENGTH_SHORT).show();
							// Notifies EventBus subscribers that the order changed before this
							// screen closes.
							EventBus.getDefault().post(new OrderEvent());
							waiting.dismiss();
							finish();
						}

						@Override
						public void onNG(int errCode, String reason) {
							// On failure the screen stays open and the order is left as shown.
							ToastEx.makeText(OrderDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
							waiting.dismiss();
						}
					});
				}
			}
		}).show();
	}

	public void doCancel(View v) {
		Utils.createDialog(this, R.layout.dialog_confirm_cancel, null, new int[] { R.id.cancel, R.id.ok }, new Utils.OnDialogItemClickedListener() {
			@Override
			public void onClick(final Dialog dialog, View contentView, View clickedView) {
				dialog.dismiss();
				if (clickedView.getId() != R.id.cancel) {
					final Dialog waiting = Utility.showWait(OrderDetailActivity.this);
					Order.cancelOrder(mOrderNo, OrderDetailActivity.this, new JsonInvoke.OnResultListener() {
						@Override
						public void onOK(JSONObject result, Object tag) {
							ToastEx.makeText(OrderDetailActivity.this, "订单已取消！", Toast.LENGTH_SHORT).show();
							// Unlike delete, cancel keeps the screen open and reloads the order so
							// the status and buttons update.
							EventBus.getDefault().post(new OrderEvent());
							LoadIndicator.showLoading(OrderDetailActivity.this);
							loadData();
							waiting.dismiss();
						}

						@Override
						public void onNG(int errCode, String reason) {
							ToastEx.makeText(OrderDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
							waiting.dismiss();
						}
					});
				}
			}
		}).show();
	}

	public void doPay(View v) {
		Intent intent = new Intent(this, OrderPayActivity.class);
		intent.putExtra("orderNo", mOrderNo);
		startActivityForResult(intent, RequestCode_Pay);
	}

	public void doIndemnity(View v) {
		Intent intent = new Intent(this, OrderCompensateActivity.class);
		intent.putExtra("orderNo", mOrderNo);
		// Sends reparation=true along with the order number; reusing RequestCode_Pay means a
		// RESULT_OK return reloads this order.
		intent.putExtra("reparation", true); // 待赔偿
		startActivityForResult(intent, RequestCode_Pay);
	}
}

/*
 * Offers payment choices for one order; the order number and the reparation flag come from the
 * launching intent. doAlipay asks the server for a signed payment string and hands it to the
 * Alipay wrapper. On success, afterPay posts an OrderEvent and finishes with RESULT_OK.
 */
package com.ixvabex.uprops.cart;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.alipay.Alipay;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.Order;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.x;

public class OrderPayActivity extends BaseActivity {
	private String mOrderNo = null;
	private boolean mReparation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay);
		x.view().inject(this);
		setTitle("付款方式", true);
		try {
			// Without extras this throws and the activity finishes; the reparation flag defaults
			// to false.
			mOrderNo = getIntent().getExtras().getString("orderNo");
			mReparation = getIntent().getBooleanExtra("reparation", false);
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}
	
	private void afterPay() {
		// Posted before finishing so that open order lists reload.
		EventBus.getDefault().post(new OrderEvent());
		setResult(RESULT_OK);
		finish();
	}
	
	public void doUnipay(View v) {
		
	}
	
	public void doAlipay(View v) {
		// Pay type "02" for reparation, "01" for a regular order
		Order.alipay(mOrderNo, mReparation ? "02" : "01", this, new JsonInvoke.OnResultListener(){
			@Override
			public void onOK(JSONObject result, Object tag) {
				try {
					Alipay.pay(OrderPayActivity.this, result.getString("signStr"), new Alipay.AlipayListener(){
						@Override
						public void onResult(boolean bSuccess, String memo) {
							if(bSuccess) {
								// A null or empty memo is replaced by a default success text; the
								// failure branch does the same.
								String hint = memo == null || memo.length() < 1 ? "支付成功" : memo;
								ToastEx.makeText(OrderPayActivity.this, hint, Toast.LENGTH_SHORT).show();
								afterPay();
							} else {
								String hint = memo == null || memo.length() < 1 ? "支付失败" :  memo;
								ToastEx.makeText(OrderPayActivity.this, hint, Toast.LENGTH_LONG).show();
							}
						}
					});
				} catch (Exception ex) {
					// A response without signStr lands here and shows a failure toast.
					ex.printStackTrace();
					ToastEx.makeText(OrderPayActivity.this, "支付失败！", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(OrderPayActivity.this, reason, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

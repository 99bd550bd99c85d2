/*
 * Withdrawal form that shows the total assets passed by the caller under "asset" and sends the
 * entered amount unless it exceeds that total. A wait dialog covers the request. On success it
 * returns RESULT_OK so the caller reloads; on failure it stays open.
 */
package com.ixvabex.uprops.self;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * 提现
 */
public class WithdrawActivity extends BaseActivity {
    private double mAsset = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_withdraw);
        x.view().inject(this);
        setTitle("我的钱包", true);
        try {
            // Missing extras throw here and close the screen before anything is shown.
            mAsset = getIntent().getExtras().getDouble("asset");
            Sketch.set_tv(this, R.id.total, String.format("￥%.2f", mAsset));
        }catch(Exception ex){
            ex.printStackTrace();
            finish();
        }
    }

    @Event(R.id.btn_ok)
    private void onWithdraw(View v){
        // 0f is given as the fallback value for the entered amount.
        float value = Sketch.get_tvf(this, R.id.count, 0f);
        // Only the upper bound is checked. For example, with mAsset 50.00, entering 60 shows the
        // limit toast and nothing is sent.
        if (value > mAsset)
            ToastEx.makeText(this, String.format("您最多只能提现%.2f元！", mAsset), Toast.LENGTH_SHORT).show();
        else {
            final Dialog waiting = Utility.showWait(this);
            User.withdraw(value, this, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject result, Object tag) {
                    waiting.dismiss();
                    try {
                        ToastEx.makeText(WithdrawActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                        // RESULT_OK is what WalletActivity checks before reloading the assets.
                        setResult(RESULT_OK);
                        finish();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNG(int errCode, String reason) {
                    ToastEx.makeText(WithdrawActivity.this, reason, Toast.LENGTH_SHORT).show();
                    // On failure the dialog is dismissed so the user can try again.
                    waiting.dismiss();
                }
            });
        }
    }
}

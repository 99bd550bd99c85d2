/*
 * Runs an Alipay payment for a signed order string without blocking the caller, then reports the
 * result on the main thread. pay runs PayTask.payV2 on a new thread, reads resultStatus and memo
 * from the returned map, and posts both to the listener through a main-looper Handler, so onResult
 * may touch views.
 */
package com.ixvabex.uprops.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付：在后台线程调起支付，在主线程回调结果
 */
public class Alipay {
    private static final String STATUS_SUCCESS = "9000";

    public interface AlipayListener {
        void onResult(boolean bSuccess, String memo);
    }

    public static void pay(final Activity activity, final String signStr, final AlipayListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(signStr, true);
                // Success only when resultStatus equals STATUS_SUCCESS; an absent status is null
                // and counts as failure.
                final boolean success = STATUS_SUCCESS.equals(result.get("resultStatus"));
                final String memo = result.get("memo");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(success, memo);
                    }
                });
            }
        }).start();
    }
}

/*
 * Stand-in for the payment SDK's PayTask (a billing service that can't be had here): every
 * payment answers unpaid, unless a test's own call to setPaidForTest makes it answer paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether the next payments answer paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        boolean paid = paidForTest && orderInfo != null && !orderInfo.isEmpty();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "未支付");
        result.put("result", paid ? orderInfo : "");
        return result;
    }
}

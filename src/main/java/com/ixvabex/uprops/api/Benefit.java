/*
 * Issues discount GET requests: each method passes a fixed path to JsonInvoke.asyncInvoke, which
 * prefixes the server URL and reports parsed JSON or an error to the listener.
 */
package com.ixvabex.uprops.api;

import android.content.Context;

public class Benefit {

    public static void discountType(Context context, JsonInvoke.OnResultListener listener) {
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/discount/list", listener);
    }

    public static void discountProps(String id, int pageIndex, Context context, JsonInvoke.OnResultListener listener) {
        // The path is built unencoded with a page size of 10, so id 7 and page 2 give
        // /discount/items/7/2/10.
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/discount/items/" + id + "/" + pageIndex + "/10",
                listener);
    }

    public static void discountIndex(Context context, JsonInvoke.OnResultListener listener) {
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/index/discount", listener);
    }
}

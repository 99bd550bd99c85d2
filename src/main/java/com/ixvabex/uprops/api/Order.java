/*
 * Calls the cart, order, address and payment endpoints. GET methods append their encoded key/value
 * pairs to the path after a ?. POST methods instead pass the same encoded string as the request
 * body through the five-argument asyncInvoke, which prefixes the server URL. Replies arrive
 * through the listener after JsonInvoke's status check.
 */
package com.ixvabex.uprops.api;

import android.content.Context;

import org.json.JSONArray;

public class Order {

    /**
     * A null parentCode encodes as an empty value, giving /uc/address/area?code=. This is the only
     * method here that passes a tag, which comes back in onOK.
     */
    public static void areaList(String parentCode, Object tag, Context context, JsonInvoke.OnResultListener listener) {
        String keyValues = JsonInvoke.keyValues("code", parentCode);
        JsonInvoke.asyncInvoke(context, tag, JsonInvoke.HttpMethod.Get, "/uc/address/area?" + keyValues, listener);
    }

    public static void listCart(Context context, JsonInvoke.OnResultListener listener) {
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/cart", listener);
    }

    public static void addCart(String sid, int amount, int aid, boolean rent, Context context, JsonInvoke.OnResultListener listener) {
        // The rent flag picks type Z when true and S otherwise. The whole pair string becomes the
        // POST body, so sid s1, amount 2, aid 3 and rent true give sid=s1&amount=2&aid=3&type=Z.
        String keyValues = JsonInvoke.keyValues("sid", sid, "amount", amount, "aid", aid, "type", rent ? "Z" : "S");
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/cart/add", keyValues, listener);
    }

    public static void delCart(String sid, int aid, Context context, JsonInvoke.OnResultListener listener) {
        // Always sends type Z, whatever type the item was added with.
        String keyValues = JsonInvoke.keyValues("sid", sid, "aid", aid, "type", "Z");
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/cart/delItem", keyValues, listener);
    }

    public static void updateCart(String sid, int amount, int aid, Context context, JsonInvoke.OnResultListener listener) {
        // No type is sent here, unlike addCart and delCart.
        String keyValues = JsonInvoke.keyValues("sid", sid, "amount", amount, "aid", aid);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/cart/update", keyValues, listener);
    }

    public static void addOrder(JSONArray cartIds, String name, String weddingTime, String receMode, String mailingTime, String receArea, String receAreaName, String receAddress, String recePhone, String receMobile, String recePerson, Context context, JsonInvoke.OnResultListener listener) {
        // The cart id array is sent as its JSON text and then URL-encoded, so [1,2] becomes
        // items=%5B1%2C2%5D.
        String keyValues = JsonInvoke.keyValues("items", cartIds.toString(), "orderName", name, "weddingTime", weddingTime, "receMode", receMode, "mailingTime", mailingTime, "receArea", receArea, "receAreaName", receAreaName, "receAddress", receAddress, "recePhone", recePhone, "receMobile", receMobile, "recePerson", recePerson);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/order/add", keyValues, listener);
    }

    public static void listOrder(String status, int pageNum, Context context, JsonInvoke.OnResultListener listener) {
        // The page size is fixed at 10, and pageNum is passed through unchanged.
        String keyValues = JsonInvoke.keyValues("status", status, "pageNum", pageNum, "pageSize", 10);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/order/list?" + keyValues, listener);
    }

    public static void orderDetail(String orderNo, Context context, JsonInvoke.OnResultListener listener) {
        String keyValues = JsonInvoke.keyValues("orderNo", orderNo);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/order/detail?" + keyValues, listener);
    }

    public static void payBack(String orderNo, Context context, JsonInvoke.OnResultListener listener) {
        // The state value is fixed at 01 for every call.
        String keyValues = JsonInvoke.keyValues("orderNo", orderNo, "state", "01");
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/order/payback", keyValues, listener);
    }

    public static void cancelOrder(String orderNo, Context context, JsonInvoke.OnResultListener listener) {
        // The cancelCase value is fixed at 01, so callers cannot give a reason.
        String keyValues = JsonInvoke.keyValues("orderNo", orderNo, "cancelCase", "01");
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/order/cancel", keyValues, listener);
    }

    public static void deleteOrder(String orderNo, Context context, JsonInvoke.OnResultListener listener) {
        String keyValues = JsonInvoke.keyValues("orderNo", orderNo);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/order/del", keyValues, listener);
    }

    public static void compensateDetail(String orderNo, Context context, JsonInvoke.OnResultListener listener) {
        String keyValues = JsonInvoke.keyValues("orderNo", orderNo);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/order/compensate?" + keyValues, listener);
    }

    public static void alipay(String orderNo, String type, Context context, JsonInvoke.OnResultListener listener) {
        String keyValues = JsonInvoke.keyValues("orderNo", orderNo, "type", type, "payType", "ALIPAY");
        // Uses the pay server from the uprops.payServer system property instead of serverUrl, via
        // the overload that takes its own base URL. payType is fixed to ALIPAY.
        JsonInvoke.asyncInvoke(System.getProperty("uprops.payServer", "http://pay.api-host.example"), context, JsonInvoke.HttpMethod.Post, "/pay/toPay.json", keyValues, listener);
    }
}

/*
 * Calls the plan endpoints. Listing and detail are GETs with any id placed in the path, while
 * adding, deleting and updating plans or their items send encoded key/value pairs as a POST body
 * through JsonInvoke.asyncInvoke.
 */
package com.ixvabex.uprops.api;

import android.content.Context;

public class Plan {

    public static void planList(Context context, JsonInvoke.OnResultListener listener) {
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/programs", listener);
    }

    public static void addPlan(String title, String useTime, String address, String linkman, String phone, String tel, String remark, Context context, JsonInvoke.OnResultListener listener) {
        // Null fields become empty values rather than being left out, so the server always
        // receives all seven keys.
        String param = JsonInvoke.keyValues("title", title, "useTime", useTime, "address", address, "linkman", linkman, "phone", phone, "tel", tel, "remark", remark);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/program/add", param, listener);
    }

    public static void delPlan(String id, Context context, JsonInvoke.OnResultListener listener) {
        String keyValues = JsonInvoke.keyValues("id", id);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/program/del", keyValues, listener);
    }

    public static void delProps(int id, Context context, JsonInvoke.OnResultListener listener) {
        // The int id is converted to text, for example 5 gives the body id=5.
        String keyValues = JsonInvoke.keyValues("id", id);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/program/item/del", keyValues, listener);
    }

    public static void updatePlan(int id, int amount, Context context, JsonInvoke.OnResultListener listener) {
        String keyValues = JsonInvoke.keyValues("id", id, "amount", amount);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/program/item/update", keyValues, listener);
    }

    public static void planDetail(String id, Context context, JsonInvoke.OnResultListener listener) {
        // The id is concatenated into the path without encoding.
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, "/program/" + id, listener);
    }

    public static void addProps(String sid, String itemName, String itemImg, int amount, int aid, String programId, Context context, JsonInvoke.OnResultListener listener) {
        // The item name and image are sent under the keys name and itemImg, and amount and aid are
        // ints converted to text.
        String param = JsonInvoke.keyValues("sid", sid, "name", itemName, "itemImg", itemImg, "amount", amount, "aid", aid, "programId", programId);
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Post, "/program/item/add", param, listener);
    }
}

/*
 * Requests layout case categories, paged case lists and single case details through
 * JsonInvoke.asyncInvoke, and every response reaches the caller's OnResultListener.
 */
package com.ixvabex.uprops.api;

import android.content.Context;

import com.ixvabex.uprops.api.JsonInvoke.HttpMethod;
import com.ixvabex.uprops.api.JsonInvoke.OnResultListener;

public class Set {
	/** 排版案例分类 */
	public static void caseType(Context context, OnResultListener resultListener) {
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/example/types", resultListener);
	}
	
	/** 案例列表 */
	public static void caseList(int typeId, int pageNum, Context context, OnResultListener resultListener) {
		// Lists ten cases per page, with the same three keys as Props.allProps in a different
		// order.
		String args = JsonInvoke.keyValues("typeId", typeId, "pageNum", pageNum, "pageSize", 10);
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/example/list?" +args, resultListener);
	}
	
	/** 案例详情 */
	public static void caseDetail(String sid, Context context, OnResultListener resultListener) {
		String args = JsonInvoke.keyValues("sid", sid);
		// The case id is sent as sid through the Post overload, not in the path.
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/example/detail", args, resultListener);
	}
}

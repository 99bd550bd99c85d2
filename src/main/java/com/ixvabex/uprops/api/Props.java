/*
 * Wraps each home-page, catalog, listing, detail, price and search request in a static method that
 * hands a relative path and a JsonInvoke.HttpMethod to JsonInvoke.asyncInvoke, along with the
 * caller's Context and OnResultListener. Results arrive only through the listener; no method
 * returns data or keeps state. Get calls append their keyValues arguments to the path after '?',
 * while the one Post call passes them as a separate argument.
 */
package com.ixvabex.uprops.api;

import android.content.Context;

import com.ixvabex.uprops.api.JsonInvoke.HttpMethod;
import com.ixvabex.uprops.api.JsonInvoke.OnResultListener;

public class Props {
	
	/** 首页排版 */
	public static void homeIndex(Context context, OnResultListener resultListener) {
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/index/home", resultListener);
	}
	
	/** 首页定制 */
	public static void customIndex(Context context, OnResultListener resultListener) {
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/index/custom", resultListener);
	}
	
	/** 道具分类 */
	public static void allCatalogs(Context context, OnResultListener resultListener) {
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/types", resultListener);
	}
	
	/**
	 * 道具列表
	 * @param typeId 类别Id
	 * @param page 页数
	 */
	public static void allProps(int typeId, int page, Context context, OnResultListener resultListener) {
		// Page size is fixed at 10 here; keyValues takes names and values in alternating order.
		String args = JsonInvoke.keyValues("typeId", typeId, "pageSize", 10, "pageNum", page);
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/item/list?" +args, resultListener);
	}
	
	/**
	 * 道具详情
	 * @param id e.g. smf,sjf
	 * @param type e.g 1,2,3
	 */
	public static void propsDetail(String id, String type, Context context, OnResultListener resultListener) {
		// id and type become two path segments as given, e.g. id "smf" and type "1" give
		// "/item/smf/1".
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/item/"+id+"/"+type, resultListener);
	}

	/** 道具属性价格 */
	public static void getPrice(String id, String code, Context context, OnResultListener resultListener) {
		String args = JsonInvoke.keyValues("sid", id, "code", code);
		// Unlike the Get calls in this class, the arguments go through the asyncInvoke overload
		// that takes them separately instead of in the path.
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/item/attr", args, resultListener);
	}
	
	/**
	 * 道具搜索
	 * @param q 关键词
	 * @param page 页数
	 */
	public static void search(String q, int page, Context context, OnResultListener resultListener) {
		// Uses the same fixed page size of 10 as allProps, and the keyword q goes to keyValues
		// unchanged.
		String args = JsonInvoke.keyValues("q", q, "pageSize", 10, "pageNum", page);
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/search?" +args, resultListener);
	}
	
}

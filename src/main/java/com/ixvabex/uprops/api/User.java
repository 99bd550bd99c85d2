/*
 * Sends account, profile, sub-account and funds requests through JsonInvoke.asyncInvoke from
 * static methods that return nothing, so results reach the caller's OnResultListener. Methods with
 * parameters build an args string with JsonInvoke helpers, and the others send only a path. Per
 * their doc comments, register and password carry a verification code, and sendCode and
 * sendPwdCode request that code. login reads the device identifier itself through Utility.getImei,
 * while sendCode, register and sendPwdCode take it from the caller as uid.
 */
package com.ixvabex.uprops.api;

import android.content.Context;

import com.dylan.common.utils.Utility;
import com.ixvabex.uprops.api.JsonInvoke.HttpMethod;
import com.ixvabex.uprops.api.JsonInvoke.OnResultListener;

public class User {
	/**
	 * 发送注册验证码
	 * @param uid 手机唯一标识符
	 * @param username 手机号
	 */
	public static void sendCode(String uid, String username, Context context, OnResultListener resultListener) {
		String args = JsonInvoke.keyValues("uid", uid, "username", username);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/sendCode", args, resultListener);
	}
	
	/**
	 * 用户注册
	 * @param uid 手机唯一标识符
	 * @param username 手机号
	 * @param password 账号密码
	 * @param code 验证码
	 */
	public static void register(String uid, String username, String password, String code, Context context, OnResultListener resultListener) {
		String args = JsonInvoke.keyValues("uid", uid, "username", username, "password", password, "code", code);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/register", args, resultListener);
	}
	
	/**
	 * 用户登录
	 * @param username 手机号
	 * @param password 密码
	 */
	public static void login(String username, String password, Context context, OnResultListener resultListener) {
		// The uid is read from the device here rather than taken as a parameter, unlike sendCode
		// and register.
		String uid = Utility.getImei(context); // 手机唯一标识符
		String args = JsonInvoke.keyValues("uid", uid, "username", username, "password", password);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/login", args, resultListener);
	}
	
	/** 用户资料 */
	public static void userInfo(Context context, OnResultListener resultListener) {
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/uc/base/show", resultListener);
	}
	
	/**
	 * 更新资料
	 * @param img 头像
	 * @param email 电子邮件
	 * @param nickname 昵称
	 * @param qq qq号
	 */
	public static void updateInfo(String img, String email, String nickname, String qq, Context context, OnResultListener resultListener) {
		// Each non-null field adds one pair through addKeyValue, in the fixed order img, email,
		// nickname, qq. For example, only email and qq non-null gives two pairs, and all four null
		// sends args as "".
		String args = "";
		if (img != null) {
			args += JsonInvoke.addKeyValue("img", img);
		}
		if (email != null) {
			args += JsonInvoke.addKeyValue("email", email);
		}
		if (nickname != null) {
			args += JsonInvoke.addKeyValue("nickname", nickname);
		}
		if (qq != null) {
			args += JsonInvoke.addKeyValue("qq", qq);
		}
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/base/update", args, resultListener);
	}
	
	/**
	 * 更新资料
	 * @param k,v
	 */
	public static void updateInfo(String k, String v, Context context, OnResultListener resultListener) {
		// Sends one caller-chosen field name and value to the same endpoint as the four-field
		// overload, and k is not checked against those names here.
		String args = JsonInvoke.keyValues(k, v);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/base/update", args, resultListener);
	}
	
	/**
	 * 发送找回密码验证码
	 * @param uid 手机唯一标识符
	 * @param username 手机号
	 */
	public static void sendPwdCode(String uid, String username, Context context, OnResultListener resultListener) {
		String args = JsonInvoke.keyValues("uid", uid, "username", username);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/pwd/sendCode", args, resultListener);
	}
	
	/**
	 * 修改密码
	 * @param code 验证码
	 * @param newPassword 新密码
	 */
	public static void password(String code, String newPassword, Context context, OnResultListener resultListener) {
		// Only the code and the new password are sent, with no username or uid.
		String args = JsonInvoke.keyValues("code", code, "newPassword", newPassword);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/pwd/update", args, resultListener);
	}
	
	/** 附属账号 */
	public static void subAccounts(Context context, OnResultListener resultListener) {
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/uc/child/list", resultListener);
	}
	
	/**
	 * 添加附属账户
	 * @param childName 账户名
	 * @param password 密码
	 */
	public static void addSubAccount(String childName, String password, Context context, OnResultListener resultListener) {
		String args = JsonInvoke.keyValues("childName", childName, "password", password);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/child/add", args, resultListener);
	}
	
	/**
	 * 删除附属账户
	 * @param childName 账户名
	 */
	public static void delSubAccount(String childName, Context context, OnResultListener resultListener) {
		// The child name goes under the key username here, while addSubAccount sends it as
		// childName.
		String args = JsonInvoke.keyValues("username", childName);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/uc/child/del", args, resultListener);
	}
	
	/** 我的资金 */
	public static void myAssets(Context context, OnResultListener resultListener) {
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/fund", resultListener);
	}
	
	/** 详细记录 */
	public static void myBills(int pageNum, Context context, OnResultListener resultListener) {
		// Page size 10 is written into the path rather than a query, e.g. pageNum 3 requests
		// "/bill/10/3".
		JsonInvoke.asyncInvoke(context, HttpMethod.Get, "/bill/10/"+pageNum, resultListener);
	}
	
	/**
	 * 提现申请
	 * @param amount 提现额度
	 */
	public static void withdraw(float amount, Context context, OnResultListener resultListener) {
		// The amount is passed as cash with no range check here, so zero or negative values are
		// sent as given.
		String args = JsonInvoke.keyValues("cash", amount);
		JsonInvoke.asyncInvoke(context, HttpMethod.Post, "/fund/cash", args, resultListener);
	}
	
}

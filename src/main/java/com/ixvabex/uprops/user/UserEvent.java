/*
 * Carries why the user state changed and the token posted over EventBus; a blank token is stored
 * as null, so logout reads as null.
 */
package com.ixvabex.uprops.user;

import com.dylan.common.utils.StrUtil;

public class UserEvent {
	public enum EventReason {
		User, Info
	}

	private String mToken = null;
	private EventReason mReason = EventReason.User;

	public UserEvent(EventReason reason, String token) {
		mReason = reason;
		mToken = StrUtil.isBlank(token) ? null : token;
	}

	public EventReason getReason() { return mReason; }
	public Object getToken() { return mToken; }
}

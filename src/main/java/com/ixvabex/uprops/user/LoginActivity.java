/*
 * Keeps the app's login session in static fields shared by all callers, and restores it lazily
 * from preferences under the keys username, token and type whenever no token is held. afterLogin
 * is where every path that sets a session ends: it writes the fields back, posts a UserEvent and
 * answers any listener left by ensureLogin. As a screen, it sends the typed credentials through
 * User.login, or opens LogonActivity for a result and takes its username, token and level extras.
 * clean and logout undo this by blanking both the fields and the stored values.
 */
package com.ixvabex.uprops.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.MainActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;
import com.ixvabex.uprops.self.PasswordActivity;
import com.ixvabex.uprops.utils.Constant;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.x;

public class LoginActivity extends BaseActivity {
	/**
	 * Request code for the registration screen; onActivityResult only accepts results tagged with
	 * it.
	 */
	private static final int RequestCode_Logon = 100;

	/**
	 * The session is static, so it is shared across the process and outlives this activity; a null
	 * mToken is what triggers a reload from preferences.
	 */
	private static String mUsername = null;
	private static String mToken = null;
	private static int mLevel = 0;
	/**
	 * Callback waiting for the next successful login; afterLogin calls it once and then clears it.
	 */
	private static OnLoginListener mListener = null;
	public interface OnLoginListener {
		public void onLogin(String token);
	}
	
	/**
	 * Reloads from preferences only while no token is held; after clean the stored values are
	 * empty strings, which hasBlank rejects, so this returns false until a new login.
	 */
	public static boolean hasLogin(Context context) {
	    if (mToken == null) {
			String[] keys = {"username", "token", "type"};
	        String[] values = Utility.readPreference(context, keys);
	        if (!StrUtil.hasBlank(values[0], values[1])) {
	            mUsername = values[0];
	            mToken = values[1];
	            try {
	                // A missing or non-numeric stored level throws here and is swallowed, leaving
	                // mLevel at its previous value (0 at start or after clean).
	                mLevel = Integer.valueOf(values[2]);
	            } catch (Exception e) {
	            	
	            }
	            afterLogin(context);
	        }
	    }
	    
		return StrUtil.isNotBlank(mToken);
	}
	
	/**
	 * With a token held, the listener runs at once; otherwise it is stored first, so afterLogin
	 * can call it, whether reached from the stored preferences or later from a login finished on
	 * the screen opened below.
	 */
	public static void ensureLogin(Activity context, OnLoginListener listener) {
		try {
			if (!StrUtil.isBlank(mToken)) {
				if (listener != null)
					listener.onLogin(mToken);
			} else {
				mListener = listener;
				
				String[] keys = {"username", "token", "type"};
				String[] values = Utility.readPreference(context, keys);
				if (!StrUtil.hasBlank(values[0], values[1])) {
					mUsername = values[0];
					mToken = values[1];
					try {
						mLevel = Integer.valueOf(values[2]);
					} catch (Exception e) {
						
					}
					afterLogin(context);
				} else {
					Intent intent = new Intent(context, LoginActivity.class);
					// The login screen is not kept in the back stack once the user leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					context.startActivity(intent);
					context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Restores a stored session without opening any screen; the listener is dropped first so this
	 * cannot fire a callback left by an earlier ensureLogin.
	 */
	public static void loadToken(Context context) {
		try {
			mListener = null;

			String[] keys = {"username", "token", "type"};
			String[] values = Utility.readPreference(context, keys);
			if (!StrUtil.hasBlank(values[0], values[1])) {
				mUsername = values[0];
				mToken = values[1];
				try {
					mLevel = Integer.valueOf(values[2]);
				} catch (Exception e) {

				}
				afterLogin(context);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void logout(Activity context) {
		clean(context);
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * Same as logout but started for a result, so the caller hears back under requestCode.
	 */
	public static void logout(Activity context, int requestCode) {
		clean(context);
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivityForResult(intent, requestCode);
		context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	public static void clean(Activity context) {
		mToken = null;
		mUsername = null;
		mLevel = 0;
		
		String[] keys = {"username", "token", "type"};
		// Empty strings, not removal, mark the session as gone; every reader treats a blank
		// username or token as logged out.
		Utility.savePreference(context, keys, new String[] {"", "", ""});

		// A null token in the event tells subscribers the user is logged out.
		EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.User, null));
	}
	
	/**
	 * Writes the fields back so a fresh login survives restarts, storing the level as text (2
	 * becomes "2") for the later Integer.valueOf, then posts the token to EventBus subscribers.
	 */
	private static void afterLogin(Context context) {
		String[] keys = {"username", "token", "type"};
		Utility.savePreference(context, keys, new String[] {mUsername, mToken, String.valueOf(mLevel)});
		EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.User, mToken));
		// Cleared after the call so each ensureLogin request is answered once.
		if (mListener != null) {
			mListener.onLogin(mToken);
			mListener = null;
		}
	}
	
	/**
	 * Same lazy restore as hasLogin; returns null when nothing usable is stored.
	 */
	public static final String getUserToken(Context context) {
	    if (mToken == null) {
			String[] keys = {"username", "token", "type"};
	        String[] values = Utility.readPreference(context, keys);
	        if (!StrUtil.hasBlank(values[0], values[1])) {
	        	mUsername = values[0];
	            mToken = values[1];
	            try {
	                mLevel = Integer.valueOf(values[2]);
	            } catch (Exception e) {
	            	
	            }
	            afterLogin(context);
	        }
	    }
	    
		return mToken;
	}

	public static final String getUsername(Context context) {
	    if (mToken == null) {
			String[] keys = {"username", "token", "type"};
	        String[] values = Utility.readPreference(context, keys);
	        if (!StrUtil.hasBlank(values[0], values[1])) {
	        	mUsername = values[0];
	            mToken = values[1];
	            try {
	                mLevel = Integer.valueOf(values[2]);
	            } catch (Exception e) {
	            	
	            }
	            afterLogin(context);
	        }
	    }
	    
		return mUsername;
	}

	/**
	 * Returns 0 when no session exists, or the previous value when the stored level could not be
	 * parsed.
	 */
	public static final int getLevel(Context context) {
	    if (mToken == null) {
			String[] keys = {"username", "token", "type"};
	        String[] values = Utility.readPreference(context, keys);
	        if (!StrUtil.hasBlank(values[0], values[1])) {
	        	mUsername = values[0];
	            mToken = values[1];
	            try {
	                mLevel = Integer.valueOf(values[2]);
	            } catch (Exception e) {
	            	
	            }
	            afterLogin(context);
	        }
	    }
	    
		return mLevel;
	}

	public static float depositMultiple() {
		return Constant.depositMultiple;
	}

	public static float getDiscount(Context context) {
	    if (mToken == null) {
			String[] keys = {"username", "token", "type"};
	        String[] values = Utility.readPreference(context, keys);
	        if (!StrUtil.hasBlank(values[0], values[1])) {
	        	mUsername = values[0];
	            mToken = values[1];
	            try {
	                mLevel = Integer.valueOf(values[2]);
	            } catch (Exception e) {
	            	
	            }
	            afterLogin(context);
	        }
	    }
	    
		float ret = 1;
		// Level maps to a price factor: 1 gives 0.8, 2 gives 0.7, 3 to 5 give 0.6; any other
		// value, including 0 with no session, keeps 1.
		switch (mLevel) {
		case 1:	ret = 0.8f;	break;
		case 2:	ret = 0.7f;	break;
		case 3:
		case 4:
		case 5:	ret = 0.6f;	break;
		}
		
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_login, R.layout.layout_titlebar_user);
		setTitle("用户登录", true);

		x.view().inject(this);
		
	    TextView passwordEdt = (TextView)findViewById(R.id.password);
		passwordEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done on the password keyboard submits like the login button; returning
				// false leaves the keyboard's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					doLogin(v);

				return false;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result with extras is used; the new account's username, token and
		// level become the session, which afterLogin saves and announces before this screen
		// closes.
		if (requestCode == RequestCode_Logon && resultCode == RESULT_OK && data != null) {
			mUsername = data.getStringExtra("username");
			mToken = data.getStringExtra("token");
			mLevel = data.getIntExtra("level", 0);
			afterLogin(this);
			finish();
		}
	}
	
	public void doLogin(View view) {
		final String username = Sketch.get_tv(this, R.id.username);
	    String password = Sketch.get_tv(this, R.id.password);

	    // Only the username is required here; the password is sent as typed.
	    if (StrUtil.isBlank(username)) {
	    	ToastEx.makeText(this, "请输入用户名！", Toast.LENGTH_SHORT).show();
	    	return;
	    }

	    final Dialog waiting = Utility.showWait(this);
		User.login(username, password, this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject json, Object tag) {
				try {
					// The response holds token and level inside a data object; a missing key
					// throws and is printed, and the screen still closes below.
					JSONObject data = json.getJSONObject("data");
					mToken = data.getString("token");
					mLevel = data.getInt("level");
					mUsername = username;
					afterLogin(LoginActivity.this);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				finish();
				waiting.dismiss();
			}

			@Override
			public void onNG(int errCode, String reason) {
				// The server's English reason for a bad phone or password is replaced by a
				// localized message; any other reason, null included, is shown as given.
				if (reason != null && reason.equals("phone or password error"))
					ToastEx.makeText(LoginActivity.this, "用户名或者密码错误！", Toast.LENGTH_SHORT).show();
				else
					ToastEx.makeText(LoginActivity.this, reason, Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}
	
	public void doLogon(View view) {
		Actions.startActivityForResult(this, RequestCode_Logon, LogonActivity.class);
	}

	/**
	 * Enters the main screen without a session and closes the login screen.
	 */
	public void doGuest(View view) {
		Actions.startActivity(this, MainActivity.class);
		finish();
	}
	
	public void doForgot(View view) {
		Actions.startActivity(this, PasswordActivity.class);
	}
}

/*
 * Registers a new account by phone number: doSend asks for an SMS code and starts a resend
 * countdown on the send button, and doLogon submits phone, password and code. Both requests carry
 * the same random id created with the activity. On success the token from the response goes back
 * to the caller as a RESULT_OK intent with username, token and level 0, which
 * LoginActivity.onActivityResult turns into a session.
 */
package com.ixvabex.uprops.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;

import java.util.UUID;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LogonActivity extends BaseActivity {
	/**
	 * Created once per activity instance and passed to both sendCode and register.
	 */
	private String mUuid = UUID.randomUUID().toString();
	/**
	 * The send button, filled by x.view().inject in onCreate; doSend and the countdown use it, so
	 * injection must run first.
	 */
	@ViewInject(R.id.send) private TextView mCountdown = null;
	private Handler mCountdownHandler = new Handler();
	/**
	 * Seconds left before a resend; reset to 30 on each successful send.
	 */
	private int mCountdownNumber = 30;

	/**
	 * Returns an empty string for any context.
	 */
	public static final String getUserId(Context context) {
		return "";
	}

	public static final String getUserToken(Context context) {
		return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_logon, R.layout.layout_titlebar_user);
		setTitle("用户注册", true);

		x.view().inject(this);
	}
	
	public void doSend(View view) {
		final String username = Sketch.get_tv(this, R.id.username);

	    if (StrUtil.isBlank(username)) {
	    	ToastEx.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
	    	return;
	    }

	    final Dialog waiting = Utility.showWait(this);
		User.sendCode(mUuid, username, this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject json, Object tag) {
				ToastEx.makeText(LogonActivity.this, "验证码已发送，请查收短信！", Toast.LENGTH_SHORT).show();
				waiting.dismiss();
				// The button is disabled before counting starts so no second send can run during
				// the countdown; the first tick comes after 10 ms.
				mCountdownNumber = 30;
				mCountdown.setEnabled(false);
				mCountdownHandler.postDelayed(mCountdownRunnable, 10);
			}

			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(LogonActivity.this, reason, Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}
	
	// Ticks the resend countdown once a second until the button is enabled again
	private Runnable mCountdownRunnable = new Runnable(){
        @Override
        public void run() {
        	try {
    			// Trace: from 30, the first tick shows 29 and each later tick shows one less; the
    			// tick that shows 0 posts once more, the count reaches -1, and the text resets and
    			// the button is enabled about 30 seconds after the send.
    			mCountdownNumber--;
    			if (mCountdownNumber < 0) {
    				mCountdown.setText("发送验证码");
    				mCountdown.setEnabled(true);
    			} else {
                    mCountdown.setText("重新获取" + mCountdownNumber);
                    mCountdownHandler.postDelayed(this, 1000);
    			}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
    };

	public void doLogon(View view) {
		final String username = Sketch.get_tv(this, R.id.username);
		final String password = Sketch.get_tv(this, R.id.password);
		final String authocode = Sketch.get_tv(this, R.id.authocode);

		// All three fields must be filled; they are checked in order and only the first blank one
		// is reported.
		if (StrUtil.isBlank(username)) {
	    	ToastEx.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
	    	return;
	    }

		if (StrUtil.isBlank(password)) {
	    	ToastEx.makeText(this, "请设置密码！", Toast.LENGTH_SHORT).show();
	    	return;
	    }

		if (StrUtil.isBlank(authocode)) {
	    	ToastEx.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
	    	return;
	    }

	    final Dialog waiting = Utility.showWait(this);
		User.register(mUuid, username, password, authocode, this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject json, Object tag) {
				try {
					// Unlike login, the registration response carries the token as the plain
					// string in data.
					String token = json.getString("data");

					afterLogon(username, token);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				waiting.dismiss();
			}

			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(LogonActivity.this, reason, Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}

	/**
	 * Shows a toast sized to 70 percent of the screen width (a 1080-pixel-wide screen gives 756),
	 * then returns the new session to the caller with level 0 and closes.
	 */
	private void afterLogon(final String username, final String token) {
		ToastEx.makeToast(this, R.layout.toast_after_logon, Toast.LENGTH_SHORT, new ToastEx.SetupContentViewListener() {
			@Override
			public void setupContentView(View contentView) {
				View container = contentView.findViewById(R.id.container);
				ViewGroup.LayoutParams lp = container.getLayoutParams();
				lp.width = (int)(Utility.getScreenWidth(LogonActivity.this) * 0.7);
				container.requestLayout();
			}
		}).show();
		try {
			Intent intent = new Intent();
			intent.putExtra("username", username);
			intent.putExtra("token", token);
			intent.putExtra("level", 0);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Dialog form of the same hand-off with an explicit level: cancel returns the session and
	 * closes the screen, while ok only dismisses the dialog and leaves the user here.
	 */
	private void afterLogonWithDialog(final String username, final String token, final int level) {
		View content = LayoutInflater.from(this).inflate(R.layout.dialog_after_logon, null);
		final Dialog dialog = new Dialog(this, R.style.CenterDialog);
		
		content.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					Intent intent = new Intent();
					intent.putExtra("username", username);
					intent.putExtra("token", token);
					intent.putExtra("level", level);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		content.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setTitle(null);
		dialog.setCancelable(true);
		dialog.setContentView(content);
		dialog.show();
	}
}

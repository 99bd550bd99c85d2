/*
 * Changes the account password using an SMS code: doSend asks for a code for the entered mobile
 * number, tagged with a UUID made once per activity instance, and on success starts a 30-second
 * countdown during which the send button stays disabled. doSubmit checks the fields in a fixed
 * order and sends the code and new password. Each field has an error label and an underline that
 * show and turn red when a check fails, and go back to hidden and gray as soon as that field's
 * text changes. After a successful change the session is logged out and the page closes.
 */
package com.ixvabex.uprops.self;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Observers;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;
import com.ixvabex.uprops.user.LoginActivity;

import java.util.UUID;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 修改密码页面
 */
public class PasswordActivity extends BaseActivity {
	/**
	 * The send button also serves as the countdown label.
	 */
	@ViewInject(R.id.send)
	private TextView mCountdown = null;
	// 验证码未失效前，不可重新获取短信验证码
	private Handler mCountdownHandler = new Handler();
	/**
	 * Counted down by mCountdownRunnable and reset to 30 after each code that sends successfully.
	 */
	private int mCountdownNumber = 30;

	// 生成唯一码，获取短信验证码时传给接口
	private String mUuid = UUID.randomUUID().toString();

	/**
	 * Decrements before it displays, so from 30 the first tick shows 29; it reschedules every
	 * second while the count is 0 or more, showing 29 down to 0, and at -1, about 30 seconds in,
	 * it restores the label and enables the button again.
	 */
	private Runnable mCountdownRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				--mCountdownNumber;
				if (mCountdownNumber < 0) {
					mCountdown.setText("发送验证码");
					mCountdown.setEnabled(true);
				} else {
					mCountdown.setText("重新获取" + mCountdownNumber);
					mCountdownHandler.postDelayed(this, 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 手机号码输入框
	@ViewInject(R.id.mobile)
	private EditText mMobile = null;
	// 验证码输入框
	@ViewInject(R.id.code)
	private EditText mCode = null;
	// 新密码输入框
	@ViewInject(R.id.newpwd)
	private EditText mNewPwd = null;
	// 确认新密码输入框
	@ViewInject(R.id.repwd)
	private EditText mRepwd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_password);
		x.view().inject(this);
		setTitle("更改密码", true);

		try {
			// When the account page passes a non-blank mobile number, the field is filled in and
			// locked so the code goes to that number.
			String mobile = getIntent().getStringExtra("mobile");
			if (StrUtil.isNotBlank(mobile)) {
				Sketch.set_tv(this, R.id.mobile, mobile);
				findViewById(R.id.mobile).setEnabled(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// All four error labels start hidden; a label only shows after a failed check.
		Sketch.set_visible(this, R.id.code_err, false);
		Sketch.set_visible(this, R.id.newpwd_err, false);
		Sketch.set_visible(this, R.id.repwd_err, false);
		Sketch.set_visible(this, R.id.mobile_err, false);

		// Each watcher clears only its own field's error label and underline, so fixing one field
		// leaves the others' errors in place.
		Observers.observeTv(this, R.id.mobile, new Observers.OnTextChangedListener() {
			@Override
			public void afterTextChanged(Editable s) {
				Sketch.set_visible(PasswordActivity.this, R.id.mobile_err, false);
				findViewById(R.id.mobile_line).setBackgroundColor(Color.GRAY);
			}
		});
		Observers.observeTv(this, R.id.code, new Observers.OnTextChangedListener() {
			@Override
			public void afterTextChanged(Editable s) {
				Sketch.set_visible(PasswordActivity.this, R.id.code_err, false);
				findViewById(R.id.code_line).setBackgroundColor(Color.GRAY);
			}
		});
		Observers.observeTv(this, R.id.newpwd, new Observers.OnTextChangedListener() {
			@Override
			public void afterTextChanged(Editable s) {
				Sketch.set_visible(PasswordActivity.this, R.id.newpwd_err, false);
				findViewById(R.id.newpwd_line).setBackgroundColor(Color.GRAY);
			}
		});
		Observers.observeTv(this, R.id.repwd, new Observers.OnTextChangedListener() {
			@Override
			public void afterTextChanged(Editable s) {
				Sketch.set_visible(PasswordActivity.this, R.id.repwd_err, false);
				findViewById(R.id.repwd_line).setBackgroundColor(Color.GRAY);
			}
		});
	}

	/**
	 * 发送验证码按钮事件
	 * @param v View
	 */
	public void doSend(View v) {
		// Only a blank number is refused here; its format is not checked.
		String mobile = mMobile.getText().toString();
		if(StrUtil.isBlank(mobile)){
			Sketch.set_visible(this, R.id.mobile_err, true);
			Sketch.set_tv(this, R.id.mobile_err, "请输入手机号");
			findViewById(R.id.mobile_line).setBackgroundColor(Color.RED);
			mMobile.requestFocus();
		}else {
			//发送验证码
			final Dialog waiting = Utility.showWait(this);
			User.sendPwdCode(mUuid, mobile, this, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result, Object tag) {
					ToastEx.makeText(PasswordActivity.this, "验证码已发送，请查收短信！", Toast.LENGTH_SHORT).show();
					waiting.dismiss();

					// 启动重新获取验证码计时器
					mCountdownNumber = 30;
					mCountdown.setEnabled(false);
					// The short 10 ms delay makes the first countdown tick appear almost at once.
					mCountdownHandler.postDelayed(mCountdownRunnable, 10);
				}

				@Override
				public void onNG(int errCode, String reason) {
					ToastEx.makeText(PasswordActivity.this, reason, Toast.LENGTH_SHORT).show();
					waiting.dismiss();
				}
			});
		}
	}

	public void doShowNew(View v) {
		// The toggle compares the exact flag combination, so any other input type, including the
		// one from the layout, counts as hidden and the first tap reveals the text.
		if (mNewPwd.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
			mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	public void doShowRe(View v) {
		if (mRepwd.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
			mRepwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			mRepwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	/**
	 * 更改密码
	 * @param v View
	 */
	public void doSubmit(View v) {
		String mobile = mMobile.getText().toString();
		String newpwd = mNewPwd.getText().toString();
		String repwd = mRepwd.getText().toString();

		String code = Sketch.get_tv(this, R.id.code);

		// Checks run in order (mobile, code, new password, match), and only the first failing
		// field shows its error and takes focus.
		if(StrUtil.isBlank(mobile)) {
			Sketch.set_visible(this, R.id.mobile_err, true);
			Sketch.set_tv(this, R.id.mobile_err, "请输入手机号");
			findViewById(R.id.mobile_line).setBackgroundColor(Color.RED);
			mMobile.requestFocus();
		} else if (StrUtil.isBlank(code)) {
			Sketch.set_visible(this, R.id.code_err, true);
			Sketch.set_tv(this, R.id.code_err, "请输入验证码");
			findViewById(R.id.code_line).setBackgroundColor(Color.RED);
			mCode.requestFocus();
		} else if (StrUtil.isBlank(newpwd)) {
			Sketch.set_visible(this, R.id.newpwd_err, true);
			Sketch.set_tv(this, R.id.newpwd_err, "请输入密码");
			findViewById(R.id.newpwd_line).setBackgroundColor(Color.RED);
			mNewPwd.requestFocus();
		} else if (!newpwd.equals(repwd)) {
			Sketch.set_visible(this, R.id.repwd_err, true);
			Sketch.set_tv(this, R.id.repwd_err, "密码输入不一致");
			findViewById(R.id.repwd_line).setBackgroundColor(Color.RED);
			mRepwd.requestFocus();
		} else {
			// The mobile check has passed at this point, so only the other three fields' errors
			// need clearing before the request.
			Sketch.set_visible(this, R.id.code_err, false);
			Sketch.set_visible(this, R.id.newpwd_err, false);
			Sketch.set_visible(this, R.id.repwd_err, false);
			findViewById(R.id.code_line).setBackgroundColor(Color.GRAY);
			findViewById(R.id.newpwd_line).setBackgroundColor(Color.GRAY);
			findViewById(R.id.repwd_line).setBackgroundColor(Color.GRAY);

			//提交修改
			Utility.hideSoftKeyboard(this);
			// Only the code and the new password go into this call.
			User.password(code, newpwd, this, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result, Object tag) {
					afterModify();
				}
				@Override
				public void onNG(int errCode, String reason) {
					ToastEx.makeText(PasswordActivity.this, reason, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void afterModify() {
		ToastEx.makeToast(this, R.layout.toast_ok, Toast.LENGTH_SHORT, new ToastEx.SetupContentViewListener() {
			@Override
			public void setupContentView(View contentView) {
				View container = contentView.findViewById(R.id.container);
				ViewGroup.LayoutParams lp = container.getLayoutParams();
				// The toast container is set to 70% of the screen width, for example 756 pixels on
				// a 1080-pixel-wide screen.
				lp.width = (int) (Utility.getScreenWidth(PasswordActivity.this) * 0.7);
				container.requestLayout();

				Sketch.set_tv(contentView, R.id.tips, "你的密码修改成功！");
			}
		}).show();
		// Logs out right after the success toast and closes the page, so the old session ends once
		// the password changes.
		LoginActivity.logout(this);
		finish();
	}
}

/*
 * Edits a single profile field. The caller supplies title, hint, current value, server key and
 * type as intent extras. On confirm the trimmed text is validated and sent with the key to
 * User.updateInfo. Success returns RESULT_OK and closes the screen.
 */
package com.ixvabex.uprops.self;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dylan.common.utils.StrUtil;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UpdateActivity  extends BaseActivity {
	/**
	 * These are compared with the parsed "type" extra. Only the email type adds a validation step.
	 */
	public static final int UpdateType_Email 	= 1;
	public static final int UpdateType_Qq 		= 2;
	public static final int UpdateType_Nickname = 3;
	
	@ViewInject(R.id.text)
	private EditText mText = null;
	
	private String mUpdateKey = null;
	private int mUpdateType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_self_update);
		x.view().inject(this);

		try{
			// Missing extras make getExtras() or the parse below throw, which closes the activity.
			String title = this.getIntent().getExtras().getString("title");
			String hint  = this.getIntent().getExtras().getString("hint");
			String value = this.getIntent().getStringExtra("value");
			mUpdateKey  = this.getIntent().getExtras().getString("key");
			
			setTitle(title, true, "确认修改");
			mText.setHint(hint);
			mText.setText(value);
			
			// The type arrives as a string, e.g. "1" gives UpdateType_Email. A non-numeric value
			// throws and finishes.
			mUpdateType  = Integer.valueOf(this.getIntent().getExtras().getString("type"));
		}catch(Exception ex){
			ex.printStackTrace();
			finish();
		}
	}

	@Override
	public void doRight(View v) {
		final String text = mText.getText().toString().trim();
		
		// Checks run in order: the blank check first, then the email format check for the email
		// type only.
		if ( StrUtil.isBlank(text) )
			ToastEx.makeText(this, "内容不能为空！", Toast.LENGTH_SHORT).show();
		else if ( mUpdateType==UpdateType_Email && !Utility.isEmail(text) )
			ToastEx.makeText(this, "请输入正确的电子邮箱地址！", Toast.LENGTH_SHORT).show();
		else{
			final Dialog waiting = Utility.showWait(UpdateActivity.this);
			User.updateInfo(mUpdateKey, text, this, new JsonInvoke.OnResultListener(){
				@Override
				public void onOK(JSONObject result, Object tag) {
					ToastEx.makeText(UpdateActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
					waiting.dismiss();
					
					// Lets the caller tell a saved change from a back press. Failure keeps the
					// screen open for another try.
					setResult(Activity.RESULT_OK);
					finish();
				}

				@Override
				public void onNG(int errCode, String reason) {
					ToastEx.makeText(UpdateActivity.this, reason, Toast.LENGTH_SHORT).show();
					waiting.dismiss();
				}
			});
		}
	}
}

/*
 * Shows the signed-in user's account details, reloading them from the server on every resume and
 * filling in the avatar, nickname, email, QQ and membership grade. Changing the avatar runs as a
 * chain of activity results: the user picks from the gallery or takes a photo into a fixed
 * external file, the image is cropped to 256 by 256, then it is compressed and uploaded on a
 * background task, and the value the server returns is sent to the profile update call. The loaded
 * fields mNickname, mEmail, mQq and mMobile become the starting values for the edit and password
 * screens, so they stay empty until a load succeeds. A failed load sends the user to login, and
 * mReturnedFromLogin decides whether a later failure closes this page instead.
 */
package com.ixvabex.uprops.self;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dylan.common.sketch.Actions;
import com.dylan.common.sketch.Sketch;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseActivity;
import com.ixvabex.uprops.R;
import com.ixvabex.uprops.api.JsonInvoke;
import com.ixvabex.uprops.api.User;
import com.ixvabex.uprops.user.LoginActivity;
import com.ixvabex.uprops.user.UserEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * 个人信息页面
 */
public class AccountDetailActivity extends BaseActivity {
	/**
	 * Shared by the password screen and by the logout-to-login path in loadData, so any result
	 * with this code marks the page as having returned from login.
	 */
	private static final int REQUEST_LOGIN = 100;
	/**
	 * 请求码-选择图片
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	/**
	 * 请求码-拍照
	 */
	private static final int REQUEST_TAKE_PHOTO = 2;
	/**
	 * 请求码-裁剪并保存图片
	 */
	private static final int REQUEST_SAVE_IMAGE = 3;
	/**
	 * 用户修改信息
	 */
	private static final int REQUEST_UPDATE = 101;


	/**
	 * Once set, a failed loadData finishes this page instead of calling logout again, so the user
	 * is not sent back to login a second time.
	 */
	private boolean mReturnedFromLogin = false;
	private String mNickname = "";
	private String mEmail = "";
	private String mQq = "";
	private String mMobile = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_detail);
		setTitle("账户管理", true);
		x.view().inject(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including returns from the edit screens, so changes made there
		// appear without extra code here.
		LoadIndicator.showLoading(this);
		loadData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked before the result code, so a cancelled login also counts as a return from login.
		if (requestCode == REQUEST_LOGIN) {
			mReturnedFromLogin = true;
		}
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_PICK_IMAGE && data != null) {
				Uri selectedImage = data.getData();
				zoomPhoto(selectedImage);
			} else if (requestCode == REQUEST_TAKE_PHOTO) {
				// The same path takePhoto passed as EXTRA_OUTPUT; the camera writes the picture
				// there and does not return it in data.
				File tempFile = new File(Environment.getExternalStorageDirectory(), "image.jpg");
				if (tempFile.exists()) {
					zoomPhoto(Uri.fromFile(tempFile));
				}
			} else if (requestCode == REQUEST_SAVE_IMAGE && data != null) {
				// The crop was asked for return-data, so the cropped bitmap arrives in the intent
				// extras rather than as a file.
				saveImage(data);
			} else if (requestCode == REQUEST_UPDATE) {
				// Tells other EventBus subscribers that profile info changed; this page refreshes
				// itself through onResume.
				EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
			}
		}
	}

	/**
	 * 选择图片
	 */
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	/**
	 * Asks a crop activity for a square crop (aspect 1:1) scaled to 256 by 256 and returned inline
	 * under the extra "data", which saveImage reads back.
	 */
	private void zoomPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_SAVE_IMAGE);
	}

	/**
	 * Does nothing if the crop result has no "data" extra. The dialog opens in onPreExecute on the
	 * UI thread, doInBackground compresses the bitmap to PNG off the UI thread (PNG is lossless,
	 * so the 60 quality hint has no effect), and onPostExecute starts the upload back on the UI
	 * thread.
	 */
	private void saveImage(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null && extras.containsKey("data")) {
			Bitmap photo = extras.getParcelable("data");

			new AsyncTask<Bitmap, Void, byte[]>() {
				private Dialog mWaiting = null;
				// Holds the bitmap so the upload callback can show that same image in the avatar
				// view once the server accepts it.
				private Bitmap mPhoto = null;

				@Override
				protected void onPreExecute() {
					mWaiting = Utility.showWait(AccountDetailActivity.this, "正在上传头像...");
				}

				@Override
				protected byte[] doInBackground(Bitmap... params) {
					mPhoto = params[0];
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					mPhoto.compress(Bitmap.CompressFormat.PNG, 60, stream);
					return stream.toByteArray();
				}

				@Override
				protected void onPostExecute(byte[] result) {
					JsonInvoke.uploadImage(AccountDetailActivity.this, result, null, new JsonInvoke.OnResultListener() {
						@Override
						public void onOK(JSONObject result, Object tag) {
							try {
								// The upload reply's "data" string is the value handed to
								// updateAvatar; the avatar view is set locally before the profile
								// is updated.
								String data = result.getString("data");
								Sketch.set_iv((ImageView) findViewById(R.id.avatar), mPhoto);

								// The waiting dialog is dismissed on all three outcomes: success,
								// a parse exception and an upload failure.
								mWaiting.dismiss();

								updateAvatar(data);
							} catch (Exception ex) {
								ex.printStackTrace();
								mWaiting.dismiss();
							}
						}

						@Override
						public void onNG(int errCode, String reason) {
							ToastEx.makeText(AccountDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
							mWaiting.dismiss();
						}
					});
				}
			}.execute(photo);
		}
	}

	/**
	 * Sends img as the first argument of the profile update with null for the other three, then
	 * posts a UserEvent on success so subscribers reload user info.
	 */
	private void updateAvatar(String img) {
		final Dialog waiting = Utility.showWait(AccountDetailActivity.this, "正在修改信息...");
		User.updateInfo(img, null, null, null, AccountDetailActivity.this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				ToastEx.makeText(AccountDetailActivity.this, "修改头像成功！", Toast.LENGTH_SHORT).show();
				waiting.dismiss();

				EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
			}

			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(AccountDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}

	/**
	 * Builds a bottom dialog with album, camera and cancel buttons; each button dismisses the
	 * dialog before starting its action.
	 */
	@Event(R.id.avatar)
	private void onAvatar(View v) {
		final Dialog dialog = new Dialog(this, R.style.BottomDialog);
		dialog.setContentView(R.layout.dialog_choice_image);
		dialog.setCancelable(true);
		dialog.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				pickImage();
			}
		});
		dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				takePhoto();
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// Offsets the window down by the full screen height so it sits against the bottom edge.
		wl.y = Utility.getScreenHeight(this);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		window.setWindowAnimations(R.style.DialogBottomAnimate);

		// The changed layout attributes are applied before show so the dialog opens already at the
		// bottom and full width.
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}

	/**
	 * Fields that may be null in the reply become "", but "img", "level" and "type" are read
	 * without that guard; if one is missing, the exception skips the remaining view updates, and
	 * hideLoading still runs because it comes after the try block.
	 */
	private void loadData() {
		User.userInfo(this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				try {
					JSONObject data = result.getJSONObject("data");
					// The mobile number passed to the password screen is taken from the "username"
					// field.
					mMobile = data.isNull("username") ? "" : data.getString("username");
					mEmail = data.isNull("email") ? "" : data.getString("email");
					mQq = data.isNull("qq") ? "" : data.getString("qq");
					mNickname = data.isNull("nickname") ? "" : data.getString("nickname");

					Sketch.set_civ(AccountDetailActivity.this, R.id.avatar, data.getString("img"));
					Sketch.set_tv(AccountDetailActivity.this, R.id.name, mNickname);
					Sketch.set_tv(AccountDetailActivity.this, R.id.account, data, "username");
					Sketch.set_tv(AccountDetailActivity.this, R.id.nickname, mNickname);
					Sketch.set_tv(AccountDetailActivity.this, R.id.email, mEmail);
					Sketch.set_tv(AccountDetailActivity.this, R.id.qq, mQq);

					// Level 0 shows the plain member grade with the join label; any other value,
					// for example 3, shows "V3" with the upgrade label.
					int level = data.getInt("level");
					if (level == 0) {
						Sketch.set_tv(AccountDetailActivity.this, R.id.grade, "普通会员");
						Sketch.set_tv(AccountDetailActivity.this, R.id.upgrade, "成为会员");
					} else {
						Sketch.set_tv(AccountDetailActivity.this, R.id.grade, "V" + data.getString("level"));
						Sketch.set_tv(AccountDetailActivity.this, R.id.upgrade, "升级会员");
					}

					// An account of type "01" gets the read-only layout.
					if (data.getString("type").equals("01")) {
						showAsSubaccountType();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				LoadIndicator.hideLoading(AccountDetailActivity.this);
			}

			@Override
			public void onNG(int errCode, String reason) {
				if (mReturnedFromLogin) {
					finish();
				} else {
					ToastEx.makeText(AccountDetailActivity.this, "获取用户信息错误，请重新登录！", Toast.LENGTH_SHORT).show();
					LoginActivity.logout(AccountDetailActivity.this, REQUEST_LOGIN);
				}
			}
		});
	}

	/**
	 * Hides the edit arrows and the password entry, and disables the profile panels and the avatar
	 * so tapping them does nothing.
	 */
	private void showAsSubaccountType() {
		Sketch.set_visible(this, false, R.id.arrow0, R.id.arrow1, R.id.arrow2, R.id.arrow3, R.id.password);

		Sketch.set_enable(this, false, R.id.nickname_panel, R.id.email_panel, R.id.qq_panel, R.id.avatar);
	}

	@Event(R.id.upgrade_panel)
	private void doUpgrade(View v) {
		Actions.startActivity(this, UpgradeActivity.class);
	}

	/**
	 * Uses REQUEST_LOGIN, so coming back sets mReturnedFromLogin; the loaded mobile number is
	 * passed so the password screen can lock that field.
	 */
	public void doPassword(View v) {
		Actions.startActivityForResult(this, REQUEST_LOGIN, PasswordActivity.class,
				"mobile", mMobile);
	}

	public void doLogout(View v) {
		LoginActivity.logout(this);
		finish();
	}

	/**
	 * Starts the edit screen with REQUEST_UPDATE; an OK result makes onActivityResult post a
	 * UserEvent. The type constant is sent as a string extra.
	 */
	public void doNickname(View v) {
		Actions.startActivityForResult(this, REQUEST_UPDATE, UpdateActivity.class,
				"title", "修改昵称",
				"hint", "请输入新昵称",
				"key", "nickname",
				"value", mNickname,
				"type", String.valueOf(UpdateActivity.UpdateType_Nickname));
	}

	public void doEmail(View v) {
		Actions.startActivityForResult(this, REQUEST_UPDATE, UpdateActivity.class,
				"title", "修改邮箱",
				"hint", "请输入邮箱地址",
				"key", "email",
				"value", mEmail,
				"type", String.valueOf(UpdateActivity.UpdateType_Email));
	}

	public void doQq(View v) {
		Actions.startActivityForResult(this, REQUEST_UPDATE, UpdateActivity.class,
				"title", "修改QQ号",
				"hint", "请输入QQ号",
				"key", "qq",
				"value", mQq,
				"type", String.valueOf(UpdateActivity.UpdateType_Qq));
	}
}

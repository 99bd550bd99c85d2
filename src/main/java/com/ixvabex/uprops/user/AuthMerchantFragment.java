/*
 * Lets the user supply a picture for merchant verification, from the gallery or the camera, and
 * shows it on the image view. A tap on the image opens a bottom dialog whose choices call
 * pickImage or takePhoto. The result comes back in onActivityResult, which passes a URI to
 * zoomPhoto to load and shrink the bitmap. saveImage then rejects narrow images, or compresses the
 * bitmap on a background task and sets it as the view's top drawable. takePhoto and
 * onActivityResult must name the same file.
 */
package com.ixvabex.uprops.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dylan.common.sketch.Drawables;
import com.dylan.common.utils.Utility;
import com.dylan.uiparts.views.ToastEx;
import com.ixvabex.uprops.BaseFragment;
import com.ixvabex.uprops.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * 企业认证页面
 */
public class AuthMerchantFragment extends BaseFragment<AuthActivity> {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Kept in mFragment so onPostExecute can find the image view later; injection binds the
		// @Event handlers below to this view.
		mFragment = inflater.inflate(R.layout.fragment_auth_merchant, container, false);
		x.view().inject(this, mFragment);
		return mFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}

	@Event(R.id.image)
	private void onImage(View v) {
		// 构造Dialog，单击“从相册中选择”，则选择图片；单击“拍照”，则拍照；单击“取消”，则关闭对话框
		final Dialog dialog = new Dialog(mActivity, R.style.BottomDialog);
		dialog.setContentView(R.layout.dialog_choice_image);
		dialog.setCancelable(true);
		dialog.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				pickImage();
			}
		});
		dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				takePhoto();
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// A y of the full screen height, with full width and wrapped height, places the dialog
		// along the bottom edge.
		wl.y = Utility.getScreenHeight(mActivity);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}
	
	@Event(R.id.submit)
	private void onSubmit(View v) {
		
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// 图片选择和缩放相关
	
	private static final int REQUEST_PICK_IMAGE = 1;
	/**
	 * Both request codes let onActivityResult tell gallery results from camera results.
	 */
	private static final int REQUEST_TAKE_PHOTO = 2;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Only a gallery result carries its image URI in data; a camera result is read from
			// the file takePhoto named, and is skipped if that file does not exist.
			if (requestCode == REQUEST_PICK_IMAGE && data != null) {
				Uri selectedImage = data.getData();
				zoomPhoto(selectedImage);
			} else if (requestCode == REQUEST_TAKE_PHOTO ) {
				File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
				if (file.exists()) {	
					zoomPhoto(Uri.fromFile(file));
				}
			}
		}
	}
	
	// 从相册中选择图片
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	// 通过照相机拍照获取图片
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定存储路径，这样就可以保存原图了
		Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
		// This is the same path onActivityResult reads once the camera returns.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}
	
	private void zoomPhoto(Uri uri) {
		Bitmap image = null;
		try {
			if (uri != null) {
				image = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), uri);
			}
			// A null URI or bitmap skips every later step, and any exception is only printed.
			if (image != null) {
				// 显示等待提示
				Dialog wait = Utility.showWait(mActivity);

				// 超过2048像素时按比例缩小
				int width = image.getWidth();
				int height = image.getHeight();		
				// The smaller factor keeps the aspect ratio and fits both sides within 2048:
				// 4000x3000 gives min(0.512, 0.683) = 0.512, so the result is 2048x1536.
				if (width > 2048 || height > 2048) {
					float scaleW = 2048.0f / width;
					float scaleH = 2048.0f / height;
					float scale = Math.min(scaleW, scaleH);
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);					
					image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
				}
				
				// saveImage only starts the background task, so this wait dialog closes before
				// compression ends; the task shows its own.
				saveImage(image);

				wait.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void saveImage(Bitmap photo) {
		if (photo != null) {
			int width = photo.getWidth();
			
			Log.e("merchant_auth", "width=" + width);
			
			// Checked after shrinking, so a tall 1500x4000 photo becomes 768 wide here and is
			// rejected, while 4000x3000 passes at 2048.
			if (width < 1024) {
				ToastEx.makeText(mActivity, "图片分辨率太低，请重新选择高分辨率图片！", Toast.LENGTH_SHORT).show();
			} else {
				new AsyncTask<Bitmap, Void, byte[]>() {
					private Dialog mWaiting = null;
					private Bitmap mImage = null;
					@Override
					protected void onPreExecute() {
						mWaiting = Utility.showWait(mActivity, "正在压缩……");
					}
					
					@Override
					protected byte[] doInBackground(Bitmap... params) {
						// Stored so that onPostExecute builds the drawable from this same bitmap.
						mImage = params[0];
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						mImage.compress(Bitmap.CompressFormat.PNG, 60, stream);
						return stream.toByteArray();
					}
					
					@Override
					protected void onPostExecute(final byte[] result) {
						mWaiting.dismiss();							
						// The drawable is built from mImage with a third of the screen width and
						// set as the top compound drawable of the image TextView.
						int width = Utility.getScreenWidth(mActivity) / 3;
						Drawable d = Drawables.getDrawable(mImage, width);
						((TextView) mFragment.findViewById(R.id.image)).setCompoundDrawables(null, d, null, null);
					}
				}.execute(photo);
			}
		}
	}
}

/*
 * Shows and edits the signed-in user's profile: avatar, display name, level icon and progress
 * toward the next level, plus links to password change and logout. onCreate paints the cached
 * UserInfo at once, then a background thread refreshes it from the server and repaints on the UI
 * thread. A new avatar comes from a chain of activity results: a gallery pick or camera capture,
 * then CropImage, then compression and UploadAvatorTask. mImageFilePath carries the file between
 * these steps. Each successful change is written into mCurrUser and stored back through
 * CurrentUserManager.
 */
package cy0j.ce.ceclient.ui.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.files.ResourceFileManager;
import cy0j.ce.ceclient.common.imgcrop.CropImage;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.network.UploadUtil;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.ActivityUtil;
import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.common.utils.ImageUtil;
import cy0j.ce.ceclient.common.utils.KeyboardUtil;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.ConfirmDialog;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * 个人信息编辑
 */
public class UserProfileActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * These request codes let onActivityResult tell the gallery, camera and crop results apart, so
	 * they must stay distinct.
	 */
	private static final int PHOTO_GALLERY_ACTIVITY_REQUEST = 1;
	private static final int CAMERA_CAPTURE_ACTIVITY_REQUEST = 2;
	private static final int PHOTO_CROP_ACTIVITY_REQUEST = 3;

	/**
	 * The UI thread, the refresh thread and both tasks all use this object, and each change to it
	 * is followed by CurrentUserManager.setCurrentUser.
	 */
	private UserInfo mCurrUser;
	private ImageView mImgAvator;
	private Button mBtnModifyPersonName;
	private Button mBtnConfirmModifyPersonName;
	private ProgressBar mProgressLevel;
	private TextView mTxtLevelPercent;
	private TextView mTxtUserLevel;
	private EditText mTxtPersonName;
	private ImageView mImgUserLevel;
	private LoadingDialog mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);

		mLoading = new LoadingDialog(this);

		mCurrUser = CurrentUserManager.getCurrentUser();
		// Per-user directory that receives gallery copies, camera captures and compressed crops.
		mImageSavePath = ResourceFileManager.getUserImageDir(mCurrUser
				.getUserId());

		mImgAvator = (ImageView) findViewById(R.id.img_avator);
		mBtnModifyPersonName = (Button) findViewById(R.id.btn_modify_person_name);
		mBtnConfirmModifyPersonName = (Button) findViewById(R.id.btn_confirm_modify_person_name);

		mProgressLevel = (ProgressBar) findViewById(R.id.progress_next_level);
		mTxtLevelPercent = (TextView) findViewById(R.id.txt_percent_next_level);
		mTxtUserLevel = (TextView) findViewById(R.id.txt_user_level);
		mTxtPersonName = (EditText) findViewById(R.id.txt_person_name);
		mImgUserLevel = (ImageView) findViewById(R.id.img_level);

		mImgAvator.setOnClickListener(this);
		mBtnModifyPersonName.setOnClickListener(this);
		mBtnConfirmModifyPersonName.setOnClickListener(this);

		findViewById(R.id.link_gift).setOnClickListener(this);
		findViewById(R.id.link_modify_pwd).setOnClickListener(this);
		findViewById(R.id.link_logout).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		// The cached data is painted first so the screen is filled before the network answers.
		setData();

		// The refresh runs on a plain thread because network calls are not allowed on the UI
		// thread. When the request throws or does not report success, the cached values stay on
		// screen.
		new Thread() {
			public void run() {
				try {
					ResponseEntity resp = RequestHelper
							.sendRequest(
									"/QuickService/rest/user/userInfo.do?method=getUserInfo",
									null);
					if (resp != null && resp.isSuccess()) {
						JSONObject userInfoJson = resp.getDataObject();
						mCurrUser.setAvatorId(Tools.getJsonString(userInfoJson,
								"avatorId"));
						mCurrUser.setPersonName(Tools.getJsonString(
								userInfoJson, "personName"));
						mCurrUser.setUserLevel(Tools.getJsonInt(userInfoJson,
								"userLevel"));
						mCurrUser.setUserLevelName(Tools.getJsonString(
								userInfoJson, "userLevelName"));
						mCurrUser.setLevelUpdateProgress(Tools.getJsonInt(
								userInfoJson, "levelUpdateProgress"));
						// The user is stored back before repainting so the session copy matches
						// what is shown.
						CurrentUserManager.setCurrentUser(mCurrUser);
						// Views may only be touched on the UI thread, so the repaint is posted
						// there.
						UserProfileActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setData();
							}
						});
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	/**
	 * 设置界面初始数据
	 */
	private void setData() {
		// An empty or null avatar id falls back to the bundled default header icon.
		if (TextUtils.isEmpty(mCurrUser.getAvatorId())) {
			mImgAvator.setImageResource(R.drawable.icon_header);
		} else {
			ImageLoadUtil.displayCircleImage(
					UrlConstants.getImageThumbUrl(mCurrUser.getAvatorId()),
					mImgAvator);
		}
		mTxtPersonName.setText(TextUtils.isEmpty(mCurrUser.getPersonName()) ? "未设置姓名"
				: mCurrUser.getPersonName());
		mTxtUserLevel.setText(mCurrUser.getUserLevelName());
		// Only levels 2 and 3 get their own crown; any other value, including 0 or 4, shows the
		// first crown.
		int userLevelIconId = R.drawable.icon_crown_1;
		if (mCurrUser.getUserLevel() == 2) {
			userLevelIconId = R.drawable.icon_crown_2;
		} else if (mCurrUser.getUserLevel() == 3) {
			userLevelIconId = R.drawable.icon_crown_3;
		}
		mImgUserLevel.setImageResource(userLevelIconId);
		// A progress of 45 gives the text "45%" and the bar value 45.
		mTxtLevelPercent.setText(new StringBuilder(String.valueOf(mCurrUser
				.getLevelUpdateProgress())).append("%").toString());
		mProgressLevel.setProgress(mCurrUser.getLevelUpdateProgress());
	}

	@Override
	public void onClick(View v) {
		// One listener serves both the profile views and the chooser dialog's items, so the
		// item_photo and item_camera cases are reached only from that dialog.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.img_avator:
			showUploadSelectDialog(this);
			break;
		case R.id.btn_modify_person_name:
			// In editing mode the field is enabled and focused, the caret goes to the end, and the
			// edit button is swapped for the confirm button. ModifyPersonNameTask swaps them back
			// on success.
			mTxtPersonName.setEnabled(true);
			mTxtPersonName.requestFocus();
			KeyboardUtil.showKeyboard(this, mTxtPersonName);
			mTxtPersonName.setSelection(mTxtPersonName.getText().length());
			mBtnConfirmModifyPersonName.setVisibility(View.VISIBLE);
			mBtnModifyPersonName.setVisibility(View.GONE);
			break;
		case R.id.btn_confirm_modify_person_name:
			// Only an exactly empty string is refused here; text made of spaces is sent as it is.
			if (mTxtPersonName.getText().toString().equals("")) {
				Tools.showToast("请填写姓名");
			} else {
				// The rename request runs off the UI thread, and its result decides whether the
				// editing mode ends.
				new ModifyPersonNameTask().execute();
			}
			break;
		case R.id.link_modify_pwd:
			startActivity(new Intent(this, ModifyPwdActivity.class));
			break;
		case R.id.link_logout:
			new ConfirmDialog(this, "是否退出当前登录？", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityUtil.logout(UserProfileActivity.this);
				}
			}, null).show();
			break;
		// The chooser is closed before the external picker or camera starts.
		case R.id.item_photo:
			mDialogSelectUpload.dismiss();
			startPhotoGallery();
			break;
		case R.id.item_camera:
			mDialogSelectUpload.dismiss();
			startCameraCapture();
			break;
		default:
			break;
		}
	}

	// 修改人姓名异步请求
	class ModifyPersonNameTask extends AsyncTask<Void, Void, ResponseEntity> {
		@Override
		protected void onPreExecute() {
			// The loading dialog is shown before the request and dismissed in onPostExecute
			// whatever the outcome.
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			// This stays null when the request throws, and that null is what reaches
			// onPostExecute.
			ResponseEntity response = null;
			try {
				response = RequestHelper
						.sendRequest(
								"/QuickService/rest/user/userInfo.do?method=modifyPersonName",
								ParamBuilder.buildParam("name",
										mTxtPersonName.getText().toString())
										.toHashMap());
			} catch (IOException e) {
				LogUtil.error("ModifyPersonNameTask", e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			// Tools.processNetworkResponse decides success. On failure the field stays editable
			// and the confirm button stays visible, so the user can try again.
			if (Tools.processNetworkResponse(result)) {
				mBtnConfirmModifyPersonName.setVisibility(View.GONE);
				mBtnModifyPersonName.setVisibility(View.VISIBLE);
				mTxtPersonName.setEnabled(false);

				// The local copy of the name is updated only after the server accepts it.
				mCurrUser.setPersonName(mTxtPersonName.getText().toString());
				CurrentUserManager.setCurrentUser(mCurrUser);
			}
		}
	}

	/**
	 * 上传用户头像异步请求
	 */
	class UploadAvatorTask extends AsyncTask<Void, Integer, Integer> {

		private Context context;
		private String requestURL;
		private String filePath;
		private ProgressDialog pDialog;
		private String mNewAvatorId;
		/**
		 * Carries the outcome from doInBackground to onPostExecute; the Integer result is always
		 * null and is not read.
		 */
		private boolean success;
		private UploadUtil mUpload;

		public UploadAvatorTask(Context context, String filePath,
				String requestURL) {
			this.context = context;
			this.filePath = filePath;
			this.requestURL = requestURL;
		}

		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute() {
			// Outside touches do not cancel the progress dialog, so it stays up until
			// onPostExecute cancels it.
			pDialog = new ProgressDialog(context,
					ProgressDialog.THEME_HOLO_DARK);
			pDialog.setMessage("正在上传，请稍后...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// 上传图片
			try {
				mUpload = UploadUtil.getInstance();
				String json = mUpload.uploadFile(filePath, requestURL);
				// The upload reply is parsed as JSON, and only a success field that reads as the
				// string "true" counts as success.
				success = Tools.getJsonString(new JSONObject(json), "success")
						.equals("true");
				if (success) {
					// The data field is itself a JSON string, so it is parsed a second time to
					// pull out resourceId, the id of the uploaded image.
					mNewAvatorId = Tools.getJsonString(new JSONObject(
							Tools.getJsonString(new JSONObject(json), "data")),
							"resourceId");
					// 修改头像ID请求
					ResponseEntity resp = RequestHelper
							.sendRequest(
									"/QuickService/rest/user/userInfo.do?method=modifyAvator",
									ParamBuilder.buildParam(
											"newAvatorId", mNewAvatorId)
											.toHashMap());
					// A completed upload is not enough: success holds only when the server also
					// accepts the new avatar id. A stored file with an unchanged profile still
					// reports failure.
					success = resp != null && resp.isSuccess();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including malformed JSON in the reply, ends in the failure toast.
				success = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			pDialog.cancel();
			// On success the avatar is shown from the new id's thumbnail URL, and the id is saved
			// into the session user.
			if (success) {
				ImageLoadUtil.displayCircleImage(
						UrlConstants.getImageThumbUrl(mNewAvatorId), mImgAvator);
				mCurrUser.setAvatorId(mNewAvatorId);
				CurrentUserManager.setCurrentUser(mCurrUser);
				Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 选择头像上传方式弹出层
	 */
	private Dialog mDialogSelectUpload;
	/**
	 * Path of the image moving through the pick, capture, crop and upload steps; it is cleared
	 * once the upload starts.
	 */
	private String mImageFilePath;
	private String mImageSavePath;

	private Dialog showUploadSelectDialog(Context context) {
		// The dialog is built once and reused. The activity is the click listener for both items,
		// so their clicks go through onClick.
		if (mDialogSelectUpload == null) {
			mDialogSelectUpload = new Dialog(UserProfileActivity.this,
					R.style.CommonDialog);
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View viewDialog = layoutInflater.inflate(
					R.layout.dialog_upload_avator, null);

			viewDialog.findViewById(R.id.item_photo).setOnClickListener(this);
			viewDialog.findViewById(R.id.item_camera).setOnClickListener(this);

			mDialogSelectUpload.setContentView(viewDialog);
			mDialogSelectUpload.setCanceledOnTouchOutside(true);
		}
		mDialogSelectUpload.show();
		return mDialogSelectUpload;
	}

	// The camera's file path is kept, because Android may destroy this activity while the camera
	// is in front and rebuild it for the result.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("image_file_path", mImageFilePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera path so the CAMERA_CAPTURE_ACTIVITY_REQUEST case can find the
		// captured file after the activity was rebuilt.
		mImageFilePath = savedInstanceState.getString("image_file_path");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Uri uri = null;
		ContentResolver cr = null;
		File destFile = null;
		String cacheFileName = null;
		// In every case a result code other than RESULT_OK, such as a cancelled pick, capture or
		// crop, does nothing.
		switch (requestCode) {
		case PHOTO_GALLERY_ACTIVITY_REQUEST:
			if (resultCode == RESULT_OK) {
				uri = data.getData();
				cr = this.getContentResolver();
				// The copy is named by the current time in milliseconds with a .JPG suffix, for
				// example 1234.JPG, inside mImageSavePath.
				cacheFileName = new StringBuilder(String
						.valueOf(System.currentTimeMillis())).append(".JPG")
						.toString();
				destFile = new File(
						new StringBuilder(String.valueOf(mImageSavePath))
								.append(File.separator).append(cacheFileName)
								.toString());
				try {
					// The picked content is copied into a local file because CropImage takes a
					// file path, not a content Uri. When the copy fails the user is told and no
					// crop starts.
					FileUtils.copyInputStreamToFile(cr.openInputStream(uri),
							destFile);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
					break;
				}
				// The path is recorded so it survives a rebuild while CropImage is in front.
				mImageFilePath = destFile.getAbsolutePath();
				doCropPhoto(Uri.fromFile(destFile));
				// A rebuilt activity has no chooser; the first one was dismissed when the picker
				// or camera opened.
				if (mDialogSelectUpload != null)
					mDialogSelectUpload.dismiss();
			}
			break;
		case CAMERA_CAPTURE_ACTIVITY_REQUEST:
			if (resultCode == RESULT_OK) {
				// The camera wrote to the file chosen in startCameraCapture, so the crop reads
				// that path and ignores data.
				doCropPhoto(Uri.fromFile(new File(mImageFilePath)));
			}
			break;
		case PHOTO_CROP_ACTIVITY_REQUEST:
			if (resultCode == RESULT_OK) {
				// CropImage reports the cropped file through the image-path extra; when the extra
				// is missing, the flow ends silently.
				String path = data.getStringExtra("image-path");
				if (path != null) {
					destFile = new File(new StringBuilder(String
							.valueOf(mImageSavePath)).append(File.separator)
							.append(System.currentTimeMillis()).append(".jpg")
							.toString());
					// The crop is recompressed at quality 80 into a second timestamped file, and
					// the returned path is the one that gets uploaded.
					mImageFilePath = ImageUtil.compressImage(path,
							destFile.getAbsolutePath(), 80);
					new UploadAvatorTask(
							UserProfileActivity.this,
							mImageFilePath,
							"/QuickService/file/resources/file.do?method=upload&fileType=image")
							.execute();
					// Cleared once the upload task holds its own reference to the path, which ends
					// the pending flow.
					mImageFilePath = null;
					if (mDialogSelectUpload != null)
						mDialogSelectUpload.dismiss();
				}
			}
			break;
		}

	}

	// 开启系统相册
	private void startPhotoGallery() {
		// ACTION_PICK over external image media returns a content Uri, which the gallery case of
		// onActivityResult reads.
		Intent photoGallery = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoGallery, PHOTO_GALLERY_ACTIVITY_REQUEST);
	}

	// 开启系统照相机
	private void startCameraCapture() {
		Intent cameraCapture = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = new StringBuilder(String.valueOf(System
				.currentTimeMillis())).append(".JPG").toString();
		final File captureFile = new File(mImageSavePath, fileName);
		// Set before launch because the camera result carries no path; onSaveInstanceState keeps
		// it if the activity is destroyed meanwhile.
		mImageFilePath = captureFile.getAbsolutePath();
		// EXTRA_OUTPUT tells the camera app to write the full photo into this file.
		cameraCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
		cameraCapture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		startActivityForResult(cameraCapture,
				CAMERA_CAPTURE_ACTIVITY_REQUEST);
	}

	// 图片裁剪
	private void doCropPhoto(Uri data) {
		final Intent intent = new Intent(this, CropImage.class);
		// CropImage is given a file path rather than the Uri itself, and aspectX and aspectY of 1
		// ask for a square crop.
		intent.putExtra("image-path", data.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, PHOTO_CROP_ACTIVITY_REQUEST);
	}
}

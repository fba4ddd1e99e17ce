/*
 * Login screen for customers. It checks that both fields are filled, then sends the user id, the
 * hashed password and device details from a background task. On success the static loginSuccess
 * stores the session and starts the main screen. Because loginSuccess is static and takes any
 * Activity with the server's data object, the registration flow can reuse it.
 */
package cy0j.ce.ceclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.MD5;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.db.DBHelper;
import cy0j.ce.ceclient.ui.common.ActivityManager;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.main.MainActivity;
import cy0j.ce.ceclient.ui.user.ForgetPwdActivity;
import cy0j.ce.ceclient.ui.user.RegisterActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Lets onActivityResult tell a returning registration screen apart from other results.
	 */
	private static final int REQ_CODE_REGISTER = 100;
	
	private EditText mTxtUsername;
	private EditText mTxtPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mTxtUsername = (EditText)findViewById(R.id.txt_username);
		mTxtPassword = (EditText)findViewById(R.id.txt_password);
		
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.link_register).setOnClickListener(this);
		findViewById(R.id.link_forgetpwd).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.btn_login:
				// checkForm shows a toast for the first empty field, and the request is only sent
				// when both fields are filled.
				if(checkForm()) {
					new LoginTask().execute();
				}
				break;
			case R.id.link_register:
				intent = new Intent(this, RegisterActivity.class);
	            startActivityForResult(intent, REQ_CODE_REGISTER);
				break;
			case R.id.link_forgetpwd:
				intent = new Intent(this, ForgetPwdActivity.class);
	            startActivity(intent);
				break;

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQ_CODE_REGISTER && resultCode==RESULT_OK) { // 注册成功之后，直接关闭登录页面
			finish();
		}
	}
	
	private boolean checkForm() {
		// Only an exactly empty field is rejected; text made only of spaces passes.
		if(mTxtUsername.getText().toString().equals("")) {
			Tools.showToast("请填写用户名");
		} else if(mTxtPassword.getText().toString().equals("")) {
			Tools.showToast("请填写密码");
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * An inner class, so it reads the activity's text fields and calls LoginActivity.this
	 * directly.
	 */
	class LoginTask extends AsyncTask<Void, Void, ResponseEntity> {
		private LoadingDialog mLoading;
		@Override
		protected void onPreExecute() {
			// The dialog is created on the UI thread here and dismissed in onPostExecute, whether
			// the request succeeded or not.
			mLoading = new LoadingDialog(LoginActivity.this);
			mLoading.show();
		}
		
		@Override
		protected ResponseEntity doInBackground(Void... args) {
			ResponseEntity response = null;
			String userId = mTxtUsername.getText().toString();
			String password = mTxtPassword.getText().toString();
			// The password is sent only as its MD5.encrypt result, never as plain text.
			HashMap<String, String> params = ParamBuilder.buildParam("userId", userId)
					.append("password", MD5.encrypt(password))
					.append("deviceId", UserInfo.getImei())
					.append("deviceInfo", UserInfo.getDeviceInfo())
					.toHashMap();
			try {
				response = RequestHelper.sendRequest("/QuickService/platform/auth/authAction.do?method=loginForCustomer", params);
			} catch (IOException e) {
				LogUtil.error("LoginTask", e);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if(Tools.processNetworkResponse(result)) {
				loginSuccess(result.getDataObject(), LoginActivity.this);
			}
		}
	}
	
	public static void loginSuccess(JSONObject serverResponseData, Activity activity) {

		// sessionId and userId come from the top level of the response, and the profile fields
		// from the nested "userInfo" object.
		UserInfo user = new UserInfo();
		user.setSessionId(Tools.getJsonString(serverResponseData, "sessionId"));
		user.setUserId(Tools.getJsonString(serverResponseData, "userId"));
		
		JSONObject userInfoJson = Tools.getJsonObject(serverResponseData, "userInfo");
		user.setAvatorId(Tools.getJsonString(userInfoJson, "avatorId"));
		user.setPersonName(Tools.getJsonString(userInfoJson, "personName"));
		user.setUserLevel(Tools.getJsonInt(userInfoJson, "userLevel"));
		user.setUserLevelName(Tools.getJsonString(userInfoJson, "userLevelName"));
		user.setLevelUpdateProgress(Tools.getJsonInt(userInfoJson, "levelUpdateProgress"));
		
		// The user must be stored first, because PushReceiver compares a logout push's sessionId
		// against this user.
		CurrentUserManager.setCurrentUser(user);
        DBHelper.openDbInstance();
		// resumePush reverses the stopPush done on logout. The alias set to the user id is what
		// PushReceiver clears on logout.
		JPushInterface.resumePush(activity); // 继续接收推送通知
		JPushInterface.setAlias(activity, user.getUserId(), null);
		activity.finish();
		// The calling activity is finished first. MainActivity is started only if no instance
		// already exists, so an existing one is returned to instead of being duplicated.
		if(!ActivityManager.getInstance().hasActivityInstance(MainActivity.class)) { // 前往主页面
			Intent intent = new Intent(activity, MainActivity.class);
			activity.startActivity(intent);
		}
	}
}

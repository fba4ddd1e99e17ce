/*
 * Registers a new account with a mobile number, an SMS verification code and a password. The
 * send-code button asks the server to text a code; after a successful request the send time is
 * saved in the "register" preferences, apart from the reset screen's store, and the button is
 * locked for 60 seconds while a background thread shows the seconds left. onResume restarts that
 * countdown from the saved time. Submitting validates the form, posts the registration, and on
 * success returns RESULT_OK and passes the response data to LoginActivity.loginSuccess.
 */
package cy0j.ce.ceclient.ui.user;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.MD5;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;

import java.io.IOException;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private LoadingDialog mLoading;
	private EditText mTxtMobile, mTxtSmsCode, mTxtPassword, mTxtRePassword;
	private TextView mBtnSendSmsCode;
	/**
	 * Newest countdown thread; volatile so an older timer on its own thread sees it was replaced
	 * and stops.
	 */
	private volatile SmsCodeTimer mSmsTimer;
	/**
	 * Set in onPause and cleared by startTimer; SmsCodeTimer reads it only when run begins.
	 */
	private boolean mSmsTimerCancelFlag = false;
	/**
	 * Holds last_send_sms_time, the epoch milliseconds of the last successful code request.
	 */
	private SharedPreferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		mLoading = new LoadingDialog(this);
		mPref = getSharedPreferences("register", MODE_PRIVATE);

		mTxtMobile = (EditText) findViewById(R.id.txt_mobile);
		mTxtSmsCode = (EditText) findViewById(R.id.txt_sms_code);
		mTxtPassword = (EditText) findViewById(R.id.txt_password);
		mTxtRePassword = (EditText) findViewById(R.id.txt_re_password);
		mBtnSendSmsCode = (TextView) findViewById(R.id.btn_send_sms_code);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		mBtnSendSmsCode.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the countdown if a code was sent under 60 seconds ago, even before the screen
		// was last left.
		setSmsCodeState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSmsTimerCancelFlag = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_submit:
			if (checkForm()) {
				new SubmitRegisterTask().execute();
			}
			break;
		case R.id.btn_send_sms_code:
			String mobile = mTxtMobile.getText().toString();
			if (Tools.isAvailableMobile(mobile)) {
				// The mobile is read here on the UI thread and passed to the task as params[0].
				new SendSmsTask().execute(mobile);
			} else {
				Tools.showToast("请输入正确的手机号码");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when code, password and confirmation are filled and equal; checks run in
	 * that order and only the first failure is toasted.
	 */
	private boolean checkForm() {
		boolean valid = false;
		if (mTxtSmsCode.getText().toString().equals("")) {
			Tools.showToast("请填写短信验证码");
		} else if (mTxtPassword.getText().toString().equals("")) {
			Tools.showToast("请填写登录密码");
		} else if (mTxtRePassword.getText().toString().equals("")) {
			Tools.showToast("请再次确认登录证码");
		} else if (!mTxtRePassword.getText().toString()
				.equals(mTxtPassword.getText().toString())) {
			Tools.showToast("两次密码输入不一致");
		} else {
			valid = true;
		}
		return valid;
	}

	class SendSmsTask extends AsyncTask<String, Void, ResponseEntity> {
		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(String... params) {
			ResponseEntity response = null;
			try {
				response = RequestHelper.sendRequest(
						"/QuickService/platform/auth/authAction.do?method=sendSms",
						ParamBuilder.buildParam("mobile", params[0])
								.toHashMap());
			} catch (IOException e) {
				LogUtil.error("SendSmsTask", e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				// Only a successful request starts the 60-second cooldown.
				saveLastSendSmsTime(System.currentTimeMillis());
				setSmsCodeState();
			}
		}
	}

	private void saveLastSendSmsTime(long timeMillis) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong("last_send_sms_time", timeMillis);
		// commit writes synchronously, so setSmsCodeState, called right after, reads the new time.
		editor.commit();
	}

	/**
	 * With no saved time the default 0 makes elapsed time huge, so nothing is locked. If 20,000 ms
	 * have passed, the button is made unclickable and a timer is started for 40,000 ms.
	 */
	private void setSmsCodeState() {
		// 60秒内不可以再次获取
		if (System.currentTimeMillis() - getLastSendSmsTime() < 60 * 1000) {
			mBtnSendSmsCode.setClickable(false);
			startTimer(60 * 1000 - (System.currentTimeMillis() - getLastSendSmsTime()));
		}
	}

	private void startTimer(long timeLeft) {
		// Cleared so the new thread is not stopped by a flag left from an earlier onPause.
		mSmsTimerCancelFlag = false;
		// Replacing the reference makes any older timer's loop exit on its next check.
		mSmsTimer = new SmsCodeTimer();
		mSmsTimer.start();
	}

	/**
	 * Works out its own seconds left from the saved send time. With 40,000 ms left, count starts
	 * at 40 and the label shows 40 down to 0, one second apart, before the button is restored.
	 */
	class SmsCodeTimer extends Thread {

		@Override
		public void run() {
			if (mSmsTimerCancelFlag) {
				return;
			} else {
				long lastSendSmsTime = getLastSendSmsTime();
				int count = (int) ((60 * 1000 - (System
						.currentTimeMillis() - lastSendSmsTime)) / 1000);
				// 新的计时器开始后，旧的计时器停止，由新的负责恢复按钮
				while (count >= 0 && mSmsTimer == this) {
					final int secondsLeft = count;
					// Views may only be changed on the UI thread, so each label update is posted
					// there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBtnSendSmsCode.setTextColor(getResources()
									.getColor(R.color.text_hint_gray));
							mBtnSendSmsCode.setText("重新获取(" + secondsLeft + ")");
						}
					});
					count--;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A replaced timer returns without restoring the button; the newer timer does
				// that.
				if (mSmsTimer != this)
					return;
				// 恢复
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBtnSendSmsCode.setClickable(true);
						mBtnSendSmsCode.setText("获取验证码");
						mBtnSendSmsCode.setTextColor(getResources().getColor(
								R.color.orange));
					}
				});
			}
		}
	}

	private long getLastSendSmsTime() {
		return mPref.getLong("last_send_sms_time", 0);
	}

	class SubmitRegisterTask extends AsyncTask<Void, Void, ResponseEntity> {
		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			ResponseEntity response = null;
			try {
				// The mobile number is sent as userId, and the password passes through MD5.encrypt
				// first.
				response = RequestHelper.sendRequest(
						"/QuickService/platform/auth/authAction.do?method=register",
						ParamBuilder
								.buildParam("userId",
										mTxtMobile.getText().toString())
								.append("password",
										MD5.encrypt(mTxtPassword.getText()
												.toString()))
								.append("sms_code",
										mTxtSmsCode.getText().toString())
								.toHashMap());
			} catch (IOException e) {
				LogUtil.error("SubmitRegisterTask", e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				// Set before handing off, so an activity that started this one for a result
				// receives RESULT_OK.
				setResult(RESULT_OK);
				LoginActivity.loginSuccess(result.getDataObject(),RegisterActivity.this);
			}
		}
	}
}

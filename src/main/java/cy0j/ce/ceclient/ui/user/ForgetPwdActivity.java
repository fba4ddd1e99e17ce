/*
 * Lets a user reset a forgotten password by phone: one button asks the server to text a
 * verification code, another submits the mobile number, that code and the new password. After a
 * code is sent, the send time is written to the "forget_pwd" preferences and the send button is
 * locked for 60 seconds while a background thread counts down on its label. Because onResume
 * rereads that saved time, the cooldown carries on after the screen is left and reopened. Both
 * requests run in AsyncTasks that show the loading dialog while running, and
 * Tools.processNetworkResponse decides whether each succeeded.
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
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;

import java.io.IOException;

/**
 * 设置新密码
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {
	private LoadingDialog mLoading;
	private EditText mTxtMobile, mTxtPwd, mTxtRePwd, mTxtSmsCode;
	private TextView mBtnSendSmsCode;
	/**
	 * Newest countdown thread; volatile so an older timer running on its own thread sees that it
	 * has been replaced and stops touching the button.
	 */
	private volatile SmsCodeTimer mSmsTimer;
	/**
	 * Set in onPause and cleared by startTimer; SmsCodeTimer reads it once, when run begins, and
	 * returns at once if it is set.
	 */
	private boolean mSmsTimerCancelFlag = false;
	/**
	 * Holds last_send_sms_time, the epoch milliseconds of the last successful code request.
	 */
	private SharedPreferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);

		mLoading = new LoadingDialog(this);
		mPref = getSharedPreferences("forget_pwd", MODE_PRIVATE);

		mTxtMobile = (EditText) findViewById(R.id.txt_mobile);
		mTxtPwd = (EditText) findViewById(R.id.txt_password);
		mTxtRePwd = (EditText) findViewById(R.id.txt_re_password);
		mTxtSmsCode = (EditText) findViewById(R.id.txt_sms_code);
		mBtnSendSmsCode = (TextView) findViewById(R.id.btn_send_sms_code);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_modify).setOnClickListener(this);
		mBtnSendSmsCode.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the countdown if a code was sent less than 60 seconds ago, including before the
		// activity was last left.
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
		case R.id.btn_send_sms_code:
			String mobile = mTxtMobile.getText().toString();
			// The code request is sent only for a number that Tools.isAvailableMobile accepts;
			// otherwise a toast is shown and nothing is sent.
			if (!Tools.isAvailableMobile(mobile)) {
				Tools.showToast("请输入正确的手机号码");
			} else {
				new SendSmsTask().execute();
			}
			break;
		case R.id.btn_modify:
			// Checks run in this order and only the first failure is shown; the reset is sent only
			// when all four fields are filled and both passwords match.
			if (mTxtMobile.getText().toString().equals("")) {
				Tools.showToast("请输入手机号码");
			} else if (mTxtSmsCode.getText().toString().equals("")) {
				Tools.showToast("请输入短信验证码");
			} else if (mTxtPwd.getText().toString().equals("")) {
				Tools.showToast("请输入新密码");
			} else if (mTxtRePwd.getText().toString().equals("")) {
				Tools.showToast("请再次输入密码");
			} else if (!mTxtPwd.getText().toString()
					.equals(mTxtRePwd.getText().toString())) {
				Tools.showToast("两次输入密码不一致");
			} else {
				new SubmitTask().execute();
			}
			break;
		default:
			break;
		}
	}

	private void saveLastSendSmsTime(long timeMillis) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong("last_send_sms_time", timeMillis);
		// commit writes synchronously, so setSmsCodeState, called right after by the caller, reads
		// the new time.
		editor.commit();
	}

	/**
	 * With no saved time the default 0 makes the elapsed time huge, so nothing is locked. If
	 * 15,000 ms have passed, the button is made unclickable and a timer is started for the
	 * remaining 45,000 ms.
	 */
	private void setSmsCodeState() {
		// 60秒内不可以再次获取
		if (System.currentTimeMillis() - getLastSendSmsTime() < 60 * 1000) {
			mBtnSendSmsCode.setClickable(false);
			startTimer(60 * 1000 - (System.currentTimeMillis() - getLastSendSmsTime()));
		}
	}

	private void startTimer(long timeLeft) {
		// Cleared so the new thread is not stopped by a flag left over from an earlier onPause.
		mSmsTimerCancelFlag = false;
		// Replacing the reference makes any older timer's loop exit on its next check.
		mSmsTimer = new SmsCodeTimer();
		mSmsTimer.start();
	}

	/**
	 * Works out its own seconds left from the saved send time. With 45,000 ms left, count starts
	 * at 45 and the label shows 45 down to 0, one second apart, before the button is restored.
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
				// A replaced timer returns without restoring the button, leaving that to the newer
				// timer.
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

	class SendSmsTask extends AsyncTask<Void, Void, ResponseEntity> {

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			ResponseEntity response = null;
			try {
				// On IOException the response stays null and is still handed to onPostExecute.
				response = RequestHelper.sendRequest(
						"/QuickService/info/auth/accountMgmtAction.do?method=sendSmsForCustomer",
						ParamBuilder.buildParam("mobile",
								mTxtMobile.getText().toString()).toHashMap());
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

	class SubmitTask extends AsyncTask<Void, Void, ResponseEntity> {
		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			ResponseEntity response = null;
			try {
				// The new password is passed through MD5.encrypt before sending; the mobile and
				// code go as typed.
				response = RequestHelper.sendRequest(
						"/QuickService/info/auth/accountMgmtAction.do?method=resetPasswordForCustomer",
						ParamBuilder
								.buildParam("mobile",
										mTxtMobile.getText().toString())
								.append("sms_code",
										mTxtSmsCode.getText().toString())
								.append("new_password",
										MD5.encrypt(mTxtPwd.getText()
												.toString())).toHashMap());
			} catch (IOException e) {
				LogUtil.error("SubmitTask", e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				// On success a dialog confirms the reset, and its click listener closes this
				// activity.
				new AlertDialog(ForgetPwdActivity.this,
						"密码设置成功，您可以使用新密码登录了",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ForgetPwdActivity.this.finish();
							}
						}).show();
			}
		}
	}
}

/*
 * Changes the user's password. onClick checks that the old, new and repeated passwords are filled
 * in and that the two new ones match. SubmitTask then sends MD5 hashes of the old and new
 * passwords, and on success shows a dialog whose button closes the screen.
 */
package cy0j.ce.ceclient.ui.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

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

public class ModifyPwdActivity extends BaseActivity implements OnClickListener{

	private EditText mTxtOldPwd;
	private EditText mTxtNewPwd;
	private EditText mTxtRePwd;

	private LoadingDialog mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypwd);

		mLoading = new LoadingDialog(this);

		mTxtOldPwd = (EditText) findViewById(R.id.txt_old_password);
		mTxtNewPwd = (EditText) findViewById(R.id.txt_new_password);
		mTxtRePwd = (EditText) findViewById(R.id.txt_re_password);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_submit:
			// Checks run in order and stop at the first failure. Example: new "abc" and repeat
			// "abd" pass the empty checks but fail the match check, and no request is sent.
			if (mTxtOldPwd.getText().toString().equals("")) {
				Tools.showToast("请输入原密码");
			} else if (mTxtNewPwd.getText().toString().equals("")) {
				Tools.showToast("请输入新密码");
			} else if (mTxtRePwd.getText().toString().equals("")) {
				Tools.showToast("请再次输入新密码");
			} else if (!mTxtNewPwd.getText().toString().equals(mTxtRePwd.getText().toString())) {
				Tools.showToast("两次输入密码不一致");
			} else {
				new SubmitTask().execute();
			}
			break;
		default:
			break;
		}
	}

	class SubmitTask extends AsyncTask<Void, Void, ResponseEntity>{

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... args) {
			ResponseEntity resp = null;
			try {
				// Only MD5 hashes of the old and new passwords go to the server. The repeated
				// password is compared locally and never sent.
				resp = RequestHelper.sendRequest("/QuickService/rest/user/userInfo.do?method=modifyPassword",
						ParamBuilder.buildParam("old_password", MD5.encrypt(mTxtOldPwd.getText().toString()))
							.append("new_password", MD5.encrypt(mTxtNewPwd.getText().toString())).toHashMap());
			} catch (Exception e) {
				LogUtil.error("SubmitTask", e);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				// The activity stays open until the user presses the dialog's button, which calls
				// finish.
				new AlertDialog(ModifyPwdActivity.this, "密码修改成功", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();
					}
				}).show();
			}
		}
	}
}

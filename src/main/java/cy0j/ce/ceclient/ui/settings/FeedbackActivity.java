/*
 * Sends user feedback, a chosen type plus free text, to the server together with client and device
 * details. The type is picked from the R.array.feedback_type options in an OptionsDialog, and
 * submitting is blocked until both type and text are present. SubmitTask shows a loading dialog,
 * posts the data, and on success shows a message whose dismissal closes the screen.
 */
package cy0j.ce.ceclient.ui.settings;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.common.dialog.OptionsDialog;
import cy0j.ce.ceclient.ui.common.dialog.OptionsDialog.OnSelectedListener;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements OnClickListener{

	private EditText mTxtContent;
	private TextView mTxtType;
	/**
	 * Stays null until a type is chosen in the dialog. The submit check relies on that null.
	 */
	private String mSelectedType;

	private LoadingDialog mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		mLoading = new LoadingDialog(this);

		mTxtContent = (EditText) findViewById(R.id.txt_content);
		mTxtType = (TextView) findViewById(R.id.txt_type);

		findViewById(R.id.layout_type).setOnClickListener(this);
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
			// The type is checked before the content, so only the first missing item is reported.
			if (mSelectedType == null) {
				Tools.showToast("请选择意见类型");
			} else if (mTxtContent.getText().toString().equals("")) {
				Tools.showToast("请填写意见内容");
			} else {
				new SubmitTask().execute();
			}
			break;
		case R.id.layout_type:
			new OptionsDialog(this,
					findViewById(R.id.layout_type),
					"请选择意见类型",
					R.array.feedback_type,
					new OnSelectedListener() {
				@Override
				public void onSelected(String value) {
					mTxtType.setText(value);
					mSelectedType = value;
				}
			}).show();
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
			// Besides the user's input, it sends the app version code, the Android release string
			// and the device model, so each piece of feedback carries its client and device
			// context.
			Map<String,String> params = new HashMap<String, String>();
			params.put("clientVersion", String.valueOf(GlobalVars.getVersionCode()));
			params.put("adviceType", mSelectedType);
			params.put("platform", "android");
			params.put("sysVersion", Build.VERSION.RELEASE);
			params.put("adviceContent", mTxtContent.getText().toString());
			params.put("mobileType", Build.MODEL);
			ResponseEntity responseEntity = null;
			try {
				responseEntity = RequestHelper.sendRequest("/QuickService/rest/advice/advice.do?method=add", params);
			} catch (Exception e) {
				LogUtil.error("SubmitTask", e);
			}
			return responseEntity;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				AlertDialog alertDialog = new AlertDialog(FeedbackActivity.this,
						FeedbackActivity.this.getResources().getString(R.string.feedback_success), null);
				// Finishing is tied to dismissal, so the screen closes however the success dialog
				// is closed.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				alertDialog.show();
			}
		}
	}
}

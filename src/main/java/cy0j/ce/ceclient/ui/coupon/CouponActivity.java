/*
 * Shows the signed-in user's coupon balance. On creation it reads the current user and starts
 * QueryAccountTask. Before the request runs, the label shows the value stored locally for that
 * user. When the server's reply passes Tools.processNetworkResponse, its "orderScore" replaces
 * both the label and the stored value.
 */
package cy0j.ce.ceclient.ui.coupon;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.user.session.UserInfo;
import cy0j.ce.ceclient.userprofiles.UserProfileManager;

public class CouponActivity extends BaseActivity {

	private UserInfo mUserInfo;
	private TextView mTxtAccount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		mTxtAccount = (TextView)findViewById(R.id.txt_account);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Must be assigned before the task starts, because onPreExecute and onPostExecute both
		// read the user id from it.
		mUserInfo = getCurrentUser();
		
		new QueryAccountTask().execute();
	}
	
	class QueryAccountTask extends AsyncTask<Void, Void, ResponseEntity> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so the last saved balance appears at once.
			mTxtAccount.setText(String.valueOf(UserProfileManager.getUserCoupon(mUserInfo.getUserId())));
		}
		@Override
		protected ResponseEntity doInBackground(Void... params) {
			ResponseEntity result = null;
			try {
				result = RequestHelper.sendRequest("/QuickService/rest/user/userInfo.do?method=getUserScore", null);
			} catch (Exception e) {
				// On any exception the result stays null and is still handed to onPostExecute.
				LogUtil.error("QueryAccountTask", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			if(Tools.processNetworkResponse(result)) {
				int coupon = Tools.getJsonInt(result.getDataObject(), "orderScore");
				// Saved so the next opening of this screen shows this value before the request
				// finishes.
				UserProfileManager.saveUserCoupon(mUserInfo.getUserId(), coupon);
				mTxtAccount.setText(String.valueOf(coupon));
			}
		}
		
	}

}

/*
 * Settings hub that wires each row to another screen or to an update check. It hides the shopping
 * section when no user is signed in. The current user is read once in onCreate. onResume then
 * refreshes the pay method name each time the screen comes back to the front, so a default saved
 * in PayMethodActivity shows on return.
 */
package cy0j.ce.ceclient.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.entites.PayMethod;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.update.CheckUpdateTask;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;
import cy0j.ce.ceclient.userprofiles.UserProfileManager;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	private UserInfo mCurrUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrUser = CurrentUserManager.getCurrentUser();

		setContentView(R.layout.activity_settings);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.link_payment).setOnClickListener(this);
		findViewById(R.id.link_addresses).setOnClickListener(this);
		findViewById(R.id.link_feedback).setOnClickListener(this);
		findViewById(R.id.link_checkupdate).setOnClickListener(this);
		findViewById(R.id.link_about).setOnClickListener(this);
		findViewById(R.id.link_guide).setOnClickListener(this);
		
		// With no signed-in user the shopping settings section is hidden, and onResume skips the
		// pay method lookup, which needs a user id.
		if (mCurrUser == null) {
			findViewById(R.id.layout_shopping_settings).setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Done in onResume rather than onCreate so the label picks up a new default saved by
		// PayMethodActivity before it finished.
		if (mCurrUser != null) {
			PayMethod currPayMethod = UserProfileManager.getDefaultPayMethod(mCurrUser.getUserId());
			((TextView) findViewById(R.id.txt_payment_name)).setText(currPayMethod.getName());
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.link_payment:
			// No selection-mode extra is sent, so PayMethodActivity saves the tapped method as the
			// default instead of returning it.
			startActivity(new Intent(this, PayMethodActivity.class));
			break;
		case R.id.link_addresses:
			Intent intent = new Intent(this, CommonUseAddressActivity.class);
			// The address screen is opened with edit_mode set to true.
			intent.putExtra("edit_mode", true);
			startActivity(intent);
			break;
		case R.id.link_guide:
			startActivity(new Intent(this, InstructionActivity.class));
			break;
		case R.id.link_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.link_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.link_checkupdate:
			// A new CheckUpdateTask is built and executed with this activity on every tap.
			new CheckUpdateTask(this).execute();
			break;
		}
	}

	
	
}

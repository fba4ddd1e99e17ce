package cy0j.ce.ceclient.ui.common;

import android.app.Activity;
import android.os.Bundle;

import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

/**
 * Base of the app's plain activities: registers with ActivityManager while alive.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 当前登录用户，未登录时为null
	 */
	public UserInfo getCurrentUser() {
		return CurrentUserManager.getCurrentUser();
	}
}

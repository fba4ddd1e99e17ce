package cy0j.ce.ceclient.ui.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragment activities: registers with ActivityManager while alive.
 */
public class BaseFragmentActivity extends FragmentActivity {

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
}

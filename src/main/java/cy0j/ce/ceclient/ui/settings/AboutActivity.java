/*
 * Shows the app's version name, prefixed with "V", read from the package manager, and a back
 * button that finishes the activity.
 */
package cy0j.ce.ceclient.ui.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.ui.common.BaseActivity;

/**
 * 关于：应用标志和当前版本号
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Starts empty so a failed lookup still shows just "V".
		String versionName = "";
		try {
			// Flags 0 ask only for the basic package info, which includes the version name.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error("AboutActivity", e);
		}
		((TextView) findViewById(R.id.txt_version)).setText("V" + versionName);
	}
}

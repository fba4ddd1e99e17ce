/*
 * Loads the guide page bundled in the app's assets into a WebView, with a back button that
 * finishes the activity.
 */
package cy0j.ce.ceclient.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.ui.common.BaseActivity;

/**
 * 使用指南：显示assets中的instruction.html
 */
public class InstructionActivity extends BaseActivity {

	private static final String GUIDE_URL = "file:///android_asset/instruction.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(GUIDE_URL);
	}
}
